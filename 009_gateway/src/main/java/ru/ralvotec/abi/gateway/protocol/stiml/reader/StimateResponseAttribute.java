/*
 * Reads a named attribute of a response node, resolving the parent's node again through getNode on
 * each call.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.reader;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;

public class StimateResponseAttribute
{
  private StimateBinaryResponseObject parent;
  private String name;
  
  StimateResponseAttribute(StimateBinaryResponseObject parent, String name)
  {
    super();
    this.parent = parent;
    this.name = name;
  }
  
  public String string()
  {
    Node node = parent.getNode();
    // Gives null both when the node is absent and when it lacks the attribute; otherwise only the
    // first value.
    return node != null && node.hasAttribute(name) ? node.getAttributeFirstValue(name) : null; 
  } 

  public Long value()
  {
    Node node = parent.getNode();
    // Same null rules as string, but yields the first raw value.
    return node != null && node.hasAttribute(name) ? node.getAttributeFirstRawValue(name) : null; 
  }

  public boolean exists()
  {
    Node node = parent.getNode();
    return node != null ? node.hasAttribute(name) : false; 
  }
}
