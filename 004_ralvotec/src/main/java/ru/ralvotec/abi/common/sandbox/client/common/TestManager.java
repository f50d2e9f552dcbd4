/*
 * A TestUser subtype that adds an organization string; UserResolver tags it with the id "manager".
 * The three-argument constructor passes a null employee list up to TestUser.
 */
package ru.ralvotec.abi.common.sandbox.client.common;

import java.util.List;

public class TestManager extends TestUser {

	private String organization;

	public TestManager() {
		super();
	}

	public TestManager(Integer id, String name, List<TestUser> employee, String organization) {
		super(id, name, employee);
		this.organization = organization;
	}
	
	public TestManager(Integer id, String name, String organization) {
		this(id, name, null, organization);
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	@Override
	public String toString() {
		// Reads id and name through the inherited getters and leaves out the employees given to
		// the constructor.
		return "TestManager [organization=" + organization + ", id=" + getId() + ", name=" + getName() + "]";
	}


	
}
