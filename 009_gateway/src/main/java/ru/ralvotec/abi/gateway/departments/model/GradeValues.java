/*
 * Holds a grade's values grouped by date: the outer object lists UsedDate entries, each with a
 * date, a text and an array of UsedDateSettings, and each settings entry holds an id, a period, a
 * value, a range, info, an organisation and a calculated flag. Only the settings entries can be
 * changed through setters.
 */
package ru.ralvotec.abi.gateway.departments.model;

import java.util.Date;
import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.departments.mappers.OrganizationValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlValueProvider;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

/**
 * The values of a grade by the dates they are used from.
 */
public class GradeValues extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private UsedDate[] usedDates;

	public UsedDate[] getUsedDates() {
		return usedDates;
	}

	/**
	 * Getters only; its date is a mutable java.util.Date returned as stored, so changing it
	 * changes this entry.
	 */
	public static class UsedDate extends BaseStimateModel {
		private static final long serialVersionUID = 1L;

		private Date usedDate;
		private String text;
		private UsedDateSettings[] settings;

		public Date getUsedDate() {
			return usedDate;
		}

		public String getText() {
			return text;
		}

		public UsedDateSettings[] getSettings() {
			return settings;
		}
	}

	public static class UsedDateSettings extends BaseStimateModel {
		private static final long serialVersionUID = 1L;

		private String id;
		/**
		 * Nothing here checks that the first date comes before the last.
		 */
		private Date firstDate;
		private Date lastDate;
		/**
		 * The value and both range bounds are strings, so no numeric check or ordering is applied
		 * to them here.
		 */
		private String value;
		private String startRange;
		private String endRange;
		private String info;
		/**
		 * The only field with its own value provider annotation, naming OrganizationValueProvider.
		 */
		@StimlValueProvider(OrganizationValueProvider.class)
		private RecordValue organization;
		/**
		 * Has a getter but no setter, so these methods never change it from its default of false.
		 */
		private boolean calculated;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public Date getFirstDate() {
			return firstDate;
		}

		public void setFirstDate(Date firstDate) {
			this.firstDate = firstDate;
		}

		public Date getLastDate() {
			return lastDate;
		}

		public void setLastDate(Date lastDate) {
			this.lastDate = lastDate;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getStartRange() {
			return startRange;
		}

		public void setStartRange(String startRange) {
			this.startRange = startRange;
		}

		public String getEndRange() {
			return endRange;
		}

		public void setEndRange(String endRange) {
			this.endRange = endRange;
		}

		public String getInfo() {
			return info;
		}

		public void setInfo(String info) {
			this.info = info;
		}

		public RecordValue getOrganization() {
			return organization;
		}

		public void setOrganization(RecordValue organization) {
			this.organization = organization;
		}

		public boolean isCalculated() {
			return calculated;
		}
	}
}
