/*
 * Persists one permission grant or denial in principal_permissions: a principal id linked to a
 * secured operation, optionally narrowed to a single resource id. The code string
 * "resourceClass:operation[:resourceId]" and the principal id together form the identity used by
 * equals and hashCode. The database id and the denied flag play no part in equality.
 * PrincipalEntity relies on this to keep one entry per code in its set.
 */
package ru.ralvotec.abi.modules.security.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import ru.ralvotec.abi.data.model.BaseModel;
import ru.ralvotec.abi.modules.security.authz.permission.WildcardPermission;

@Entity
@Table(name = "principal_permissions")
public class PermissionAssociationEntity extends BaseModel {

  private static final long serialVersionUID = 1L;

  @Column(name="principal_id")
  private Integer principalId;

  @Column(name="resource_id")
  private String resourceId;

  @ManyToOne
  @JoinColumn(name = "operation_id", updatable = false)
  private SecuredOperationEntity operation;

  private Boolean denied;
  
  public PermissionAssociationEntity() {}
  
  public PermissionAssociationEntity(PrincipalEntity principal, SecuredOperationEntity operation) {
    this(principal, operation, false, null);
  }

  public PermissionAssociationEntity(PrincipalEntity principal, SecuredOperationEntity operation, Boolean denied) {
    this(principal, operation, denied, null);
  }

  /**
   * Reads the principal's id, so principal must not be null. The shorter constructors set the
   * resource id to null, and the two-argument form also sets denied to false.
   */
  public PermissionAssociationEntity(PrincipalEntity principal, SecuredOperationEntity operation, Boolean denied, String resourceId) {
    this.operation = operation;
    this.denied = denied;
    this.principalId = principal.getId();
    this.resourceId = resourceId;
  }

  public SecuredOperationEntity getOperation() {
    return operation;
  }

  public void setOperation(SecuredOperationEntity operation) {
    this.operation = operation;
  }

  public Boolean isDenied() {
    return denied;
  }

  public void setDenied(Boolean denied) {
    this.denied = denied;
  }
  
  /**
   * Returns null when there is no operation. For example, resource class "report", operation
   * "view" and resource id "5" give "report:view:5", or "report:view" when there is no resource
   * id.
   */
  public String getCode() {
    if (getOperation() == null)
      return null;
    
    String result = getOperation().getResourceClass() + ":" + getOperation().getOperation();
    if (resourceId != null)
      result += ":" + resourceId;
    return result;
  }

  public String getResourceId() {
    return resourceId;
  }

  public void setResourceId(String resourceId) {
    this.resourceId = resourceId;
  }

  /**
   * Built from getCode(), so an association without an operation passes null to the wildcard
   * permission.
   */
  public WildcardPermission asWildcardPermission() {
    return new WildcardPermission(getCode());
  }

  public Integer getPrincipalId() {
    return this.principalId;
  }
  
  public void setPrincipalId(Integer id) {
    this.principalId = id;
  }
  
  /**
   * Hashes the principal id and the code, matching equals. The code depends on the operation and
   * the resource id, so changing either while the entry is in a hash set leaves the entry under
   * its old hash.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 48;
    result = prime * result + ((principalId == null) ? 0 : principalId.hashCode());
    String code = getCode();
    result = prime * result + ((code == null) ? 0 : code.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof PermissionAssociationEntity))
      return false;
    PermissionAssociationEntity other = (PermissionAssociationEntity) obj;
    
    if (principalId == null) {
      if (other.principalId != null)
        return false;
    } else if (!principalId.equals(other.principalId))
      return false;
    
    // по состоянию
    String code = getCode();
    String otherCode = other.getCode();
    if (code == null) {
      if (otherCode != null)
        return false;
    } else if (!code.equals(otherCode))
        return false;
    
    return true;
  }

  @Override
  public String toString() {
    return "PermissionAssociationEntity [id=" + id + ", principalId=" + principalId + ", resourceId=" + resourceId
        + ", operation=" + operation + ", denied=" + denied + "]";
  }
}
