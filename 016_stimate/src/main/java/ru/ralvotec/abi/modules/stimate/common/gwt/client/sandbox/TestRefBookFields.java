/*
 * Stacks labelled field editors in a vertical column so they can be tried side by side. The column
 * holds StimateFields set up from hand-built metadata with different edit styles, a MoneyField, a
 * BigDecimalField and a MultiSelectComboBox of string values. Every row uses
 * VerticalLayoutData(360, -1), which gives a width of 360 pixels and leaves the height to the
 * widget.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.BigDecimalField;
import com.sencha.gxt.widget.core.client.form.FieldLabel;

import java.util.Arrays;

import ru.ralvotec.abi.common.gwt.client.widgets.MoneyField;
import ru.ralvotec.abi.common.gwt.client.widgets.MultiSelectComboBox;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditorConfig;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestRefBookFields extends Composite {

    public TestRefBookFields() {
        VerticalLayoutContainer container = new VerticalLayoutContainer();
        initWidget(container);

        // BaseTable
        StimateFieldMetadata sfm = new StimateFieldMetadata();
        // The first field's EditorConfig is left empty, and its values come from the local stub
        // proxy below. The module string only serves as the row label.
        sfm.setDataType(5);
        EditorMetadata em = new EditorMetadata();
        EditorConfig rbec = new EditorConfig();
        String module = "persons";
        String objtype = "2040";
        em.setEditorConfig(rbec);
        em.setEditStyle(32);
        sfm.setEditor(em);
        StimateField field = new StimateField(sfm);
        // The stub proxy ignores paging and the query and answers at once with 12 values. Keys are
        // powers of two, 1 << i, and texts are "10000" plus i. So i = 0 gives ("1", "100000") and
        // i = 11 gives ("2048", "1000011").
        field.setValuesRpcProxy(new RecordValuesRpcProxy() {
            @Override
            protected void doLoad(RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback) {
                RecordValue[] res = new RecordValue[12];
                for (int i = 0; i<res.length; i++ )
                    res[i] = new RecordValue( String.valueOf(1<<i), "10000"+String.valueOf(i));
                callback.onSuccess(res);
            }
        });

        container.add(new FieldLabel(field, module), new VerticalLayoutContainer.VerticalLayoutData(360, -1));

        // Code
        sfm = new StimateFieldMetadata();
        sfm.setDataType(5);
        em = new EditorMetadata();
        rbec = new EditorConfig();
        rbec.setModule("address");
        rbec.setObjType("2060");
        em.setEditorConfig(rbec);
        em.setEditStyle(8);
        sfm.setEditor(em);
        container.add(new FieldLabel(new StimateField(sfm), "address~2060"), new VerticalLayoutContainer.VerticalLayoutData(360, -1));

        // HandbookComboBox
        container.add(new FieldLabel(createStimateField("persons", "2040"), "persons~2040"), new VerticalLayoutContainer.VerticalLayoutData(360, -1));

        // HandbookField (Account)
        container.add(new FieldLabel(createStimateField("accounts", "2172"), "accounts~2172"), new VerticalLayoutContainer.VerticalLayoutData(360, -1));

        // MoneyField
        container.add(new FieldLabel(new MoneyField(), "money_format"), new VerticalLayoutContainer.VerticalLayoutData(360, -1));
        container.add(new FieldLabel(new BigDecimalField(), "money"), new VerticalLayoutContainer.VerticalLayoutData(360, -1));

        // MultiSelectCombo
        ListStore<String> listStore = new ListStore<String>(new ModelKeyProvider<String>() {
            @Override
            public String getKey(String item) {
                return item;
            }
        });
        for (int i= 1000000; i<1000040; i++){
            listStore.add(String.valueOf(i));
        }
        MultiSelectComboBox<String> mscbbx = new MultiSelectComboBox<String>(listStore, new LabelProvider<String>() {
            @Override
            public String getLabel(String item) {
                // Maps a null item to an empty label rather than passing null on to the combo.
                return item != null ? item : "";
            }
        });
        // Preselects the first and sixth entries, "1000000" and "1000005".
        mscbbx.setValue(Arrays.asList(listStore.get(0), listStore.get(5)));
        container.add(new FieldLabel(mscbbx, "mscbbx"), new VerticalLayoutContainer.VerticalLayoutData(360, -1));

    }

    /**
     * Builds a new metadata object on each call, so the fields never share editor settings. Data
     * type 5 and edit style 17 are fixed. Only the module and object type vary, and they are
     * passed through the two-argument EditorConfig constructor.
     */
    private StimateField createStimateField( String module, String objType){
        StimateFieldMetadata  sfm = new StimateFieldMetadata();
        sfm.setDataType(5);
        EditorMetadata em = new EditorMetadata();
        em.setEditorConfig(new EditorConfig( module, objType));
        em.setEditStyle(17);
        sfm.setEditor(em);
        return new StimateField(sfm);

    }
}
