/*
 * Serializable user description that can exist before any workspace account is linked. Equality
 * and hashing use the account id once it is set, and the authenticator ids before that. The ids
 * map can be read and written per type or as one composite string, which is sorted by type so
 * equal maps always give the same string. Both map setters copy their argument and turn null into
 * an empty map, while the getters return the live maps.
 */
package ru.ralvotec.abi.modules.security.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Сведения о пользователе, общие для сервера и клиента.
 * <p>
 * {@code id} - идентификатор учетной записи рабочего места (null, пока внешний пользователь не привязан);
 * {@code ids} - идентификаторы пользователя у аутентификаторов, по типу ({@code db}, {@code stimate}...);
 * {@code attributes} - атрибуты вида {@code <тип>.<имя>}.
 */
public class UserInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private Integer id;

  private String name;

  private String email;

  /**
   * Starts true, so a new UserInfo counts as enabled unless a caller sets it otherwise.
   */
  private boolean enabled = true;

  private boolean attached;

  private boolean useInteractiveAccountLinkage;

  private Map<String, String> ids = new HashMap<>();

  private Map<String, String> attributes = new HashMap<>();

  public UserInfo() {
  }

  public UserInfo(String name) {
    this.name = name;
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isAttached() {
    return attached;
  }

  public void setAttached(boolean attached) {
    this.attached = attached;
  }

  public boolean isUseInteractiveAccountLinkage() {
    return useInteractiveAccountLinkage;
  }

  public void setUseInteractiveAccountLinkage(boolean useInteractiveAccountLinkage) {
    this.useInteractiveAccountLinkage = useInteractiveAccountLinkage;
  }

  /**
   * Составной идентификатор по идентификаторам аутентификаторов, например {@code db=3;stimate=12}.
   */
  public String getCompositeId() {
    StringBuilder sb = new StringBuilder();
    // Iterates a TreeMap copy so the result does not depend on HashMap order. For example, ids
    // {stimate=12, db=3} give "db=3;stimate=12". Keys and values are written as they are.
    for (Map.Entry<String, String> e : new TreeMap<>(ids).entrySet()) {
      if (sb.length() > 0) {
        sb.append(';');
      }
      sb.append(e.getKey()).append('=').append(e.getValue());
    }
    return sb.toString();
  }

  /**
   * Идентификаторы аутентификаторов из составного идентификатора вида {@code db=3;stimate=12}.
   */
  public void setCompositeId(String compositeId) {
    // The map is replaced first, so ids set earlier are dropped even when compositeId is null.
    ids = new HashMap<>();
    if (compositeId == null) {
      return;
    }
    // Example: "db=3;stimate=12" yields db→3 and stimate→12. A part such as "x" or "=5" has no '='
    // after position 0 and is skipped. "a=b=c" splits at the first '=', giving a→"b=c". When a
    // type repeats, its last value wins.
    for (String part : compositeId.split(";")) {
      int eq = part.indexOf('=');
      if (eq > 0) {
        ids.put(part.substring(0, eq), part.substring(eq + 1));
      }
    }
  }

  public Map<String, String> getIds() {
    return ids;
  }

  public void setIds(Map<String, String> ids) {
    // Copies the argument, so later changes to the caller's map do not reach this object.
    this.ids = ids == null ? new HashMap<>() : new HashMap<>(ids);
  }

  /**
   * Returns null when the user has no id for that authenticator type.
   */
  public String getId(String type) {
    return ids.get(type);
  }

  public void setId(String type, String id) {
    ids.put(type, id);
  }

  public void removeId(String type) {
    ids.remove(type);
  }

  public boolean hasType(String type) {
    return ids.containsKey(type);
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, String> attributes) {
    this.attributes = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
  }

  public String getAttribute(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, String value) {
    attributes.put(name, value);
  }

  @Override
  public int hashCode() {
    // Matches equals: the account id's hash when it is set, otherwise the composite string's hash.
    // Because the hash follows id and ids, an instance held in a hash-based collection must not
    // have either changed.
    return id != null ? id.hashCode() : getCompositeId().hashCode();
  }

  /**
   * Пользователи равны при равных идентификаторах учетной записи, а непривязанные - при равных составных
   * идентификаторах.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof UserInfo)) {
      return false;
    }
    UserInfo other = (UserInfo) obj;
    // If either side has an account id, only the account ids decide, so a linked user never equals
    // an unlinked one that has the same authenticator ids. Two unlinked users are equal when their
    // sorted composite strings match.
    if (id != null || other.id != null) {
      return id != null && id.equals(other.id);
    }
    return getCompositeId().equals(other.getCompositeId());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [id=" + id + ", name=" + name + ", ids=" + ids + "]";
  }
}
