package ru.ralvotec.abi.gateway.connection.model;

import java.util.ArrayList;
import java.util.List;
import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A user or group of a .drx connection file (section ssUsers) with its rights and workplaces.
 */
public class ConnectionUser extends BaseStimateModel implements ConnectionModelIdentified {
	private static final long serialVersionUID = 1L;

	private String engName;
	private String groupName;
	/** -1 until the connection file gives the new user its id (DrxConnectionConfig.addRecord) */
	private int id = -1;
	private Number orgTypeCls;
	private String password;
	private int rights;
	private String russName;
	private String serial;
	private List<String> workplaces = new ArrayList<>();

	/**
	 * Checks one bit of the user's rights mask.
	 */
	public boolean hasRight(int right) {
		return (rights & right) != 0;
	}


	public String getEngName() {
		return engName;
	}

	public void setEngName(String engName) {
		this.engName = engName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Number getOrgTypeCls() {
		return orgTypeCls;
	}

	public void setOrgTypeCls(Number orgTypeCls) {
		this.orgTypeCls = orgTypeCls;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getRights() {
		return rights;
	}

	public void setRights(int rights) {
		this.rights = rights;
	}

	public String getRussName() {
		return russName;
	}

	public void setRussName(String russName) {
		this.russName = russName;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public List<String> getWorkplaces() {
		return workplaces;
	}

	public void setWorkplaces(List<String> workplaces) {
		this.workplaces = workplaces;
	}

	/** A group is a user record with the rights bit UserOption_IsGroup. */
	public boolean isGroup() {
		return hasRight(ConnectionUserRights.UserOption_IsGroup);
	}
}
