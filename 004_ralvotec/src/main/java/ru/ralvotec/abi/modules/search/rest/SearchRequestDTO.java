package ru.ralvotec.abi.modules.search.rest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Запрос поиска: строка запроса, страница (смещение и размер), типы документов и данные для фильтров
 * поставщиков.
 */
public class SearchRequestDTO implements Serializable {

  private static final long serialVersionUID = 1L;

  private String query;

  private int startIndex;

  /**
   * Размер страницы по умолчанию - для подсказок строки поиска, которая задает только запрос.
   */
  private int limit = 10;

  /**
   * Типы документов; пустой список - документы любых типов (строка и страница поиска типы не задают).
   */
  private List<String> types = new ArrayList<>();

  private Map<String, String> data;

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public void setStartIndex(int startIndex) {
    this.startIndex = startIndex;
  }

  public int getLimit() {
    return limit;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  public List<String> getTypes() {
    return types;
  }

  public void setTypes(List<String> types) {
    this.types = types;
  }

  public Map<String, String> getData() {
    return data;
  }

  public void setData(Map<String, String> data) {
    this.data = data;
  }
}
