/*
 * JPA root of the principals hierarchy, stored with joined-table inheritance and a "type"
 * discriminator, that owns a principal's permission associations. The set is cascaded and
 * orphan-removed through principal_id, so adding or removing entries here is how grants are saved
 * or deleted. Lookups use either PermissionAssociationEntity equality or its code string, and both
 * ignore the denied flag.
 */
package ru.ralvotec.abi.modules.security.model;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import ru.ralvotec.abi.data.model.BaseAuditableEntity;
import ru.ralvotec.common.shared.util.Lists;

@Entity
@Table(name = "principals")
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "type")
public class PrincipalEntity extends BaseAuditableEntity {

  private static final long serialVersionUID = 1L;

  @OneToMany(cascade = { CascadeType.ALL }, orphanRemoval = true)
  @JoinColumn(name = "principal_id", updatable = false)
  private Set<PermissionAssociationEntity> permissions = new HashSet<PermissionAssociationEntity>();

  public PrincipalEntity() {
  }

  public PrincipalEntity(Integer id, Set<PermissionAssociationEntity> permissions) {
    this.id = id;
    this.permissions = permissions;
  }

  public Set<PermissionAssociationEntity> getPermissions() {
    return this.permissions;
  }

  public void setPermissions(Set<PermissionAssociationEntity> permissions) {
    this.permissions = permissions;
  }

  public PermissionAssociationEntity addPermission(SecuredOperationEntity op, boolean denied) {
    return addPermission(op, denied, null);
  }
  
  /**
   * A new entry with the same principal and code equals an existing one, so add returns false.
   * Removing the old entry and adding again replaces it, so the new object and its denied flag
   * win. The returned entry is the one now in the set.
   */
  public PermissionAssociationEntity addPermission(SecuredOperationEntity op, boolean denied, String resourceId) {
    PermissionAssociationEntity p = new PermissionAssociationEntity(this, op, denied, resourceId);
    if (!permissions.add(p)) { // обновить вхождение
      permissions.remove(p);
      permissions.add(p);
    }
    return p;
  }

  /**
   * Removes every entry whose code matches, not only the first one.
   */
  public boolean removePermission(final String code) {
    return Iterables.removeIf(permissions, p -> p.getCode().equals(code));
  }

  public boolean removePermission(String resourceClass, String operation, String resourceId) {
    PermissionAssociationEntity p = findPermission(resourceClass, operation, resourceId);
    if (p != null) {
      getPermissions().remove(p);
      return true;
    }
    return false;
  }

  public boolean hasPermission(final String code) {
    return FluentIterable.from(permissions).anyMatch(p -> p.getCode().equals(code));
  }

  /**
   * Updates the first entry whose code matches; an entry with this code is expected to exist.
   */
  public void setDenied(final String code, boolean denied) {
    PermissionAssociationEntity permission = FluentIterable.from(permissions).filter(p -> p.getCode().equals(code)).first().orNull();
    permission.setDenied(denied);
  }
  
  public PermissionAssociationEntity findPermission(String resourceClass, String operation) {
    return findPermission(resourceClass, operation, null);
  }
  
  /**
   * Builds a temporary sample with this principal's id and the requested code, then returns the
   * first stored entry equal to it. The sample's denied flag does not matter because equality
   * ignores it.
   */
  public PermissionAssociationEntity findPermission(String resourceClass, String operation, String resourceId) {
    PermissionAssociationEntity sample = new PermissionAssociationEntity(this, new SecuredOperationEntity(resourceClass, operation));
    sample.setResourceId(resourceId);
    return Lists.findFirst(getPermissions(), Predicates.equalTo(sample));
  }

  @Override
  public String toString() {
    return "PrincipalEntity [id=" + id + "]";
  }
}
