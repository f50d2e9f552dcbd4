package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.rpc;

import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.BaseSalaryContext;

/**
 * Holds client-side timesheet state on top of the salary context. It carries a reset flag, the day
 * type and mask used by daily reports, and a report-type code. The first argument passed up to
 * BaseSalaryContext is null.
 */
public class TimesheetContext extends BaseSalaryContext{
    private static final long serialVersionUID = -6073721728969844101L;
	/**
	 * Although named for renderings, this flag is read and written only through the ResetSelection
	 * accessors.
	 */
	private boolean needCallResetRenderings = false;
	private String type;
	private String mask;
	/**
	 * The default of 0 makes both isDailyReport and isMonthlyReport return false until a type is
	 * set.
	 */
	private int reportType = 0;	// 1 - месячный отчёт, 2 - дневной
	
	public TimesheetContext(StimateRuntimeContext masterContext) {
		super(null, masterContext);
	}

	public boolean isNeedCallResetSelection() {
		return needCallResetRenderings;
	}

	public void setNeedCallResetSelection(boolean needCallResetSelection) {
		this.needCallResetRenderings = needCallResetSelection;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getMask() {
		return mask;
	}
	
	public void setMask(String mask) {
		this.mask = mask;
	}
	
	public int getReportType() {
		return reportType;
	}
	
	public void setReportType(int reportType) {
		this.reportType = reportType;
	}
	
	/**
	 * Only the exact values 2 and 1 count; any other code is treated as neither kind of report.
	 */
	public boolean isDailyReport(){
		return reportType == 2;
	}
	
	public boolean isMonthlyReport(){
		return reportType == 1;
	}
	
}
