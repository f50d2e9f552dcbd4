/*
 * Reads and edits the shared model from Navigation.getModel(), where items are linked to gateway
 * Section objects under the stimate.section data key. The administration lookup and the name check
 * read that link, while hideTechnicalNavigationItems detaches items by their trimmed title.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.common.collect.FluentIterable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.common.shared.util.Lists;

public class StimateNavigationUtils {

	/**
	 * Compared exactly, with case, against each item's trimmed title.
	 */
	private static final Set<String> TECHNICAL_NAV_ITEMS_TITLES = new HashSet<>(Arrays.asList("Wiki", "Главная страница", "Новая страница", "Поиск", "Для тестов", "Справочники", "Личный кабинет"));

	public static NavigationItem findAdministrationNavigationItem() {

		// Returns the first item in getAll() order that has a Section and either carries one of
		// three fixed titles, compared ignoring case, or has the fixed clsid with a child section
		// of the second fixed clsid. Returns null when none matches.
		NavigationItem ni = FluentIterable.from(Navigation.getModel().getAll()).firstMatch(item -> {
			final Section section = (Section) item.getData("stimate.section");
			if (section == null) {
				return false;
			} else if (("настройки системы").equalsIgnoreCase(item.getTitle()) || ("администратор").equalsIgnoreCase(item.getTitle())
					|| ("администрирование").equalsIgnoreCase(item.getTitle())) {
				return true;
			} else if ("{353FD9D7-651E-4840-9319-A8578806C496}".equals(section.getClsid()) && section.getSections() != null) {

				return FluentIterable.from(section.getSections()).<Section>anyMatch(it -> "{BF011912-27D9-11D4-A493-0000E8D9CBDB}".equals(it.getClsid()));

			} else {

				return false;
			}
		}).orNull();

		return ni;

	}

	public static boolean sectionNameEqualsTo(NavigationItem navigationItem, String... names) {

		// An item without a Section gives false. Otherwise the result is true when any given name
		// equals the section name, ignoring case.
		final Section section = (Section) navigationItem.getData("stimate.section");
		if (section == null) {
			return false;
		}

		return Lists.contains(Arrays.asList(names), item -> item.equalsIgnoreCase(section.getName()));

	}

	public static void hideTechnicalNavigationItems() {

		hideNavigationItems(TECHNICAL_NAV_ITEMS_TITLES);

	}

	/**
	 * Удалить из навигации пункты с заданными заголовками
	 */
	private static void hideNavigationItems(Set<String> itemTitles) {

		// Matches are collected first and removed afterwards, so the scan over getAll() finishes
		// before any item is detached from its parent.
		List<NavigationItem> navigationItems = Navigation.getModel().getAll().stream().filter(item -> itemTitles.contains(item.getTitle().trim())).collect(Collectors.toList());
		for (NavigationItem i : navigationItems) {
			NavigationItem parent = i.getParent();
			parent.remove(i);
		}
	}

}
