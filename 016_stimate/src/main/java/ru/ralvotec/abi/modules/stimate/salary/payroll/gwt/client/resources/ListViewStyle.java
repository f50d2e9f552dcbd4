/*
 * Typed accessors that return the generated ListView.css class names for list items, hover,
 * selection and background.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.resources;

import com.google.gwt.resources.client.CssResource;

public interface ListViewStyle extends CssResource {

	String item();

	String over();

	String select();

	String listBackground();

}
