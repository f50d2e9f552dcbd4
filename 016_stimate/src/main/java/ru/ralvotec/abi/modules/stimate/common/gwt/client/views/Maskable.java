/*
 * Contract for views that show a message mask and remove it, normally or by force.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

public interface Maskable
{
  public void applyMask(String Message);

  public void removeMask();

  public void forceRemoveMask();
}
