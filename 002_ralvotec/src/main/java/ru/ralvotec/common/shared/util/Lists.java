package ru.ralvotec.common.shared.util;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Вспомогательные функции для List.
 */
public class Lists {

  /**
   * Приватный конструктор, запрет на инстанцирование.
   */
  private Lists() {

  }

  /**
   * Проверка, пустой ли массив или NULL.
   *
   * @param array массив
   *
   * @return true если NULL или пустой
   */
  public static boolean isNullOrEmpty(Object[] array) {
    return array == null || array.length == 0;
  }

  /**
   * Проверка, пустое ли коллекция или NULL.
   *
   * @param collection коллекция
   *
   * @return true если NULL или пустое
   */
  public static boolean isNullOrEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  /**
   * Проверка, пустое ли мапа или NULL.
   *
   * @param map мапа
   *
   * @return true если NULL или пустое
   */
  public static boolean isNullOrEmpty(Map<?, ?> map) {
    return map == null || map.isEmpty();
  }

  /**
   * Создает мапу из пар значений, где первый объект является ключом, а второй значением.
   * <p>
   * <p>
   * <BR>{@code obj1, obj2, obj3} = {@code{obj1=obj2,obj3=null}}}
   * <BR>{@code obj1, obj2, obj3, obj4} = {@code{obj1=obj2,obj3=obj4}} <BR>
   *
   * @param values значения
   *
   * @return мапа
   */
  public static <K, V> Map<K, V> asMap(Object... values) {
    // Arguments are read as key, value pairs. With an odd count the last key maps to null: ("a",
    // 1, "b") gives {a=1, b=null}. A repeated key keeps its last value. The result is a HashMap,
    // so order is not kept.
    Map<K, V> result = new HashMap<>();
    if (!isNullOrEmpty(values)) {
      for (int i = 0; i < values.length; ) {
        Object key = values[i++];
        Object value = null;
        if (i < values.length) {
          value = values[i++];
        }
        // Unchecked casts: a wrong key or value type only shows up where the caller reads the map.
        result.put((K) key, (V) value);
      }
    }
    return result;
  }

