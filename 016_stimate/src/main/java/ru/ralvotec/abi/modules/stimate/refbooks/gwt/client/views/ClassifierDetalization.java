/*
 * A classifier detalization that always requests its details from the clsbook module's
 * GetClsParams token.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

public class ClassifierDetalization extends BaseClassifierDetalization {

  public ClassifierDetalization(String[] details, String sectionId, String masterObjType) {
    super("clsbook", "GetClsParams", details, sectionId, masterObjType);
  }
  
}
