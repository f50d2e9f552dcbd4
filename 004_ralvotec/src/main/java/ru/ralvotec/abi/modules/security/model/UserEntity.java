/*
 * JPA entity for a workspace user, stored in security_users and linked by id to the
 * PrincipalEntity row under the discriminator "user". This side owns direct roles and group
 * memberships through the user_roles and user_groups join tables. The login methods are the
 * inverse side of UserAuthnDetailsEntity.user. All three collections start empty and are returned
 * and replaced as live objects, not copies.
 */
package ru.ralvotec.abi.modules.security.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.DiscriminatorValue;

/**
 * Учетная запись пользователя рабочего места; способы входа хранятся в {@link #getAuthentications()}.
 */
@Entity
@Table(name = "security_users")
@DiscriminatorValue("user")
@PrimaryKeyJoinColumn(name = "id")
public class UserEntity extends PrincipalEntity {

  private static final long serialVersionUID = 1L;

  private String name;

  private String email;

  /**
   * A primitive, so a new entity starts disabled until setEnabled(true) is called. UserInfo, by
   * contrast, defaults enabled to true.
   */
  private boolean enabled;

  /**
   * Holds only roles assigned directly. Roles that reach the user through a group are held by
   * GroupEntity.getRoles, not here.
   */
  @ManyToMany
  @JoinTable(name = "user_roles", joinColumns = @JoinColumn(name = "user_id"), inverseJoinColumns = @JoinColumn(name = "role_id"))
  private List<RoleEntity> roles = new ArrayList<>();

  @ManyToMany
  @JoinTable(name = "user_groups", joinColumns = @JoinColumn(name = "user_id"), inverseJoinColumns = @JoinColumn(name = "group_id"))
  private List<GroupEntity> groups = new ArrayList<>();

  /**
   * mappedBy makes this the inverse side: adding an entry to this set alone does not store the
   * link. The entry's setUser has to be called as well.
   */
  @OneToMany(mappedBy = "user")
  private Set<UserAuthnDetailsEntity> authentications = new HashSet<>();

  public UserEntity() {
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

  public List<RoleEntity> getRoles() {
    return roles;
  }

  public void setRoles(List<RoleEntity> roles) {
    this.roles = roles;
  }

  public List<GroupEntity> getGroups() {
    return groups;
  }

  public void setGroups(List<GroupEntity> groups) {
    this.groups = groups;
  }

  public Set<UserAuthnDetailsEntity> getAuthentications() {
    return authentications;
  }

  public void setAuthentications(Set<UserAuthnDetailsEntity> authentications) {
    this.authentications = authentications;
  }

  @Override
  public String toString() {
    return "UserEntity [id=" + id + ", name=" + name + "]";
  }
}
