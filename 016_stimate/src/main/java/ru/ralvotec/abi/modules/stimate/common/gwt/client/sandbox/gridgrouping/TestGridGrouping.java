/*
 * Shows a RecordSetGrid whose columns and rows come from two bundled text resources.
 * loadGridMetadata turns metadata.json into column metadata once in the constructor. The anonymous
 * RecordSetRpc answers each get by parsing data.csv into records and calling back synchronously.
 * The grid is then built from that metadata and stub and fills the container.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox.gridgrouping;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.TextResource;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestGridGrouping extends Composite {
    private final VerticalLayoutContainer container;
    private final RecordSetGrid grid;

    public TestGridGrouping() {
        this.container = new VerticalLayoutContainer();
        initWidget(container);

        GridMetadata metadata = loadGridMetadata();

        RecordSetRpc rpcStub = new RecordSetRpc() {
            @Override
            public void get(RecordSetPageInfo pageInfo, RecordSetConfig config, AsyncCallback<RecordSet> callback) {
                RecordSet result = new RecordSet();
                List<Record> records = new ArrayList<>();
                // The whole CSV is re-read and re-parsed on each get; pageInfo and config are
                // ignored, so every row is returned in one answer.
                String dataCsv = RESOURCES.data().getText();
                if (!Strings.isNullOrEmpty(dataCsv)) {
                    // Splitting on \r?\n accepts both CRLF and LF line endings; text made only of
                    // line breaks yields no lines and so an empty record array.
                    String[] lines = dataCsv.split("\\r?\\n");
                    if (lines.length == 0) {
                        lines = dataCsv.split("\\n");
                    }
                    if (lines.length != 0) {
                        // The first line is a header, and its names are used only to spot the "ID"
                        // column. With header "ID,Status" and row "7,Open", the first value gets
                        // text "7" and id "7", and the second gets text "Open" and no id.
                        String[] attributes = lines[0].split(",");
                        for (int i = 1; i < lines.length; i++) {
                            String line = lines[i];
                            // No quoting is handled, so a comma inside a value splits it, and
                            // String.split drops trailing empty fields, so such a row has fewer
                            // values.
                            String[] values = line.split(",");
                            Record record = new Record();
                            List<RecordValue> recordValues = new ArrayList<>();
                            for (int j = 0; j < values.length; j++) {
                                String valueStr = values[j];
                                // A row needs no more values than the header has names, or
                                // attributes[j] is out of range and get throws.
                                String fieldName = attributes[j];
                                RecordValue recordValue = new RecordValue();
                                recordValue.setText(valueStr);
                                if ("ID".equals(fieldName)) {
                                    recordValue.setId(valueStr);
                                }
                                recordValues.add(recordValue);
                            }
                            record.setData(recordValues.toArray(new RecordValue[0]));
                            records.add(record);
                        }
                    }
                }
                result.setRecords(records.toArray(new Record[0]));
                // These attribute names are fixed here and are not taken from the CSV header.
                result.setAttributes(new String[]{
                        "ID",
                        "Status",
                        "enabled",
                        "SNumber",
                        "UsedDate",
                        "Attr01",
                        "Attr02",
                        "Attr03",
                        "Attr04",
                        "Committee",
                        "Conclusion",
                        "Attr05"
                });
                callback.onSuccess(result);
            }

            @Override
            public void delete(String[] ids, AsyncCallback<RecordSet> callback) {

            }

            @Override
            public void update(RecordSet recordSet, String id, AsyncCallback<RecordSet> callback) {

            }

            @Override
            public void getByIds(String[] ids, AsyncCallback<RecordSet> callback) {

            }

            @Override
            public void handleToolButton(String documentId, String[] multiDocumentsId, String buttonId,
                                         AsyncCallback<StimateAsyncResponse<Void>> callback) {

            }
        };

        // The grid gets the metadata parsed above and the stub, so its data requests go to the get
        // method above.
        grid = new RecordSetGrid(metadata, rpcStub);
        // VerticalLayoutData values of 1 are fractions, so the grid takes the full width and all
        // remaining height.
        container.add(grid, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
    }

    /**
     * Each entry in "columns" must have string fieldName and header; "hidden" is optional and must
     * be a boolean. Invalid JSON makes parseStrict throw, a missing key gives null and fails at
     * stringValue, and a value of another JSON type fails the cast.
     */
    private GridMetadata loadGridMetadata() {
        GridMetadata metadata = new GridMetadata();

        List<ColumnMetadata> columns = new ArrayList<>();
        TextResource metadataJson = RESOURCES.metadata();
        JSONObject json = (JSONObject) JSONParser.parseStrict(metadataJson.getText());
        JSONArray columnsJson = (JSONArray) json.get("columns");
        for (int i = 0; i < columnsJson.size(); i++) {
            JSONObject columnJson = (JSONObject) columnsJson.get(i);
            ColumnMetadata column = new ColumnMetadata();
            column.setFieldName(((JSONString) columnJson.get("fieldName")).stringValue());
            column.setHeader(((JSONString) columnJson.get("header")).stringValue());
            if (columnJson.containsKey("hidden")) {
                column.setHidden(((JSONBoolean) columnJson.get("hidden")).booleanValue());
            }
            columns.add(column);
        }
        metadata.setColumns(columns.toArray(new ColumnMetadata[0]));

        return metadata;
    }

    private static final Resources RESOURCES = GWT.create(Resources.class);

    public interface Resources extends ClientBundle {
        @Source("metadata.json")
        TextResource metadata();

        @Source("data.csv")
        TextResource data();
    }
}
