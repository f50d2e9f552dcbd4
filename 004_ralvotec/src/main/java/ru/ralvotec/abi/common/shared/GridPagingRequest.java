/*
 * Carries limit, offset and sort info for a paged grid load and implements GXT's PagingLoadConfig,
 * so it can be used wherever a load config is expected. from copies the three values out of any
 * config. Jackson sees the sort data only as the sortInfoList property, because the interface
 * getter and setter are marked @JsonIgnore.
 */
package ru.ralvotec.abi.common.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.sencha.gxt.data.shared.SortInfo;
import com.sencha.gxt.data.shared.SortInfoBean;
import com.sencha.gxt.data.shared.loader.PagingLoadConfig;

import java.util.List;

public class GridPagingRequest implements PagingLoadConfig {


  private static final long serialVersionUID = 1L;
  private List<SortInfoBean> sortInfoList;
  private int limit;
  private int offset;

  public static GridPagingRequest from(PagingLoadConfig config) {
    GridPagingRequest gridPagingRequest = new GridPagingRequest();
    gridPagingRequest.setLimit(config.getLimit());
    gridPagingRequest.setOffset(config.getOffset());
    // Stores the same list reference, so later changes to the source config's list show up here
    // too.
    gridPagingRequest.setSortInfo(config.getSortInfo());
    return gridPagingRequest;
  }

  /**
   * Полученные данные.
   *
   * @return данные
   */
  @Override
  @JsonIgnore
  public List<? extends SortInfo> getSortInfo() {
    // Returns the stored list itself, so the same data reaches Jackson through getSortInfoList.
    return getSortInfoList();
  }

  /**
   * Данные для отправки.
   *
   * @param info данные
   */
  @SuppressWarnings("unchecked")
  @JsonIgnore
  public void setSortInfo(List<? extends SortInfo> info) {
    // The unchecked cast stores any list without checking its elements; one holding other SortInfo
    // types fails only when an element is later read as SortInfoBean.
    setSortInfoList((List<SortInfoBean>) info);
  }

  public List<SortInfoBean> getSortInfoList() {
    return sortInfoList;
  }

  public void setSortInfoList(List<SortInfoBean> sortInfoList) {
    this.sortInfoList = sortInfoList;
  }

  @Override
  public int getLimit() {
    return limit;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  @Override
  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

}
