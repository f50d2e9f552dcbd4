package ru.ralvotec.abi.modules.security.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Краткое описание группы из списка групп; {@code type} - тип поставщика групп (например {@code db}).
 */
public class GroupSummary implements Serializable {

  private static final long serialVersionUID = 1L;

  private String id;

  private String name;

  private String type;

  public GroupSummary() {
  }

  public GroupSummary(String id, String name, String type) {
    this.id = id;
    this.name = name;
    this.type = type;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * The same group (id and provider type) in another object is equal: the group list removes the
   * copy a group's editor hands it after a delete by it.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GroupSummary)) {
      return false;
    }
    GroupSummary other = (GroupSummary) o;
    return Objects.equals(id, other.id) && Objects.equals(type, other.type);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, type);
  }

  @Override
  public String toString() {
    return "GroupSummary [id=" + id + ", name=" + name + ", type=" + type + "]";
  }
}
