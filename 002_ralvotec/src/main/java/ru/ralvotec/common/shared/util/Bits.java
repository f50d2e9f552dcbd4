package ru.ralvotec.common.shared.util;

import com.google.common.annotations.GwtCompatible;

/**
 * Вспомогательный класс для битовых масок. Можно применять вместе с enum тиами.
 */
@GwtCompatible
public final class Bits {

  /**
   * Приватный конструктор, запрет на инстанцирование.
   */
  private Bits() {

  }

  /**
   * Вернёт true если все переданные маски включены в числе.
   *
   * @param value число
   * @param masks маски
   *
   * @return true если все включены
   */
  public static boolean isAllOn(int value, int... masks) {
    // With no masks this returns true. A multi-bit mask counts as on if any of its bits is set:
    // isAllOn(0b0100, 0b0110) is true.
    for (int mask : masks) {
      if ((value & mask) == 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Вернёт true если хотя бы одна переданная маска включены в числе.
   *
   * @param value число
   * @param masks маски
   *
   * @return true если хотя бы одна включена
   */
  public static boolean isAnyOn(int value, int... masks) {
    // With no masks this returns false, so isAllOff then returns true.
    for (int mask : masks) {
      if ((value & mask) != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Вернёт true если все переданные маски выключены в числе.
   *
   * @param value число
   * @param masks маски
   *
   * @return true если все выключены
   */
  public static boolean isAllOff(int value, int... masks) {
    return !isAnyOn(value, masks);
  }

  /**
   * Вернёт true если хотя бы одна переданная маски выключена в числе.
   *
   * @param value число
   * @param masks маски
   *
   * @return true если хотя бы одна выключена
   */
  public static boolean isAnyOff(int value, int... masks) {
    return !isAllOn(value, masks);
  }

  /**
   * Вернёт true если переданная маска включена в числе.
   *
   * @param value число
   * @param mask  маска
   *
   * @return true если включена
   */
  public static boolean isOn(int value, int mask) {
    // A mask with several bits is on when at least one of them is set.
    return (value & mask) != 0;
  }

  /**
   * Вернёт true если переданная маска выключена в числе.
   *
   * @param value число
   * @param mask  маска
   *
   * @return true если выключена
   */
  public static boolean isOff(int value, int mask) {
    return !isOn(value, mask);
  }

  /**
   * Включить бит.
   *
   * @param value число 32 bit
   * @param masks маски
   *
   * @return число с включёнными битами
   */
  public static int on(int value, int... masks) {
    int result = value;
    for (int mask : masks) {
      // With no masks the value comes back unchanged.
      result |= mask;
    }
    return result;
  }

  /**
   * Вернуть число с выимкнутыми битами.
   *
   * @param value число 32 bit
   * @param masks маски
   *
   * @return число с выключенными битами
   */
  public static int off(int value, int... masks) {
    int result = value;
    for (int mask : masks) {
      // Clears every bit of each mask, for example off(0b1111, 0b0101) gives 0b1010.
      result &= ~mask;
    }
    return result;
  }
}
