package ru.ralvotec.common.shared.util;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Вспомогательные функции для перечислений Enum.
 */
public class EnumUtils {

  /**
   * Проверяет, может ли использоваться данное enum-перечисление как битовое поле.
   *
   * @param enumClass класс перечисления
   * @param <E>       параметр перечисления
   *
   * @return переданный параметр, если удалось валидировать либо exception.
   */
  private static <E extends Enum<E>> Class<E> checkBitVectorable(Class<E> enumClass) {
    Preconditions.checkNotNull(enumClass, "EnumClass must be defined.");
    E[] constants = enumClass.getEnumConstants();
    Preconditions.checkArgument(constants != null, "%s does not seem to be an Enum type", enumClass);
    // At most 64 constants, one per bit of the long built by generateBitVector.
    Preconditions.checkArgument(constants.length <= 64, "Cannot store %s %s values in %s bits",
        constants.length, enumClass.getSimpleName(), 64);
    return enumClass;
  }

  /**
   * Проверяет, есть ли в битовом векторе заданный битовый флаг для enum значения.
   *
   * @param enumValue знечение энумерации
   * @param value      битовое поле
   * @param <E>        класс энумерации
   *
   * @return true если когда переданное значение есть.
   */
  public static <E extends Enum<E>> boolean checkBit(E enumValue, int value) {
    EnumSet<?> set = processBitVector(enumValue.getDeclaringClass(), value);
    return set.contains(enumValue);
  }

  public static <E extends Enum<E>> boolean checkBitOnly(E enumValue, int value) {
    EnumSet<?> set = processBitVector(enumValue.getDeclaringClass(), value);
    // True only when this constant is the single flag set among the enum's bits. With constants A,
    // B, C: 0b010 is true for B, 0b011 is false. Bits above the last constant are ignored.
    return set.contains(enumValue) && set.size() == 1;
  }

  /**
   * Создать битовое поле из массив значений.
   * @param enumClass класс перечисления
   * @param values список битовых значений
   * @param <E> класс перечисления
   * @return битовая маска, созданная на основе переданного массива.
   */
  public static <E extends Enum<E>> long generateBitVector(Class<E> enumClass, E... values) {
    // The varargs array itself must not be null; an empty array gives 0.
    Preconditions.checkNotNull(values);
    return generateBitVector(enumClass, Arrays.asList(values));
  }

  /**
   * Создать битовое поле из массив значений.
   * @param enumClass класс перечисления
   * @param values список битовых значений
   * @param <E> класс перечисления
   * @return битовая маска, созданная на основе переданного массива.
   */
  public static <E extends Enum<E>> long generateBitVector(Class<E> enumClass, Iterable<E> values) {
    checkBitVectorable(enumClass);
    Preconditions.checkNotNull(values);
    long total = 0;
    for (E constant : values) {
      // The bit index is the ordinal, so ordinals 0 and 3 give 0b1001 = 9. Repeated values change
      // nothing. Reordering the constants changes every stored mask.
      total |= (1L << constant.ordinal());
    }
    return total;
  }

  /**
   * Возвращает значение енумерации по его ординалу (порядку объявления).
   *
   * @param enumClass класс перечисления
   * @param value      ординал значения енумерации
   * @param <E>        дженерик для класса перечисления
   *
   * @return значение с заданным ординалом или null
   */
  @SuppressWarnings("unchecked")
  public static <E extends Enum<E>> E getByOrdinal(Class<E> enumClass, int value) {
    Preconditions.checkNotNull(enumClass);
    E[] constants = enumClass.getEnumConstants();
    // An ordinal at or beyond the number of constants throws. The lookup is linear over the
    // constants.
    if (value >= constants.length) {
      throw new IllegalArgumentException("Enum [" + enumClass + "] ordinal index [" + value +
          "] is oou of bounds [0.." + constants.length + "]");
    }
    for (E constant : constants) {
      if (constant.ordinal() == value) {
        return constant;
      }
    }
    return null;
  }

  /**
   * Обработка вектора.
   *
   * @param enumClass класс перечисления
   * @param value     битовое поле
   *
   * @return набор значений, биты которых включены
   */
  public static <E extends Enum<E>> EnumSet<E> processBitVector(Class<E> enumClass, int value) {
    E[] constants = checkBitVectorable(enumClass).getEnumConstants();
    EnumSet<E> results = EnumSet.noneOf(enumClass);
    for (E constant : constants) {
      // Bits that do not match a constant's ordinal are ignored.
      if (constant.ordinal() < Integer.SIZE && (value & (1 << constant.ordinal())) != 0) {
        results.add(constant);
      }
    }
    return results;

  }

  /**
   * Получить значение перечисления по имени без учета регистра.
   *
   * @param enumClass класс энумерации
   * @param name      имя значения
   * @param <E>       дженерик для класса перечисления
   *
   * @return значение если список содержит элемент и null если такого совпадения не нашлось
   */
  public static <E extends Enum<E>> E getByNameIgnoreCase(Class<E> enumClass, String name) {
    Preconditions.checkNotNull(enumClass);
    Preconditions.checkNotNull(name);
    E[] constants = enumClass.getEnumConstants();
    for (E constant : constants) {
      // Matches name(), not toString(); the first match in declaration order wins.
      if (constant.name().equalsIgnoreCase(name)) {
        return constant;
      }
    }
    return null;
  }
}
