/*
 * JPA entity for the secured_operations table, naming one operation on one resource class, with
 * audit fields inherited from BaseAuditableEntity. Equality and hashing combine operation,
 * resourceClass and id, and getCode renders the pair as one string.
 */
package ru.ralvotec.abi.modules.security.model;

import com.google.common.base.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.ralvotec.abi.data.model.BaseAuditableEntity;

@Entity
@Table(name = "secured_operations")
public class SecuredOperationEntity extends BaseAuditableEntity {

   private static final long serialVersionUID = 1L;

   @Column(name = "resource_class")
   private String resourceClass;

   private String operation;

   /**
    * No-argument constructor that JPA needs to load rows.
    */
   public SecuredOperationEntity() {
   }

   public SecuredOperationEntity(final String resourceClass, final String operation) {
      this.resourceClass = resourceClass;
      this.operation = operation;
   }

   public String getResourceClass() {
      return this.resourceClass;
   }

   public void setResourceClass(final String resourceClass) {
      this.resourceClass = resourceClass;
   }

   public String getOperation() {
      return this.operation;
   }

   public void setOperation(final String operation) {
      this.operation = operation;
   }

   @Override
   public int hashCode() {
      // Uses the same three values as equals, so equal objects hash alike; Guava's
      // Objects.hashCode accepts null values.
      return Objects.hashCode(getOperation(), getResourceClass(), getId());
   }

   @Override
   public boolean equals(final Object obj) {
      if (this == obj)
         return true;
      if (!(obj instanceof SecuredOperationEntity))
         return false;
      final SecuredOperationEntity other = (SecuredOperationEntity) obj;
      return Objects.equal(this.getOperation(), other.getOperation())
            && Objects.equal(this.getResourceClass(), other.getResourceClass())
            && Objects.equal(this.getId(), other.getId());
   }

   @Override
   public String toString() {
      return "SecuredOperationEntity [id=" + this.id + ", resourceClass=" + this.resourceClass + ", operation="
            + this.operation + "]";
   }

   public String getCode() {
      // For resourceClass Invoice and operation read this gives Invoice:read; a null part shows up
      // as the text null.
      return this.resourceClass + ":" + this.operation;
   }

}
