/*
 * Shows a list of permissions, each drawn by PermissionEditorCell, and acts as a GWT Editor for
 * PermissionsEditorModel through its own driver. setValue loads the model's permissions into a
 * ListStore keyed by qualified code. Record changes in that store, such as a state edited in a
 * cell, are committed at once by the handler installed in setDelegate. That handler then re-fires
 * the change as a ValueChangeEvent carrying the changed permission. Callers reach the driver
 * through driver(), which prepares it on first use.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.core.client.GWT;
import com.google.gwt.editor.client.EditorDelegate;
import com.google.gwt.editor.client.SimpleBeanEditorDriver;
import com.google.gwt.editor.client.ValueAwareEditor;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.client.editor.ListStoreEditor;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.ListView;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;

public class PermissionsEditor extends Composite implements ValueAwareEditor<PermissionsEditorModel>, HasValueChangeHandlers<SecuredObjectPermission> {

    public interface Driver extends SimpleBeanEditorDriver<PermissionsEditorModel, PermissionsEditor> {
    }

    /**
     * Used by the no-argument constructor; NavigationPermissionsView passes only Unchecked and
     * Checked instead.
     */
    private static final List<StateBoxState> DEFAULT_STATES = Arrays.asList(StateBoxState.Unchecked, StateBoxState.Checked, StateBoxState.Unknown, StateBoxState.Reject);
    ListStoreEditor<SecuredObjectPermission> all;
    private Driver driver;
    /**
     * Rows are keyed by qualified code, so the store identifies a permission by that code.
     */
    private ModelKeyProvider<SecuredObjectPermission> keyProvider = permission -> permission.getQualifiedCode();
    private final ListStore<SecuredObjectPermission> store = new ListStore<>(keyProvider);

    private ListView<SecuredObjectPermission, SecuredObjectPermission> widget;

    private HandlerRegistration storeRecordChangeHandler;


    public PermissionsEditor() {
        this(DEFAULT_STATES);
    }


    public PermissionsEditor(List<StateBoxState> states) {
        PermissionEditorCell cell = new PermissionEditorCell(states);
        // The cell is handed a copy of each permission, so its edits do not touch the stored model
        // directly. The change reaches the stored object through setValue, which syncs it when the
        // store commits the record.
        ValueProvider<SecuredObjectPermission, SecuredObjectPermission> valueProvider = new ValueProvider<SecuredObjectPermission, SecuredObjectPermission>() {
            @Override
            public SecuredObjectPermission getValue(SecuredObjectPermission object) {
                return SecuredObjectPermission.copyOf(object);
            }

            @Override
            public void setValue(SecuredObjectPermission object, SecuredObjectPermission value) {
                object.syncWith(value);
            }

            @Override
            public String getPath() {
                return "";
            }
        };
        widget = new ListView<>(store, valueProvider, cell);
        widget.setTrackMouseOver(false);
        // With selection locked and hover tracking off, rows cannot be selected or highlighted;
        // only the state boxes react.
        widget.getSelectionModel().setLocked(true);

        initWidget(widget);
    }

    /**
     * Created lazily, bound to this editor and given an empty model at once, so setDelegate runs
     * and the store handler is in place before the first real edit.
     */
    public Driver driver() {
        if (driver == null) {
            driver = GWT.create(Driver.class);
            driver.initialize(this);
            driver.edit(new PermissionsEditorModel());
        }
        return driver;
    }

    @Override
    public void setDelegate(EditorDelegate<PermissionsEditorModel> delegate) {
        // Guarded so repeated edit calls do not stack handlers; the handler keeps the delegate
        // from the first call.
        if (storeRecordChangeHandler == null) {
            storeRecordChangeHandler = store.addStoreRecordChangeHandler((e) -> {
                Collection<Store<SecuredObjectPermission>.Record> modifiedRecords = e.getSource().getModifiedRecords();
                // The dirty flag follows whether any record is modified. Changes are committed
                // immediately, and only the first modified record is fired to value change
                // handlers.
                delegate.setDirty(!modifiedRecords.isEmpty());
                if (!modifiedRecords.isEmpty()) {
                    Store<SecuredObjectPermission>.Record record = modifiedRecords.iterator().next();
                    e.getSource().commitChanges();
                    ValueChangeEvent.fire(PermissionsEditor.this, record.getModel());
                }
            });
        }
    }

    @Override
    public void flush() {
        store.commitChanges();
    }

    @Override
    public void onPropertyChange(String... paths) {
    }

    /**
     * Replaces the list contents with the model's permissions; earlier rows and any uncommitted
     * changes are discarded.
     */
    @Override
    public void setValue(PermissionsEditorModel value) {
        store.clear();
        store.addAll(value.getAll());
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<SecuredObjectPermission> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }
}
