/*
 * Table metadata built on BaseTableMetadata typed with SimpleTableMetadata, adding eleven string
 * settings such as caption, image, range titles, year, month and pay type set. Each accessor only
 * stores or returns its own field, and toString lists all eleven.
 */
package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;

public class PayrollCommonMetadata extends BaseTableMetadata<SimpleTableMetadata> {

	private static final long serialVersionUID = -6507764369709854043L;

	/**
	 * The overridden caption accessors below use this field and never call the base versions.
	 */
	private String caption;
	private String image;
	private String rangeDayTitle;
	private String rangeNumberTitle;
	private String appName;
	/**
	 * Year and month are kept as strings, with no parsing or range check in this class.
	 */
	private String year;
	private String month;
	private String title;
	private String rangeObjType;
	/**
	 * depTypes and payTypeSet are held as one string each; this class does no splitting or
	 * validation of them.
	 */
	private String depTypes;
	private String payTypeSet;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getRangeObjType() {
		return rangeObjType;
	}

	public void setRangeObjType(String rangeObjType) {
		this.rangeObjType = rangeObjType;
	}

	public String getPayTypeSet() {
		return payTypeSet;
	}

	public void setPayTypeSet(String payTypeSet) {
		this.payTypeSet = payTypeSet;
	}

	/**
	 * Overrides the base getter to return this class's own caption field; setCaption is overridden
	 * the same way, so reads and writes meet the same field.
	 */
	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getRangeDayTitle() {
		return rangeDayTitle;
	}

	public void setRangeDayTitle(String rangeDayTitle) {
		this.rangeDayTitle = rangeDayTitle;
	}

	public String getRangeNumberTitle() {
		return rangeNumberTitle;
	}

	public void setRangeNumberTitle(String rangeNumberTitle) {
		this.rangeNumberTitle = rangeNumberTitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDepTypes() {
		return depTypes;
	}

	public void setDepTypes(String depTypes) {
		this.depTypes = depTypes;
	}

	@Override
	public String toString() {
		return "PayrollCommonMetadata [caption=" + caption + ", image=" + image + ", rangeDayTitle=" + rangeDayTitle
				+ ", rangeNumberTitle=" + rangeNumberTitle + ", appName=" + appName + ", year=" + year + ", month="
				+ month + ", title=" + title + ", rangeObjType=" + rangeObjType + ", depTypes=" + depTypes
				+ ", payTypeSet=" + payTypeSet + "]";
	}

}
