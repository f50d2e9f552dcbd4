package ru.ralvotec.abi.modules.security.authz.permission;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Разрешение в виде строки {@code класс:операция[:идентификатор]}.
 * <p>
 * Части разделяются двоеточием, значения внутри части - запятой, {@code *} означает любое значение.
 * Разрешение {@code a} подразумевает {@code b} ({@link #implies(WildcardPermission)}), если каждая часть
 * {@code a} равна {@code *} или содержит все значения соответствующей части {@code b}; недостающие в
 * {@code a} части подразумевают всё ({@code users} подразумевает {@code users:r:5}), а лишние части
 * {@code a} должны быть {@code *}. Регистр не учитывается.
 */
public class WildcardPermission implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String WILDCARD_TOKEN = "*";

  private static final String PART_DIVIDER = ":";

  private static final String SUBPART_DIVIDER = ",";

  private String wildcardString;

  private List<Set<String>> parts;

  protected WildcardPermission() {
  }

  /**
   * Создатель для JSON (Jackson на сервере, RestyGWT в браузере): разрешение передаётся объектом
   * {@code {"wildcardString": "..."}}.
   */
  @JsonCreator
  public WildcardPermission(@JsonProperty("wildcardString") String wildcardString) {
    if (wildcardString == null || wildcardString.trim().isEmpty()) {
      throw new IllegalArgumentException("Строка разрешения не может быть пустой");
    }
    this.wildcardString = wildcardString.trim();
    this.parts = new ArrayList<>();
    for (String part : this.wildcardString.split(PART_DIVIDER, -1)) {
      Set<String> subparts = new LinkedHashSet<>();
      for (String subpart : part.split(SUBPART_DIVIDER, -1)) {
        String value = subpart.trim();
        if (!value.isEmpty()) {
          subparts.add(value.toLowerCase());
        }
      }
      if (subparts.isEmpty()) {
        throw new IllegalArgumentException("Пустая часть в строке разрешения [" + wildcardString + "]");
      }
      parts.add(subparts);
    }
  }

  public boolean implies(WildcardPermission other) {
    if (other == null) {
      return false;
    }
    List<Set<String>> otherParts = other.parts;
    int i = 0;
    for (Set<String> otherPart : otherParts) {
      // остальные части этого разрешения не заданы - подразумевается всё
      if (parts.size() <= i) {
        return true;
      }
      Set<String> part = parts.get(i);
      if (!part.contains(WILDCARD_TOKEN) && !part.containsAll(otherPart)) {
        return false;
      }
      i++;
    }
    // лишние части этого разрешения должны быть подстановочными
    for (; i < parts.size(); i++) {
      if (!parts.get(i).contains(WILDCARD_TOKEN)) {
        return false;
      }
    }
    return true;
  }

  public boolean implies(String permission) {
    return implies(new WildcardPermission(permission));
  }

  @Override
  public int hashCode() {
    return parts.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof WildcardPermission)) {
      return false;
    }
    return parts.equals(((WildcardPermission) obj).parts);
  }

  public String getWildcardString() {
    return wildcardString;
  }

  @Override
  public String toString() {
    return wildcardString;
  }
}