  /**
   * Находит позицию первого объекта в массиве значений.
   *
   * @param value  значение
   * @param values массив значений
   * @param <T>    дженерик для типа значений
   *
   * @return позиция значением в массиве или -1
   */
  public static <T> int indexOf(T value, T[] values) {
    for (int i = 0; i < values.length; ++i) {
      // Null-aware equality; the index of the first match is returned.
      if ((values[i] != null && values[i].equals(value)) || (value == null && values[i] == null)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Приводит все элементы массива к lowercase.
   *
   * @param list массив
   */
  public static void toLowerCase(String[] list) {
    // The array is changed in place; null and empty elements are left as they are.
    if (isNullOrEmpty(list)) {
      return;
    }
    for (int i = 0; i < list.length; i++) {
      if (!Strings.isNullOrEmpty(list[i])) {
        list[i] = list[i].toLowerCase();
      }
    }
  }

  public static <T> List<T> unmodifiableList(Collection<T> collection) {
    // The collection is copied first, so later changes to the source do not show through. The
    // result rejects modification.
    return Collections.unmodifiableList(new ArrayList<>(collection));
  }

  /**
   * Поэлементная обработка коллекции консумером.
   *
   * @param iterable непустая коллекция обьектов
   * @param action   действие
   * @param <T>      тип коллекции
   */
  public static <T> void forEach(Iterable<T> iterable, Consumer<? super T> action) {
    for (T t : iterable) {
      action.accept(t);
    }
  }

  /**
   * Поэлементная обработка коллекции консумером.
   *
   * @param iterable непустая коллекция обьектов
   * @param action   действие
   * @param arg      аргумент действия
   * @param <T>      тип коллекции
   * @param <U>      тип аргумента
   */
  public static <T, U> void forEach(Iterable<T> iterable, BiConsumer<? super T, U> action, U arg) {
    // The same arg is passed with every element, in iteration order.
    for (T t : iterable) {
      action.accept(t, arg);
    }
  }

  /**
   * Фильтрует коллекцию.
   *
   * @param iterable  коллекция для фильтрации
   * @param predicate предикат
   * @param <T>       тип коллекции
   *
   * @return {@link FluentIterable}
   */

  public static <T> FluentIterable<T> filter(Iterable<T> iterable, com.google.common.base.Predicate<? super T> predicate) {
    // The result is a lazy view: the predicate runs on each iteration, and later changes to the
    // source show through.
    return FluentIterable.from(iterable).filter(predicate);
  }

  /**
   * Преобразует коллекцию для колбэку.
   *
   * @param src коллекция для обработки
   * @param <T> тип коллекции
   *
   * @return список преобразованных значений
   */
  public static <T, R> List<R> map(Iterable<T> src, com.google.common.base.Function<T, R> callBack) {
    // The result is built eagerly as an immutable list, so a callback returning null makes it
    // throw NullPointerException.
    return FluentIterable.from(src).transform(callBack).toList();
  }

  /**
   * Возвращает значение из списка или значение по умолчанию, если список пуст.
   *
   * @param list         список
   * @param defaultValue значение по умолчанию
   *
   * @return значение
   */
  public static <T> T firstValue(List<T> list, T defaultValue) {
    // A null or empty list gives the default. The first element is returned even if it is null.
    return isNullOrEmpty(list) ? defaultValue : list.get(0);
  }

  /**
   * Возвращает строку со значения коллекции, разделенными разделителем.
   * Значения null пропускаются.
   * Если коллекция null, то вернется пустая строка.
   *
   * @param iterable  коллекция
   * @param delimiter делимитер
   *
   * @return строка
   */
  public static String join(Iterable<?> iterable, Character delimiter) {
    // A null collection gives "". For [a, null, b] and ',' the result is "a,b".
    return Joiner.on(delimiter).skipNulls().join(iterable != null ? iterable : Collections.<String>emptyList());
  }

  /**
   * Возвращает строку со значения коллекции, разделенными разделителем.
   * Значения null пропускаются.
   * Если коллекция null, то вернется пустая строка.
   *
   * @param iterable  коллекция
   * @param delimiter делимитер
   *
   * @return строка
   */
  public static <T> String join(Iterable<T> iterable, Character delimiter, Function<T, String> toString) {
    Iterable<T> it = iterable != null ? iterable : Collections.emptyList();
    // Every element, null ones included, is passed to toString. Its results must be non-null
    // because map() builds an immutable list.
    return Joiner.on(delimiter).skipNulls().join(map(it, toString));
  }

  /**
   * Разбивает строку по разделителю на список строк.
   *
   * @param sequence  стока для разделения
   * @param delimiter делитель
   *
   * @return список, если передали null или строку, которая разбилась в пустой список
   */
  public static List<String> split(CharSequence sequence, Character delimiter) {
    // Empty pieces are dropped but not trimmed: "a,,b" gives [a, b], while " a" keeps its space.
    // null gives an empty list.
    return (sequence != null ? Splitter.on(delimiter).omitEmptyStrings().splitToList(sequence) : Collections.<String>emptyList());
  }

  /**
   * Находит вхождние значения в коллекцию.
   *
   * @param iterable коллекция
   * @param predicate предикат поиска
   * @return значение коллекции
   */
  public static <T> T findFirst(Iterable<T> iterable, Predicate<T> predicate) {
    // Returns the first match, or null when nothing matches. Guava's tryFind throws
    // NullPointerException if the matching element is null.
    return Iterables.tryFind(iterable, predicate).orNull();
  }

  /**
   * Находит вхождние значения в коллекцию.
   *
   * @param array коллекция
   * @param predicate предикат поиска
   * @return значение коллекции
   */
  public static <T> T findFirst(T[] array, Predicate<T> predicate) {
    // The array is wrapped without copying.
    return Iterables.tryFind(Arrays.asList(array), predicate).orNull();
  }

  /**
   * Проверяет содержится ли значение в коллекции.
   *
   * @param iterable коллекция
   * @param predicate предикат поиска
   * @return true если значение найдено
   */
  public static <T> boolean contains(Iterable<T> iterable, Predicate<T> predicate) {
    return Iterables.tryFind(iterable, predicate).isPresent();
  }

  /**
   * Проверяет содержится ли значение в коллекции.
   *
   * @param array коллекция
   * @param predicate предикат поиска
   * @return true если значение найдено
   */
  public static <T> boolean contains(T[] array, Predicate<T> predicate) {
    return Iterables.tryFind(Arrays.asList(array), predicate).isPresent();
  }


  /**
   * Найти первое значение != NULL
   * @param list список
   * @return первое значение или NULL
   */
  public static <T> T firstNonNull(List<T> list) {
    // Returns null when the list is empty or holds only nulls.
    return Iterables.tryFind(list, e -> e != null).orNull();
  }

  /**
   * Найти индекс первого совпадения по предикату или -1 если ничего не найдено
   *
   * @param iterable коллекция
   * @param predicate предикат поиска
   * @return индекс значения или -1
   */
  public static <T> int indexOf(Iterable<T> iterable, Predicate<T> predicate) {
    // Returns -1 when no element matches.
    return Iterables.indexOf(iterable, predicate);
  }

  /**
   * Найти индекс первого совпадения по предикату или -1 если ничего не найдено
   * @param array коллекция
   * @param predicate предикат поиска
   * @return индекс значения или -1
   */
  public static <T> int indexOf(T[] array, Predicate<T> predicate) {
    return Iterables.indexOf(Arrays.asList(array), predicate);
  }

}
