/*
 * Shows two StimateField drop-downs stacked in a vertical container, each given a label and a
 * 360-pixel-wide slot. The first gets data type 5, edit style 32, an empty EditorConfig and an
 * in-memory proxy that always returns the same twelve values. The second gets data type 5, edit
 * style 1, a config naming module "persons" and object type "2040", and a RefBookValuesRpcProxy
 * built for that same pair.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox.functests;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.FieldLabel;

import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditorConfig;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookValuesRpcProxy;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestDropDownList extends Composite {

    public TestDropDownList() {
        VerticalLayoutContainer container = new VerticalLayoutContainer();

        initWidget(container);

        StimateFieldMetadata sfm = new StimateFieldMetadata();
        sfm.setDataType(5);

        EditorMetadata em = new EditorMetadata();
        EditorConfig rbec = new EditorConfig();
        // Only the second field uses module and objtype; the first field's EditorConfig is left
        // with no module or object type.
        String module = "persons";
        String objtype = "2040";

        em.setEditorConfig(rbec);
        em.setEditStyle(32);

        sfm.setEditor(em);

        StimateField field = new StimateField(sfm);
        RecordValuesRpcProxy proxy = new RecordValuesRpcProxy() {
            @Override
            protected void doLoad(RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback) {
                // pageInfo and query are ignored, so every load, whatever the typed text, yields
                // these twelve values.
                RecordValue[] res = new RecordValue[12];

                for (int i = 0; i < 12; ++i) {
                    // The first argument is 1 << i in decimal and the second is "10000" with i
                    // appended: i=0 gives "1"/"100000", i=3 gives "8"/"100003", i=11 gives
                    // "2048"/"1000011".
                    res[i] = new RecordValue(String.valueOf(1 << i), "10000" + String.valueOf(i));
                }

                // The callback is answered synchronously, inside doLoad itself.
                callback.onSuccess(res);
            }
        };
        field.setValuesRpcProxy(proxy);
        // GWT ensureDebugId gives the element a "gwt-debug-" prefixed id when debug ids are
        // enabled, so UI tests can find the field.
        field.ensureDebugId("multi");
        // In VerticalLayoutData a width above 1 is in pixels, and -1 for height keeps the label's
        // own height.
        container.add(new FieldLabel(field, "multi select"), new VerticalLayoutContainer.VerticalLayoutData(360, -1));

        StimateFieldMetadata sfm2 = new StimateFieldMetadata();
        sfm2.setDataType(5);

        EditorMetadata em2 = new EditorMetadata();
        EditorConfig rbec2 = new EditorConfig();

        rbec2.setModule(module);
        rbec2.setObjType(objtype);
        em2.setEditorConfig(rbec2);
        em2.setEditStyle(1);

        sfm2.setEditor(em2);

        StimateField field2 = new StimateField(sfm2);
        // Unlike the first field, this one's values are loaded through the real reference-book
        // proxy for the same module and object type.
        RecordValuesRpcProxy proxy2 = new RefBookValuesRpcProxy(module, objtype);

        field2.setValuesRpcProxy(proxy2);
        field2.ensureDebugId("single");
        container.add(new FieldLabel(field2, "single select"), new VerticalLayoutContainer.VerticalLayoutData(360, -1));
    }
}
