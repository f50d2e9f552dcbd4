/*
 * Base JPA entity for a user's login methods, one row per method in user_authn_details. Under
 * JOINED inheritance, each subclass adds its own table and declares its discriminator value. Each
 * row points to its UserEntity through user_id, the owning side of UserEntity.authentications. It
 * also holds an enabled flag and a free-form data string.
 */
package ru.ralvotec.abi.modules.security.model;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import ru.ralvotec.abi.data.model.BaseModel;

/**
 * Способ входа пользователя (привязка учетной записи к аутентификатору). Тип аутентификатора хранится в
 * колонке-дискриминаторе {@code type}, данные конкретного аутентификатора - в таблице наследника.
 */
@Entity
@Table(name = "user_authn_details")
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "type")
public class UserAuthnDetailsEntity extends BaseModel {

  private static final long serialVersionUID = 1L;

  /**
   * Maps the discriminator column read-only, so only JPA writes it, taking the value from the
   * entity class's discriminator. The field is filled only when a row is loaded and stays null on
   * a new object.
   */
  @Column(name = "type", insertable = false, updatable = false)
  private String type;

  private String data;

  private boolean enabled;

  /**
   * Setting the user here, not adding to UserEntity.authentications, is what writes user_id.
   */
  @ManyToOne
  @JoinColumn(name = "user_id")
  private UserEntity user;

  public UserAuthnDetailsEntity() {
  }

  /**
   * До сохранения тип берется из {@link DiscriminatorValue} класса.
   */
  public String getType() {
    // Before loading, falls back to the class annotation. For a new DbUserAuthnDetailsEntity that
    // gives "db". The base class has no DiscriminatorValue, so a new base instance yields null.
    if (type == null) {
      DiscriminatorValue discriminator = getClass().getAnnotation(DiscriminatorValue.class);
      return discriminator != null ? discriminator.value() : null;
    }
    return type;
  }

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public UserEntity getUser() {
    return user;
  }

  public void setUser(UserEntity user) {
    this.user = user;
  }

  @Override
  public String toString() {
    // Calls getType, not the field, so an unsaved subclass instance still prints its type.
    return getClass().getSimpleName() + " [id=" + id + ", type=" + getType() + ", enabled=" + enabled + "]";
  }
}
