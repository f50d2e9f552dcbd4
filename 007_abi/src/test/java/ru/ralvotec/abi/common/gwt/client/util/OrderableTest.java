package ru.ralvotec.abi.common.gwt.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class OrderableTest {

  private static Orderable order(int order) {
    return () -> order;
  }

  /**
   * An item pushed last by the greatest order (as the errors tab is) stays behind an item with a negative order.
   */
  @Test
  void greatestOrderSortsAfterNegativeOrder() {
    Orderable last = order(Integer.MAX_VALUE);
    Orderable first = order(-1);
    List<Orderable> items = new ArrayList<>(Arrays.asList(first, last));
    Collections.sort(items, Orderable.COMPARATOR);
    assertEquals(Arrays.asList(first, last), items);
  }
}
