/*
 * Checks that adding several actions at once is all-or-nothing. When one id is already registered,
 * IllegalArgumentException is thrown and the other action is not added. That action can still be
 * added alone afterwards, giving two actions.
 */
package ru.ralvotec.abi.common.gwt.client.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ActionsListTest {

  @Test
  void batchWithRegisteredIdAddsNothing() {
    ActionsList list = new ActionsList();
    list.add(new Action("b", "B", null));

    assertThrows(IllegalArgumentException.class, () -> list.add(new Action("a", "A", null), new Action("b", "B", null)));
    assertNull(list.get("a"));

    list.add(new Action("a", "A", null));
    assertEquals(2, list.getActions().size());
  }
}
