package ru.ralvotec.abi.common.shared;

import com.sencha.gxt.data.shared.loader.PagingLoadResult;

import java.util.List;

/**
 * Страница данных для таблицы с постраничной загрузкой: данные страницы, смещение первой записи и общее
 * число записей. Наследники задают конкретный тип данных для сериализации.
 */
public class GridPagingResponse<T> implements PagingLoadResult<T> {

  private static final long serialVersionUID = 1L;

  private List<T> data;

  private int offset;

  private int totalLength;

  @Override
  public List<T> getData() {
    return data;
  }

  public void setData(List<T> data) {
    this.data = data;
  }

  @Override
  public int getOffset() {
    return offset;
  }

  @Override
  public void setOffset(int offset) {
    this.offset = offset;
  }

  @Override
  public int getTotalLength() {
    return totalLength;
  }

  @Override
  public void setTotalLength(int totalLength) {
    this.totalLength = totalLength;
  }
}
