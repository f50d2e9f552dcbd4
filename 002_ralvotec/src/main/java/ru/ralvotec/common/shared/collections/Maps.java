package ru.ralvotec.common.shared.collections;

import com.google.common.base.Splitter;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import ru.ralvotec.common.gwt.client.util.CaseInsensitiveStringComparator;

/**
 * Вспомогательный класс для Map.
 */
public class Maps {

  /**
   * Splits on commas, trims each entry and drops empty ones, so "a=1, ,b=2" gives {a=1, b=2}.
   */
  private static final Splitter.MapSplitter MAP_SPLITTER = Splitter.on(',').omitEmptyStrings().trimResults()
      .withKeyValueSeparator('=');

  /**
   * Возвращает case-insensitive реализацию мапы 'key' -> {'value1', 'value2', ... }.
   *
   * @return мапа
   */
  public static <V> ListMultimap<String, V> newCaseInsensitiveArrayListMultimap() {
    // Keys are compared case-insensitively, so "Key" and "KEY" share one value list. Each key gets
    // its own ArrayList.
    return Multimaps.newListMultimap(new TreeMap<>(new CaseInsensitiveStringComparator()), () -> new ArrayList<>());
  }

  /**
   * Преобразует строку 'key1=value1, key2=value2' в мапу.
   *
   * @param str строка
   *
   * @return мапа
   */
  public static Map<String, String> fromString(String str) {
    // An entry without '=' or a repeated key makes the splitter throw IllegalArgumentException.
    return MAP_SPLITTER.split(str);
  }
}
