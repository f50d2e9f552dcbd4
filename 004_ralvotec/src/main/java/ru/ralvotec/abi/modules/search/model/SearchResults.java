/*
 * Serializable page of search hits, with the total hit count and the page offset.
 */
package ru.ralvotec.abi.modules.search.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Страница результатов поиска: найденные документы, общее число найденных и смещение страницы.
 */
public class SearchResults implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Starts as an empty list, so a new result has no items rather than null; setItems can still
   * replace it with null.
   */
  private List<SearchResultItem> items = new ArrayList<>();

  private int total;

  private int offset;

  public List<SearchResultItem> getItems() {
    return items;
  }

  public void setItems(List<SearchResultItem> items) {
    this.items = items;
  }

  public int getTotal() {
    return total;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }
}
