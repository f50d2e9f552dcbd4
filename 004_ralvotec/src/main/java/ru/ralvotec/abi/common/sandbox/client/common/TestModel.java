/*
 * Holds the set of test fields used by the sandbox tables and forms. The no-argument constructor
 * and setters let serializers fill it field by field. The nine-argument constructor sets every
 * field in one call.
 */
package ru.ralvotec.abi.common.sandbox.client.common;

import java.io.Serializable;

/**
 * Тестовая запись с набором полей для таблиц и форм песочницы.
 */
public class TestModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Text id, unlike the integer ids of the other sandbox models.
	 */
	private String id;

	private String name;

	/**
	 * Integer rather than int, so a missing age stays null instead of becoming 0.
	 */
	private Integer age;

	private String firstName;

	private String lastName;

	private String middleName;

	private String email;

	private String url;

	/**
	 * The birth date is kept as text rather than a Date, so it has whatever format the caller
	 * stores.
	 */
	private String birthDay;

	public TestModel() {
	}

	/**
	 * Arguments follow the field order, with the last name before the middle name; a swapped pair
	 * of strings would compile silently.
	 */
	public TestModel(String id, String name, Integer age, String firstName, String lastName, String middleName, String email, String url, String birthDay) {
		this.id = id;
		this.name = name;
		this.age = age;
		this.firstName = firstName;
		this.lastName = lastName;
		this.middleName = middleName;
		this.email = email;
		this.url = url;
		this.birthDay = birthDay;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBirthDay() {
		return birthDay;
	}

	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;
	}

}
