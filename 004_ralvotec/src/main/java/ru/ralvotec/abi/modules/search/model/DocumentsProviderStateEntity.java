/*
 * JPA entity mapped to table search_providers_state. It stores the indexing state of one provider:
 * a type string, a last-indexed timestamp and a free-form data string.
 */
package ru.ralvotec.abi.modules.search.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.ralvotec.abi.data.model.BaseModel;

/**
 * Состояние индексации документов одного поставщика: тип поставщика, время последней индексации и
 * произвольные данные поставщика.
 */
@Entity
@Table(name = "search_providers_state")
public class DocumentsProviderStateEntity extends BaseModel {

  private static final long serialVersionUID = 1L;

  private String type;

  /**
   * Stored with both date and time in column last_indexed; the other fields use default column
   * names.
   */
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "last_indexed")
  private Date lastIndexed;

  /**
   * Opaque string whose content this entity never reads.
   */
  private String data;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Date getLastIndexed() {
    return lastIndexed;
  }

  public void setLastIndexed(Date lastIndexed) {
    this.lastIndexed = lastIndexed;
  }

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }
}
