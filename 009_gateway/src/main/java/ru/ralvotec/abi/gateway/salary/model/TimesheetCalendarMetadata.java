/*
 * Month of a timesheet calendar: an array of day entries, two ParamMetadata arrays for day and
 * hour parameters and a week count, each stored by a plain setter. The @StimlNodeMapper annotation
 * ties the class to TimesheetCalendarMetadataMapper for STIML conversion.
 */
package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.stiml.TimesheetCalendarMetadataMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;

/**
 * A month of the timesheet calendar with its day and hour parameters.
 */
@StimlNodeMapper(TimesheetCalendarMetadataMapper.class)
public class TimesheetCalendarMetadata extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private TimesheetCalendarDay[] days;
	private ParamMetadata[] daysItems;
	private ParamMetadata[] hoursItems;
	/**
	 * Stored on its own; neither setWeekCount nor setDays checks the count against the number of
	 * days.
	 */
	private int weekCount;

	public TimesheetCalendarDay[] getDays() {
		return days;
	}

	public void setDays(TimesheetCalendarDay[] days) {
		this.days = days;
	}

	public ParamMetadata[] getDaysItems() {
		return daysItems;
	}

	public void setDaysItems(ParamMetadata[] daysItems) {
		this.daysItems = daysItems;
	}

	public ParamMetadata[] getHoursItems() {
		return hoursItems;
	}

	public void setHoursItems(ParamMetadata[] hoursItems) {
		this.hoursItems = hoursItems;
	}

	public int getWeekCount() {
		return weekCount;
	}

	public void setWeekCount(int weekCount) {
		this.weekCount = weekCount;
	}

	/**
	 * One calendar day; day, number and mask are plain ints with setters, and nothing here relates
	 * them to each other or to the month.
	 */
	public static class TimesheetCalendarDay extends BaseStimateModel {
		private static final long serialVersionUID = 1L;

		private int day;
		private int number;
		private int mask;
		private String name;
		private boolean annual;
		/**
		 * The only boxed field, so null means no colour was given, distinct from a colour of 0;
		 * color and style have getters only.
		 */
		private Integer color;
		private String style;

		public int getDay() {
			return day;
		}

		public void setDay(int day) {
			this.day = day;
		}

		public int getNumber() {
			return number;
		}

		public void setNumber(int number) {
			this.number = number;
		}

		public int getMask() {
			return mask;
		}

		public void setMask(int mask) {
			this.mask = mask;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isAnnual() {
			return annual;
		}

		public void setAnnual(boolean annual) {
			this.annual = annual;
		}

		public Integer getColor() {
			return color;
		}

		public String getStyle() {
			return style;
		}
	}
}
