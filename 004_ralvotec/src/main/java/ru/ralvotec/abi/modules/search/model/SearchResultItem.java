/*
 * Serializable bean for one search hit. It only carries values set elsewhere and does no
 * highlighting or lookup itself.
 */
package ru.ralvotec.abi.modules.search.model;

import java.io.Serializable;

/**
 * Найденный документ: тип поставщика, внешний идентификатор, данные поставщика и заголовок с фрагментом
 * содержимого, в которых совпадения выделены.
 */
public class SearchResultItem implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Kept alongside externalId; both are plain strings, and this bean enforces no link between
   * them.
   */
  private String id;

  private String externalId;

  private String type;

  /**
   * Provider-specific string passed through unchanged.
   */
  private String data;

  private String title;

  /**
   * Holds a fragment with matches marked, not the full document text, so it is not suitable for
   * re-indexing.
   */
  private String content;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
