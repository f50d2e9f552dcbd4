/*
 * Holds one accrual as plain fields: pay type, dates, mode, time, norm, amount, linked document
 * and object, plus the AccrualLink and ParamMetadata arrays. Dates, amounts and norms are kept as
 * strings, so nothing here parses or checks them. amount, base, docIdName, id, links, name,
 * params, tag and outOfDate have getters only, so they can be assigned only through reflection,
 * such as Property.setValue. The remaining fields also have setters.
 */
package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;

/**
 * One regular accrual of a person's payroll schedule: pay type, period, mode, norm and the links and parameters it carries.
 */
public class AccrualItem extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String amount;
	private String base;
	private String docId;
	private String docIdName;
	/**
	 * Text in whatever form it arrives; no code here compares firstDate with lastDate.
	 */
	private String firstDate;
	private String id;
	private String lastDate;
	/**
	 * The getter returns the array itself, so edits by a caller change this item.
	 */
	private AccrualLink[] links;
	private String mode;
	private String modeName;
	/**
	 * Primitive int, so an unset month reads as 0, not null.
	 */
	private int month;
	private String name;
	private String norm;
	private String objRef;
	private String object;
	/**
	 * Returned as the same array, not a copy, like links.
	 */
	private ParamMetadata[] params;
	private String payType;
	/**
	 * Primitive, so 0 when never set; the same holds for tag.
	 */
	private int source;
	private int tag;
	private String time;
	private String timeName;
	private String type;
	private String value;
	/**
	 * False until assigned; it has no setter, so only reflection can change it.
	 */
	private boolean outOfDate;

	public String getAmount() {
		return amount;
	}

	public String getBase() {
		return base;
	}

	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getDocIdName() {
		return docIdName;
	}

	public String getFirstDate() {
		return firstDate;
	}

	public void setFirstDate(String firstDate) {
		this.firstDate = firstDate;
	}

	public String getId() {
		return id;
	}

	public String getLastDate() {
		return lastDate;
	}

	public void setLastDate(String lastDate) {
		this.lastDate = lastDate;
	}

	public AccrualLink[] getLinks() {
		return links;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getModeName() {
		return modeName;
	}

	public void setModeName(String modeName) {
		this.modeName = modeName;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public String getName() {
		return name;
	}

	public String getNorm() {
		return norm;
	}

	public void setNorm(String norm) {
		this.norm = norm;
	}

	public String getObjRef() {
		return objRef;
	}

	public void setObjRef(String objRef) {
		this.objRef = objRef;
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public ParamMetadata[] getParams() {
		return params;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public int getTag() {
		return tag;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTimeName() {
		return timeName;
	}

	public void setTimeName(String timeName) {
		this.timeName = timeName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isOutOfDate() {
		return outOfDate;
	}
}
