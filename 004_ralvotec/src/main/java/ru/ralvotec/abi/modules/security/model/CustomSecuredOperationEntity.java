/*
 * JPA entity mapped to the table custom_secured_operations, holding a name and a description. The
 * id and the other shared columns come from BaseModel. Both fields use default mapping, so their
 * columns are named name and description.
 */
package ru.ralvotec.abi.modules.security.model;

import javax.persistence.Entity;
import javax.persistence.Table;

import ru.ralvotec.abi.data.model.BaseModel;

@Entity
@Table(name = "custom_secured_operations")
public class CustomSecuredOperationEntity extends BaseModel {

  private static final long serialVersionUID = 1L;

  private String name;

  private String description;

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
}
