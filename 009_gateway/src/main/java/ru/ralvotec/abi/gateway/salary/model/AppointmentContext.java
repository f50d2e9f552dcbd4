/*
 * Collects the inputs of an appointment: person, department, object reference and type, first and
 * last dates, job mode, rate count, and a rendering id with a flag for a new rendering.
 * departmentId has only a getter, so it is filled through reflection. id has only a setter, so
 * this class never reads it back.
 */
package ru.ralvotec.abi.gateway.salary.model;

import java.util.Date;
import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * What a new appointment to an office is made from: the person, the post, the dates, the job mode and the rate.
 */
public class AppointmentContext extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String departmentId;
	/**
	 * java.util.Date is mutable, and the getter and setter pass the same instance, so changing a
	 * returned date changes this object; the same holds for lastDate.
	 */
	private Date firstDate;
	/**
	 * Primitive int, so it reads 0 when never set.
	 */
	private int jobMode;
	private Date lastDate;
	private String objRef;
	private String objType;
	private String personId;
	/**
	 * Boxed Double, so null means no rate was given, which differs from 0.0.
	 */
	private Double rateCount;
	private String renderingId;
	/**
	 * False by default, independent of whether renderingId is set.
	 */
	private boolean newRendering;
	private String id;

	public String getDepartmentId() {
		return departmentId;
	}

	public Date getFirstDate() {
		return firstDate;
	}

	public void setFirstDate(Date firstDate) {
		this.firstDate = firstDate;
	}

	public int getJobMode() {
		return jobMode;
	}

	public void setJobMode(int jobMode) {
		this.jobMode = jobMode;
	}

	public Date getLastDate() {
		return lastDate;
	}

	public void setLastDate(Date lastDate) {
		this.lastDate = lastDate;
	}

	public String getObjRef() {
		return objRef;
	}

	public void setObjRef(String objRef) {
		this.objRef = objRef;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public Double getRateCount() {
		return rateCount;
	}

	public void setRateCount(Double rateCount) {
		this.rateCount = rateCount;
	}

	public String getRenderingId() {
		return renderingId;
	}

	public void setRenderingId(String renderingId) {
		this.renderingId = renderingId;
	}

	public boolean isNewRendering() {
		return newRendering;
	}

	public void setNewRendering(boolean newRendering) {
		this.newRendering = newRendering;
	}

	public void setId(String id) {
		this.id = id;
	}
}
