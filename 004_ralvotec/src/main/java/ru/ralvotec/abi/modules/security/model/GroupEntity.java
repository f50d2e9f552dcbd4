/*
 * JPA entity for a group, stored in security_groups and linked by id to the PrincipalEntity row
 * under the discriminator "group". Groups nest through a raw integer parentId, not through a
 * mapped relation. Roles are attached through the group_roles join table, with group_id and
 * role_id columns.
 */
package ru.ralvotec.abi.modules.security.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Группа пользователей; права группы и её ролей получают все её участники.
 */
@Entity
@Table(name = "security_groups")
@DiscriminatorValue("group")
@PrimaryKeyJoinColumn(name = "id")
public class GroupEntity extends PrincipalEntity {

  private static final long serialVersionUID = 1L;

  private String name;

  private String description;

  /**
   * A plain column, not a relation: loading a group never loads its parent. Nothing here checks
   * that the id exists or that the chain of parents ends.
   */
  @Column(name = "parent_id")
  private Integer parentId;

  /**
   * This side owns the group_roles link. A new group starts with an empty list, and setRoles
   * replaces the mapped collection with the caller's list.
   */
  @ManyToMany
  @JoinTable(name = "group_roles", joinColumns = @JoinColumn(name = "group_id"), inverseJoinColumns = @JoinColumn(name = "role_id"))
  private List<RoleEntity> roles = new ArrayList<>();

  public GroupEntity() {
  }

  public GroupEntity(String name, String description, Integer parentId) {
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

  public List<RoleEntity> getRoles() {
    return roles;
  }

  public void setRoles(List<RoleEntity> roles) {
    this.roles = roles;
  }

  /**
   * Prints only the inherited id and the name, so toString never touches the roles collection.
   */
  @Override
  public String toString() {
    return "GroupEntity [id=" + id + ", name=" + name + "]";
  }
}
