/*
 * Checks that an Action built with the hotkey text "Ctrl + S" matches 'S' only when the third
 * flag, which is Ctrl, is set.
 */
package ru.ralvotec.abi.common.gwt.client.ui.actions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ActionTest {

  @Test
  void hotkeyGivenToConstructorMatchesItsKeys() {
    Action action = new Action("save", "Save", null, "Ctrl + S", null);

    assertTrue(action.isHotKeyMatches(false, false, true, 'S'));
    assertFalse(action.isHotKeyMatches(false, false, false, 'S'), "Ctrl is part of the hotkey");
  }
}
