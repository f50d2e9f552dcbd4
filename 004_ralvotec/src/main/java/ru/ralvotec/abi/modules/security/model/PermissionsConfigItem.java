/*
 * One node of the permissions configuration. The id, description and operations are fixed at
 * construction, and the parent link is set afterwards, so a flat list of items can be joined into
 * a tree by id. A null parent marks a root.
 */
package ru.ralvotec.abi.modules.security.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectPermission;

/**
 * Защищаемый объект в дереве разрешений: идентификатор, описание, родитель (null для корня) и
 * операции, которые можно разрешить или запретить.
 */
public class PermissionsConfigItem {

  private final String id;

  private final String description;

  private String parentId;

  private final List<SecuredObjectPermission> operations;

  public PermissionsConfigItem(String id, String description, SecuredObjectPermission... operations) {
    this.id = id;
    this.description = description;
    // Copies the varargs into an ArrayList, so the list returned by getOperations can still grow,
    // which a bare Arrays.asList result cannot. Calling with no operations gives an empty list.
    this.operations = new ArrayList<>(Arrays.asList(operations));
  }

  public String getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public String getParentId() {
    return parentId;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  public List<SecuredObjectPermission> getOperations() {
    return operations;
  }
}
