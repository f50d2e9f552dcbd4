/*
 * JPA entity for a role, stored in security_roles and linked by id to the PrincipalEntity row
 * under the discriminator "role". Like groups, roles nest through an integer parentId column. Each
 * role also has a type, stored by enum name, and an auto-assign flag. Both have defaults, so a new
 * role is Standard and not auto-assignable.
 */
package ru.ralvotec.abi.modules.security.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Роль; роли с признаком {@code autoAssignable} действуют для всех пользователей.
 */
@Entity
@Table(name = "security_roles")
@DiscriminatorValue("role")
@PrimaryKeyJoinColumn(name = "id")
public class RoleEntity extends PrincipalEntity {

  private static final long serialVersionUID = 1L;

  private String name;

  private String description;

  @Column(name = "parent_id")
  private Integer parentId;

  /**
   * Stored as the constant's name, not its position, so reordering RoleType constants keeps
   * existing rows readable, while renaming a constant does not.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "role_type")
  private RoleType roleType = RoleType.Standard;

  /**
   * A boxed Boolean, so a NULL column value comes back as null from isAutoAssignable. Callers must
   * handle that case before unboxing.
   */
  @Column(name = "auto_assignable")
  private Boolean autoAssignable = false;

  public RoleEntity() {
  }

  public RoleEntity(String name, String description, Integer parentId) {
    this.name = name;
    this.description = description;
    this.parentId = parentId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Integer getParentId() {
    return parentId;
  }

  public void setParentId(Integer parentId) {
    this.parentId = parentId;
  }

  public RoleType getRoleType() {
    return roleType;
  }

  public void setRoleType(RoleType roleType) {
    this.roleType = roleType;
  }

  /**
   * Jackson detects is-getters by default only when they return primitive boolean. The explicit
   * property name makes this Boolean getter and its setter map to autoAssignable.
   */
  @JsonProperty("autoAssignable")
  public Boolean isAutoAssignable() {
    return autoAssignable;
  }

  @JsonProperty("autoAssignable")
  public void setAutoAssignable(Boolean autoAssignable) {
    this.autoAssignable = autoAssignable;
  }

  @Override
  public String toString() {
    return "RoleEntity [id=" + id + ", name=" + name + ", roleType=" + roleType + "]";
  }
}
