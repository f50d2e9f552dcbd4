/*
 * Serializable result: column descriptions plus a Data holder with a record count and the records
 * themselves. Gson reads and writes the data field under the JSON key "values".
 */
package ru.ralvotec.abi.gateway.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;

public class DataSet implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Data implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stored separately from recordSet; nothing here keeps the two in step.
     */
    private int recordCount;
    private RecordSet recordSet;

    public int getRecordCount() {
      return recordCount;
    }

    public void setRecordCount(int recordCount) {
      this.recordCount = recordCount;
    }

    public RecordSet getRecordSet() {
      return recordSet;
    }

    public void setRecordSet(RecordSet recordSet) {
      this.recordSet = recordSet;
    }
  }

  private ColumnMetadata[] columns;

  @SerializedName("values")
  private Data data;

  public ColumnMetadata[] getColumns() {
    return columns;
  }

  public void setColumns(ColumnMetadata[] columns) {
    this.columns = columns;
  }

  public Data getData() {
    return data;
  }

  public void setData(Data data) {
    this.data = data;
  }
}
