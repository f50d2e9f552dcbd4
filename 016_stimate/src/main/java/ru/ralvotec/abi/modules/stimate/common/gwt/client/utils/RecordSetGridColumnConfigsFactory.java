/*
 * Overrides createColumnConfig so that each column of a record grid is a StimateColumnConfig,
 * built from the column metadata and the rendering cell that createRenderingCell returns for that
 * column.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.sencha.gxt.widget.core.client.grid.ColumnConfig;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.StimateColumnConfig;

public class RecordSetGridColumnConfigsFactory extends DefaultColumnConfigsFactory {

  @Override
  protected ColumnConfig<Record, RecordValue> createColumnConfig(ColumnMetadata columnMetadata) {

    return new StimateColumnConfig(columnMetadata, createRenderingCell(columnMetadata));
  }

}
