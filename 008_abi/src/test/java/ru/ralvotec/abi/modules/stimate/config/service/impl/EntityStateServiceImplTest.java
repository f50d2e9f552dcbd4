/*
 * Compares two state maps whose only entry is a Settings object, differing in one enum field. The
 * test expects the dotted path to that field as the sole difference.
 */
package ru.ralvotec.abi.modules.stimate.config.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The change log names the paths of the values an update changed.
 */
class EntityStateServiceImplTest {

	enum Kind {
		Grid, Card
	}

	/**
	 * Has no equals override and no getters, so the expected path settings.kind can only come from
	 * reading the private field itself. A plain equals check would only report that the two
	 * instances differ.
	 */
	static class Settings {
		private Kind kind;

		Settings(Kind kind) {
			this.kind = kind;
		}
	}

	@Test
	void defineDifferentPropertyPathsFindsAChangedEnumField() {
		Map<String, Object> oldState = new LinkedHashMap<>();
		oldState.put("settings", new Settings(Kind.Grid));
		Map<String, Object> newState = new LinkedHashMap<>();
		newState.put("settings", new Settings(Kind.Card));

		assertEquals(Collections.singletonList("settings.kind"),
				new EntityStateServiceImpl().defineDifferentPropertyPaths(oldState, newState));
	}
}
