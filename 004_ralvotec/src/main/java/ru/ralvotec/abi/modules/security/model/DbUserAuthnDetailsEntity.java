/*
 * Database-login subtype of UserAuthnDetailsEntity. Under JOINED inheritance, its username and
 * password sit in db_user_authn_details, linked to the base row through the shared id column. The
 * base row's type column holds "db" for rows of this class. Both setters store their values
 * exactly as given.
 */
package ru.ralvotec.abi.modules.security.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Вход по имени и паролю, хранящимся в БД (аутентификатор {@code db}); пароль хранится закодированным.
 */
@Entity
@Table(name = "db_user_authn_details")
@DiscriminatorValue("db")
@PrimaryKeyJoinColumn(name = "id")
public class DbUserAuthnDetailsEntity extends UserAuthnDetailsEntity {

  private static final long serialVersionUID = 1L;

  private String username;

  private String password;

  public DbUserAuthnDetailsEntity() {
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
