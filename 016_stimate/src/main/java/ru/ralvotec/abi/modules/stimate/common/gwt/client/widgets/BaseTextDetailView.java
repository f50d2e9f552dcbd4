/*
 * A detail tab that edits one text value of the master record in a plain text area or an HTML
 * editor, with a Save button underneath. Subclasses fetch the text in doLoadData and hand it to
 * afterLoadData, which sets the baseline used to detect changes; rpcSave sends both the plain text
 * and the editor text. While the editor has focus, a repeating timer enables Save when the text
 * differs from the baseline. Losing focus, detaching, or loading another record with unsaved
 * changes all trigger a save first. loaded and loadCount stop a finished save from overwriting
 * state that changed while its call was in flight.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.button.ButtonBar;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.BlurEvent;
import com.sencha.gxt.widget.core.client.event.FocusEvent;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.HtmlEditor;
import com.sencha.gxt.widget.core.client.form.TextArea;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.common.gwt.client.util.Timers;

public abstract class BaseTextDetailView extends CompositeLayout implements DetailView {

    private static final int WATCH_CHANGES_INTERVAL = 500;

    /**
     * Exposes the inner text area's focus and blur as GXT events, so the change watcher and the
     * save on blur also work in HTML mode.
     */
    private static class HtmlEditorExtension extends HtmlEditor {
        public HandlerRegistration addFocusHandler(final FocusEvent.FocusHandler handler) {
            return getTextArea().addFocusHandler(event -> handler.onFocus(new FocusEvent()));
        }

        public HandlerRegistration addBlurHandler(final BlurEvent.BlurHandler handler) {
            return getTextArea().addBlurHandler(event -> handler.onBlur(new BlurEvent()));
        }
    }

    /**
     * Адаптер для текстовых полей textarea и htmleditor,
     * необходим для удобства работы с обоими компонентами через одинаковый интерфейс
     */
    private static class TextEditorFieldAdapter extends Composite {
        private Component component;
        private TextArea textArea;
        private HtmlEditorExtension htmlEditor;
        /**
         * Accepts only a TextArea or an HtmlEditorExtension. The field matching that kind is set
         * and the other stays null, and each method checks which one is set.
         */
        TextEditorFieldAdapter(Component component) {
            this.component = component;
            if (component instanceof TextArea) {
                 textArea = (TextArea) component;
            } else if (component instanceof HtmlEditorExtension) {
                htmlEditor = (HtmlEditorExtension) component;
            } else {
                throw new IllegalArgumentException("Component must be TextArea or HtmlEditor");
            }
            initWidget(component);
        }

        public void setValue(final String value) {
            if (htmlEditor != null) {
                htmlEditor.setValue(value);
            } else {
                textArea.setValue(value);
            }
        }

        public boolean isReadOnly() {
            if (htmlEditor != null) {
                // к htmlеditor нельзя блокировать ввод. Тулбар устранить можно, но хоткеи всё равно
                // позволяют писать текст. ПОэтому "нельзя сделать readonly"
                return false;
            }
            return textArea.isReadOnly();
        }

        /**
         *
         * @return html текст для htmleditor
         */
        public String getText() {
            if (htmlEditor != null) {
                return htmlEditor.getValue();
            }
            return textArea.getText();
        }

        /**
         * <p>Возвращает текст без потери переводов строк.
         * Для html документам все переводы строк убираются, но не меняются на <br>,
         * поэтому для отправки на сервер этот метод логичнее использовать получения текста
         * @return plain text значение textarea или html
         */
        public String getPlainText() {
            if (htmlEditor != null) {
                return htmlEditor.getTextArea().getText();
            }
            return textArea.getText();
        }

        public void setReadOnly(boolean readOnly) {
            if (htmlEditor != null) {
                // игнорируем, так как нет возможности установить readOnly
            } else {
                textArea.setReadOnly(readOnly);
            }
        }

        @Override
        public HandlerRegistration addFocusHandler(FocusEvent.FocusHandler handler) {
            return component.addFocusHandler(handler);
        }

        @Override
        public HandlerRegistration addBlurHandler(BlurEvent.BlurHandler handler) {
            return component.addBlurHandler(handler);
        }
    }

    private final TextEditorFieldAdapter editorField;
    private final TextButton saveButton;
    /**
     * True only while the editor holds loaded text that may be saved; clearData and an in-flight
     * save clear it.
     */
    private boolean loaded = false;
    private String text; // оригинальная версия текста, используется для определения наличия изменений
    /**
     * Set by markDirty from the panel and cleared by afterLoadData; the panel loads a lazy view on
     * tab selection only while this is true.
     */
    private boolean dirty;
    /**
     * Created on first focus and reused afterwards.
     */
    private Timer changesWatcher;
    // Counts loads and clears, so a finished save can tell that the editor shows other data now.
    private int loadCount;

    // запись, которая будет загружена после сохранения
    private Record deferredRecord;

    public BaseTextDetailView() {
        this(false);
    }

    /**
     * html selects the HTML editor instead of the plain text area.
     */
    public BaseTextDetailView(boolean html) {
        VerticalLayoutContainer mainLayout = new VerticalLayoutContainer();

        editorField = new TextEditorFieldAdapter(
                html
                        ? new HtmlEditorExtension()
                        : new TextArea());
        mainLayout.add(editorField, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        ButtonBar buttonBar = new ButtonBar();
        // The cast selects the constructor that takes a select handler.
        saveButton = new TextButton("Сохранить",(SelectEvent.SelectHandler) event -> save());
        // Stays disabled until the change watcher or a save finds unsaved text.
        saveButton.setEnabled(false);
        saveButton.ensureDebugId("textDetailSaveButton");
        buttonBar.add(saveButton);
        buttonBar.setPack(BoxLayoutContainer.BoxLayoutPack.START);
        mainLayout.add(buttonBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));

        initWidget(mainLayout);

        // Each focus restarts the 500 ms polling, because GWT's scheduleRepeating cancels any
        // earlier schedule of the same timer. Read-only editors leave the button as it is.
        editorField.addFocusHandler(e -> {
            if (changesWatcher == null) {
                changesWatcher = Timers.of(() -> {
                    if (!editorField.isReadOnly()) {
                        saveButton.setEnabled(hasChanges());
                    }
                });
            }
            changesWatcher.scheduleRepeating(WATCH_CHANGES_INTERVAL);
        });
        // Blur stops polling and saves at once, so edits are kept without pressing Save.
        editorField.addBlurHandler(e -> {
           changesWatcher.cancel();
           save();
        });
    }

    @Override
    public void clearData() {
        // Once loaded is false, no save happens until afterLoadData. Incrementing loadCount tells
        // an in-flight save not to restore its baseline.
        editorField.setValue(text = null);
        loaded = false;
        loadCount++;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public boolean isEditable() {
        return !editorField.isReadOnly();
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    public void save() {
        if (loaded && hasChanges()) {
            // Cleared before the RPC call, so another blur or a second load cannot resend the same
            // text while the save is in flight. It becomes true again after a successful save or
            // through afterLoadData.
            loaded = false;
            // In HTML mode this is the HTML value, which becomes the baseline after success,
            // matching what hasChanges compares.
            final String savedText = editorField.getText();
            // A snapshot used to detect a load or clear during the call. For example, if it is
            // saved at 3 and a clearData during the call makes it 4, success leaves the view
            // unloaded.
            final int savedLoadCount = loadCount;
            rpcSave(editorField.getPlainText(), editorField.getText(), new BaseAsyncCallback<Void>() {
                @Override
                protected void success(Void result) {
                    // A record deferred by loadData is loaded now that the edits are stored; its
                    // afterLoadData sets the new baseline.
                    if (deferredRecord != null) {
                        doLoadData(deferredRecord);
                        deferredRecord = null;
                    } else if (loadCount == savedLoadCount) {
                        text = savedText;
                        loaded = true;
                        // Text typed during the call still differs from the new baseline, so Save
                        // stays enabled.
                        saveButton.setEnabled(hasChanges());
                    }
                }
            });
        }
    }

    @Override
    public void setEditable(boolean editable) {
        editorField.setReadOnly(!editable);
    }

    @Override
    public boolean supportLazyLoad() {
        return true;
    }

    @Override
    public final void loadData(Record record) {
        // Unsaved edits are saved first; the new record is kept and loaded from the save's success
        // callback.
        if (loaded && hasChanges()) {
            deferredRecord = record;
            save();
        } else {
            doLoadData(record);
        }
    }

    @Override
    public boolean isReadyToReload() {
        return !hasChanges();
    }

    /**
     * The view only counts as loaded once the implementation passes the text to afterLoadData.
     */
    protected abstract void doLoadData(Record record);

    protected abstract void rpcSave(String plainText, String text, AsyncCallback<Void> callback);

    /**
     * The baseline is read back from the editor after setValue, so any normalization the editor
     * applies is not counted as a change.
     */
    protected void afterLoadData(String text) {
        editorField.setValue(text);
        this.text = editorField.getText();
        this.loaded = true;
        this.loadCount++;
        this.dirty = false;
        this.saveButton.setEnabled(false);
    }

    @Override
    protected void onUnload() {
        // Saves pending edits before the widget is detached.
        if (loaded && hasChanges()) {
            save();
        }
        super.onUnload();
    }

    private boolean hasChanges() {
        // Read-only editors never report changes. The HTML adapter never reports read-only, so
        // HTML mode always compares.
        if (!isEditable()) return false;
        String value = editorField.getText();
        // Null and empty count as the same text. A null baseline with an empty editor gives false,
        // and a baseline of "a" with "ab" in the editor gives true.
        return Strings.isNullOrEmpty(text) ? !Strings.isNullOrEmpty(value) : !text.equals(value);
    }

}
