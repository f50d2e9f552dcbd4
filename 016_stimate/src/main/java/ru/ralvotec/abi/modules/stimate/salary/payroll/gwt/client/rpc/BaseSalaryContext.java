package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc;

import com.google.common.base.Strings;
import com.sencha.gxt.core.client.util.DateWrapper;
import com.sencha.gxt.core.client.util.Util;

import java.util.Date;

import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;
import ru.ralvotec.common.gwt.client.util.FormatUtils;

/**
 * Salary period context. A nested context takes its month and year from its master.
 */
public class BaseSalaryContext extends StimateRuntimeContext {

	private static final long serialVersionUID = 713318367886648484L;
	private String month;
	private String year;

	public BaseSalaryContext(String objType, StimateRuntimeContext masterContext) {
		super(objType, masterContext);
	}

	public String getMonth() {
		if (masterContext instanceof BaseSalaryContext) {
			return ((BaseSalaryContext) masterContext).getMonth();
		}
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getYear() {
		if (masterContext instanceof BaseSalaryContext) {
			return ((BaseSalaryContext) masterContext).getYear();
		}
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	/**
	 * Unlike the getters, this reads the context's own fields, not the master's. Month is 1-based:
	 * month "3", year "2020" gives 1 March 2020.
	 */
	public Date getObjFirstDate() {
		return new DateWrapper(Util.parseInt(year, 0), Util.parseInt(month, 1) - 1, 1).asDate();
	}

	public Date getObjLastDate() {
		// Day 0 of the next 0-based month is the last day of this month: month "2", year "2024"
		// gives 29 February.
		return new DateWrapper(Util.parseInt(year, 0), Util.parseInt(month, 0), 0).asDate();
	}

	private String formatDateToIso(Date date) {
		return FormatUtils.format(StimateFormats.DATE_TEXT_FORMAT, date);
	}

	private Date parseDate(String dateISO) {
		return FormatUtils.parse(StimateFormats.DATE_TEXT_FORMAT, dateISO);
	}

	public String getObjFirstDateAsIsoString() {
		return formatDateToIso(getObjFirstDate());
	}

	public String getObjLastDateAsIsoString() {
		return formatDateToIso(getObjLastDate());
	}

	private boolean beforeObjFirstDate(DateWrapper dw) {
		return dw.before(new DateWrapper(getObjFirstDate()));
	}

	private boolean afterObjLastDate(DateWrapper dw) {
		return new DateWrapper(getObjLastDate()).before(dw);
	}

	/**
	 * Moves the period to the object's dates when the object lies wholly outside the current
	 * month. Returns true when month and year change.
	 */
	public boolean updateDates(String objFirstDateIso, String objLastDateIso) {
		DateWrapper objFD = new DateWrapper(parseDate(objFirstDateIso));
		DateWrapper newDate = null;
		if (Strings.isNullOrEmpty(objLastDateIso)) {
			// дата окончания не заполнена
			if (afterObjLastDate(objFD)) {
				// дата начала объекта позже окончания текущего периода -
				// переходим на дату начала
				newDate = objFD;
			}
			// иначе, остаемся в текущем периоде
		} else {
			// дата окончания заполнена
			DateWrapper objLD = new DateWrapper(parseDate(objLastDateIso));
			if (beforeObjFirstDate(objLD)) {
				// объект закончился раньше начала текущего периода -
				// переходим на дату его окончания
				newDate = objLD;
			} else if (afterObjLastDate(objFD)) {
				// дата начала объекта позже окончания текущего периода -
				// переходим на дату начала
				newDate = objFD;
			}
			// если период объекта охватывает текущий период, то мы остаемся
			// в текущем периоде
		}
		if (newDate != null) {
			// переходим в период новой даты
			year = String.valueOf(newDate.getFullYear());
			month = String.valueOf(newDate.getMonth() + 1);
			return true;
		}
		return false;
	}

}
