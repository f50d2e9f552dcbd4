/*
 * Contract for connection model objects that carry a readable and writable integer id.
 */
package ru.ralvotec.abi.gateway.connection.model;

public interface ConnectionModelIdentified {

  int getId();

  void setId(int id);
}
