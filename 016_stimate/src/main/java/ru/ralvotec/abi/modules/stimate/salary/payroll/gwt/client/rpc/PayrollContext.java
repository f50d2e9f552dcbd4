package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc;

import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.refbook.model.Record;

/**
 * Client-side payroll section state that the payroll grid and its requests read.
 */
public class PayrollContext extends BaseSalaryContext {
	private static final long serialVersionUID = -8412379173382375332L;
	
	/**
	 * флаг, указывающий что выборка записей в гриде изенилась и ее нужно обновить с сервера
	 */
	private boolean needCallResetSelection = false;
	
	/**
	 * текущая категория сотрудников
	 */
	private String category = null;
	
	/**
	 * Left unset, this is false.
	 */
	private boolean onlyActive;

	private Record accrualRecord;

	/**
	 * True by default, so range changes are allowed until code turns them off.
	 */
	private boolean canModifyRange = true;

	public PayrollContext(String objType, StimateRuntimeContext masterContext) {
		super(objType, masterContext);
	}

	/**
	 * @return the needCallResetSelection
	 */
	public boolean isNeedCallResetSelection() {
		return needCallResetSelection;
	}

	/**
	 * @param needCallResetSelection the needCallResetSelection to set
	 */
	public void setNeedCallResetSelection(boolean needCallResetSelection) {
		this.needCallResetSelection = needCallResetSelection;
	}


	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * @return the onlyActive
	 */
	public boolean isOnlyActive() {
		return onlyActive;
	}

	/**
	 * @param onlyActive the onlyActive to set
	 */
	public void setOnlyActive(boolean onlyActive) {
		this.onlyActive = onlyActive;
	}

	public Record getAccrualRecord() {
		return accrualRecord;
	}

	public void setAccrualRecord(Record accrualRecord) {
		this.accrualRecord = accrualRecord;
	}

	public boolean isCanModifyRange() {
		return canModifyRange;
	}

	public void setCanModifyRange(boolean canModifyRange) {
		this.canModifyRange = canModifyRange;
	}

}
