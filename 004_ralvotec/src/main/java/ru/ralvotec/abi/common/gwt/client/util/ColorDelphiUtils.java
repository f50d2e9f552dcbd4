package ru.ralvotec.abi.common.gwt.client.util;

/**
 * Перевод цвета Delphi (TColor, 0x00BBGGRR: красный в младшем байте) в цвет HTML {@code #rrggbb}.
 */
public final class ColorDelphiUtils {

  private ColorDelphiUtils() {
  }

  public static String getHexColor(int delphiColor) {
    int r = delphiColor & 0xFF;
    int g = (delphiColor >> 8) & 0xFF;
    int b = (delphiColor >> 16) & 0xFF;
    return "#" + toHex(r) + toHex(g) + toHex(b);
  }

  public static String getHexColor(Integer delphiColor) {
    return delphiColor == null ? null : getHexColor(delphiColor.intValue());
  }

  /**
   * Цвет Delphi десятичным числом строкой, например {@code "255"} дает {@code "#ff0000"}; цвет HTML
   * возвращается как есть.
   */
  public static String getHexColor(String delphiColor) {
    if (delphiColor == null || delphiColor.startsWith("#")) {
      return delphiColor;
    }
    return getHexColor(Integer.parseInt(delphiColor.trim()));
  }

  private static String toHex(int v) {
    String hex = Integer.toHexString(v);
    return v <= 15 ? "0" + hex : hex;
  }
}
