/*
 * Contract for entities exposing creation and modification timestamps, creator and modifier ids,
 * and an owner id that can be read and set.
 */
package ru.ralvotec.abi.data.model;

import java.util.Date;

public interface Auditable {

	public abstract Date getModifiedTimestamp ();

    public abstract Date getCreatedTimestamp ();

    public abstract Integer getModifiedBy ();

    public abstract Integer getCreatedBy ();

	public void setOwnerId(Integer id);

	public Integer getOwnerId();

}
