/*
 * Static entry points for building client UI pieces: forms, combo boxes, trees, grids, property
 * grids, toolbars, actions, decorators, tabs and menus. Most methods construct a new builder on
 * each call, while dialogs() and containers() return whatever DialogBuilders.get() and
 * ContainerBuilders.get() give. UI holds no state, so its methods can be called in any order; the
 * caller configures the returned builder and builds from it.
 */
package ru.ralvotec.abi.common.gwt.client.ui;

import com.google.gwt.user.client.ui.Widget;

import java.util.function.Supplier;

import ru.ralvotec.abi.common.gwt.client.data.Property;
import ru.ralvotec.abi.common.gwt.client.data.SimpleProperty;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.builders.ComboBoxBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.builders.ContainerBuilders;
import ru.ralvotec.abi.common.gwt.client.ui.builders.DecoratorsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.builders.DialogBuilders;
import ru.ralvotec.abi.common.gwt.client.ui.builders.FormBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.builders.GridBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.builders.MenuBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.builders.PropertyGridBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.builders.SimplePropertyGridBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.builders.TabsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.builders.ToolBarBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.builders.TreeBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.builders.TreeGridBuilder;

public class UI {

	/**
	 * Starts a form builder with a null model.
	 */
	public static <T> FormBuilder<T> form() {
		return FormBuilder.forModel(null);
	}
	
	/**
	 * The class argument only fixes T at the call site and is not passed on, so the builder is
	 * made exactly as in form().
	 */
	public static <T> FormBuilder<T> form(Class<? extends T> clazz) {
		return FormBuilder.forModel(null);
	}
	
	public static <T> FormBuilder<T> form(T model) {
		return FormBuilder.forModel(model);
	}
	
	public static <T> ComboBoxBuilder<T> comboBox() {
		return new ComboBoxBuilder<T>();
	}

	/**
	 * As with form(Class), clazz only types T; the builder is constructed without arguments.
	 */
	public static <T> ComboBoxBuilder<T> comboBox(Class<? extends T> clazz) {
		return new ComboBoxBuilder<T>();
	}
	
	public static DialogBuilders dialogs() {
		return DialogBuilders.get();
	}
	
	public static ContainerBuilders containers() {
		return ContainerBuilders.get();
	}
	
	public static <T> TreeBuilder<T> tree() {
		return new TreeBuilder<T>();
	}

	/**
	 * Same pattern: clazz only selects T for the returned tree builder.
	 */
	public static <T> TreeBuilder<T> tree(Class<? extends T> clazz) {
		return new TreeBuilder<T>();
	}
	
	public static <T> GridBuilder<T> grid() {
		return new GridBuilder<T>();
	}
	
	/**
	 * Unlike tree and comboBox, the grid overloads hand the class to the builder constructor.
	 */
	public static <T> GridBuilder<T> grid(Class<? extends T> clazz) {
		return new GridBuilder<T>(clazz);
	}
	
	public static <T> TreeGridBuilder<T> treeGrid() {
		return new TreeGridBuilder<T>();
	}

	public static <T> TreeGridBuilder<T> treeGrid(Class<? extends T> clazz) {
		return new TreeGridBuilder<T>(clazz);
	}
	
	/**
	 * The two propertyGrid overloads split by argument: a Property subclass gives a
	 * PropertyGridBuilder, a supplier of SimpleProperty instances gives a
	 * SimplePropertyGridBuilder.
	 */
	public static <T extends Property>PropertyGridBuilder<T> propertyGrid(Class<? extends T> clazz) {
		return new PropertyGridBuilder<T>(clazz);
	}

	public static <T extends SimpleProperty> SimplePropertyGridBuilder<T> propertyGrid(Supplier<T> propertySupplier) {
		return new SimplePropertyGridBuilder<T>(propertySupplier);
	}

	public static ToolBarBuilder toolbar() {
		return new ToolBarBuilder();
	}
	
	public static ActionsBuilder actions() {
		return new ActionsBuilder();
	}
	
	/**
	 * Wraps an existing widget instead of creating a new one.
	 */
	public static DecoratorsBuilder decorate(Widget widget) {
		return new DecoratorsBuilder(widget);
	}
	
	public static TabsBuilder tabs() {
		return new TabsBuilder();
	}
	
	/**
	 * Menu built from a ready actions list.
	 */
	public static MenuBuilder<?> menu(ActionsList actions) {
		return new MenuBuilder<>(actions);
	}

	/**
	 * Calls buildActionsList on the builder at this moment and builds the menu from that list.
	 */
	public static MenuBuilder<?> menu(ActionsBuilder builder) {
		return new MenuBuilder<>(builder.buildActionsList());
	}
}
