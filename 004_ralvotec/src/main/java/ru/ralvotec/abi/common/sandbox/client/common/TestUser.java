/*
 * Holds a test user with an optional list of subordinates for the sandbox REST calls. Jackson
 * writes the type id into an "@type" property and reads it back through UserResolver, so
 * subclasses keep their type across JSON.
 */
package ru.ralvotec.abi.common.sandbox.client.common;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import java.io.Serializable;
import java.util.List;

/**
 * Тестовый пользователь для песочницы REST-вызовов; тип в JSON (user/manager) задает {@link UserResolver}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonTypeIdResolver(UserResolver.class)
public class TestUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;

	private String name;

	/**
	 * Subordinates of this user. The two-argument constructor leaves the list null rather than
	 * empty.
	 */
	private List<TestUser> employee;

	public TestUser() {
	}

	public TestUser(Integer id, String name) {
		this(id, name, null);
	}

	public TestUser(Integer id, String name, List<TestUser> employee) {
		this.id = id;
		this.name = name;
		this.employee = employee;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<TestUser> getEmployee() {
		return employee;
	}

	public void setEmployee(List<TestUser> employee) {
		this.employee = employee;
	}

	@Override
	public String toString() {
		// Prints the employees through List.toString, which calls each subordinate's toString in
		// turn, so the whole tree below this user is printed.
		return "TestUser [id=" + id + ", name=" + name + ", employee=" + employee + "]";
	}
}
