/*
 * Builds a FormWidget by recording fluent calls as a chain of Record objects and replaying them in
 * order in build(). Each record links to the one recorded before it. Modifier records such as
 * height, event and binding records act on the preceding record's widget during replay, while
 * field and widget records add themselves to the form. Label and field widths go to the form at
 * once. Buttons are collected separately and appended after all records, followed by the button
 * alignment and a forced layout. Buttons run their callback only when form validation passes.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.layout.client.Layout;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.ToggleGroup;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.ValueBaseField;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.common.gwt.client.reflection.ClassMetadataProvider;
import ru.ralvotec.common.shared.util.Lists;

public class FormBuilder<T> implements Builder<FormWidget> {

    /**
     * Must directly follow a field: replay casts the previous record to FieldRecord and throws
     * ClassCastException otherwise. The getter supplies the initial value and the setter writes
     * each changed value back to the model. That model is null when the builder was created from a
     * metadata provider.
     */
    private final static class BindingRecord<T, R> extends Record {

        Function<T, R> getter;
        BiConsumer<T, R> setter;

        BindingRecord(Function<T, R> getter, BiConsumer<T, R> setter) {
            this.getter = getter;
            this.setter = setter;
        }

        @SuppressWarnings("unchecked")
        @Override
        void replay(RecorderContext ctx) {
            Field<R> field = (Field<R>) ((FieldRecord) this.prev).widget;
            T model = (T) ctx.model;
            field.setValue(getter.apply(model));
            field.addValueChangeHandler(e -> setter.accept(model, e.getValue()));
        }
    }

    /**
     * Base of the chain. Recorder.record sets prev, and the default replay does nothing.
     */
    private static class Record {
        Record prev;

        void replay(RecorderContext ctx) {
        }
    }

    // Keeps builder calls in order so they can be replayed onto the form in build()
    private final static class Recorder {
        List<Record> records = new ArrayList<>();

        /**
         * Links the new record to the current last one before appending it, which is how modifiers
         * find their target widget.
         */
        Recorder record(Record r) {
            r.prev = last();
            records.add(r);
            return this;
        }

        /**
         * The cast is unchecked, so a caller that expects the wrong record type gets a
         * ClassCastException at its own assignment.
         */
        @SuppressWarnings("unchecked")
        public <R extends Record> R last() {
            return records.isEmpty() ? null : (R) records.get(records.size() - 1);
        }
    }

    /**
     * Shared by every replay in one build() call, giving records the form and the model.
     */
    private final static class RecorderContext {

        FormWidget form;
        Object model;

    }

    private final static class WidthRecord extends Record {
        WidthRecord(int width) {
        }
    }

    private final static class HeightRecord extends Record {
        private int height;

        HeightRecord(int height) {
            this.height = height;
        }

        /**
         * Sizes the preceding widget in pixels, e.g. h(120) sets "120px". The preceding record
         * must be a WidgetRecord; FieldRecord qualifies as a subclass.
         */
        @Override
        void replay(RecorderContext ctx) {
            ((WidgetRecord<?>) this.prev).widget.setHeight(height + "px");
        }
    }

    private final static class WrapRecord extends Record {

        private WrapRecord() {
        }

        /**
         * A shared singleton, which works because replay reads no per-instance state.
         */
        static WrapRecord INSTANCE = new WrapRecord();

        @Override
        void replay(RecorderContext ctx) {
            ctx.form.wrap();
        }
    }

    private final static class NoWrapRecord extends Record {

        private NoWrapRecord() {
        }

        static NoWrapRecord INSTANCE = new NoWrapRecord();

        @Override
        void replay(RecorderContext ctx) {
            ctx.form.nowrap();
        }
    }

    private static class FieldRecord extends WidgetRecord<Field<?>> {

        FieldRecord(Field<?> field, String labelText) {
            super(field, labelText);
        }

        /**
         * Only ValueBaseField subclasses become non-blank; other field types are left unchanged.
         */
        void setRequired() {
            if (widget instanceof ValueBaseField<?>) {
                ((ValueBaseField<?>) widget).setAllowBlank(false);
            }
        }

        /**
         * Applied to the field immediately, not during replay.
         */
        void setId(String id) {
            ((Field<?>) widget).setItemId(id);
        }

        @Override
        void replay(RecorderContext ctx) {
            ctx.form.addField((Field<?>) widget, labelText);
        }
    }

    private static class WidgetRecord<W extends Widget> extends Record {
        W widget;
        String labelText;

        WidgetRecord(W widget, String labelText) {
            this.widget = widget;
            this.labelText = labelText;
        }

        WidgetRecord(W widget) {
            this(widget, null);
        }

        /**
         * For a container such as the checkbox or radio panel, the handler is registered on each
         * child instead of on the container itself.
         */
        @SuppressWarnings("unchecked")
        <H extends EventHandler> void registerHandler(H handler, GwtEvent.Type<H> type) {

            if (widget instanceof HasWidgets) {
                HasWidgets hasWidgets = (HasWidgets) widget;
                Lists.forEach(hasWidgets, w -> w.addHandler(handler, type));
            } else {
                widget.addHandler(handler, type);
            }
        }

        @Override
        void replay(RecorderContext ctx) {
            ctx.form.addWidget(widget, labelText);
        }
    }

    /**
     * On replay, attaches its handler to the widget of the preceding record, which must be a
     * WidgetRecord.
     */
    static class EventRecord<H extends EventHandler> extends Record {

        GwtEvent.Type<H> type;
        H handler;

        EventRecord(GwtEvent.Type<H> type, H handler) {
            this.type = type;
            this.handler = handler;
        }

        @Override
        void replay(RecorderContext ctx) {
            ((WidgetRecord<?>) this.prev).registerHandler(handler, type);
        }
    }

    /**
     * Replaced by createFormWidget() in both constructors.
     */
    private FormWidget form = new FormWidget();
    private List<Widget> buttons = new ArrayList<>();
    private Recorder recorder = new Recorder();
    private ClassMetadataProvider<T> metadataProvider;
    private T model;
    private Layout.Alignment buttonsAlignment = Layout.Alignment.END;

    public FormBuilder(ClassMetadataProvider<T> metadataProvider) {
        this.metadataProvider = metadataProvider;
        createFormWidget();
    }

    public FormBuilder(T model) {
        this.model = model;
        createFormWidget();
    }

    public static <T> FormBuilder<T> forModel(ClassMetadataProvider<T> metadataProvider) {
        return new FormBuilder<>(metadataProvider);
    }

    public static <T> FormBuilder<T> forModel(T model) {
        return new FormBuilder<>(model);
    }

    public FormBuilder<T> saveButton(Runnable callbak) {
        return saveButton(callbak, true);
    }

    public FormBuilder<T> saveButton(Runnable callbak, boolean enabled) {
        // The click handler checks validation on every click and skips the callback when it fails.
        TextButton button = new TextButton("Сохранить", e -> {
            if (form.validate()) {
                callbak.run();
            }
        });
        button.setEnabled(enabled);
        buttons.add(button);
        return this;
    }

    /**
     * Replays onto the single form instance, so calling build() twice adds the recorded widgets
     * and buttons a second time.
     */
    @Override
    public FormWidget build() {
        RecorderContext ctx = new RecorderContext();
        ctx.form = form;
        ctx.model = model;

        for (Record record : recorder.records) {
            record.replay(ctx);
        }
        for (Widget button : buttons) {
            form.addButton(button);
        }
        form.setButtonsAlignment(buttonsAlignment);
        form.forceLayout();
        return form;
    }

    public <M> FormBuilder<T> field(String labelText, Field<M> field) {
        recorder.record(new FieldRecord(field, labelText));
        return this;
    }

    public <M> FormBuilder<T> field(Field<M> field) {
        return field(null, field);
    }

    public <M> FormBuilder<T> widget(String labelText, Widget widget) {
        recorder.record(new WidgetRecord<>(widget, labelText));
        return this;
    }

    public FormBuilder<T> widget(Widget widget) {
        return widget(null, widget);
    }

    /**
     * Applied straight to the form rather than recorded, so its position in the call chain does
     * not matter.
     */
    public FormBuilder<T> labelWidth(int width) {
        form.setLabelWidth(width);
        return this;
    }

    public FormBuilder<T> fieldWidth(int width) {
        form.setFieldWidth(width);
        return this;
    }

    /**
     * Needs the last record to be a field; after label(), checkboxes() or a modifier it throws
     * ClassCastException.
     */
    public FormBuilder<T> required() {
        getLastField().setRequired();
        return this;
    }

    private FieldRecord getLastField() {
        return recorder.last();
    }

    /**
     * Adds a standalone label with no widget, recorded in order among the other widgets.
     */
    public FormBuilder<T> label(String string) {
        recorder.record(new WidgetRecord<>(new FieldLabel(null, string)));
        return this;
    }

    /**
     * Replayed at its position in the chain, so it affects only the form state from that point on.
     */
    public FormBuilder<T> nowrap() {
        recorder.record(NoWrapRecord.INSTANCE);
        return this;
    }

    public FormBuilder<T> wrap() {
        recorder.record(WrapRecord.INSTANCE);
        return this;
    }

    public FormBuilder<T> checkboxes(String label, CheckBox... checkBoxes) {
        HBoxLayoutContainer checkBoxesPanel = new HBoxLayoutContainer();
        for (CheckBox cb : checkBoxes) {
            checkBoxesPanel.add(cb);
        }
        WidgetRecord<HBoxLayoutContainer> objectHolder = new WidgetRecord<>(checkBoxesPanel, label);
        recorder.record(objectHolder);
        return this;
    }

    @SuppressWarnings("unchecked")
    public FormBuilder<T> radios(String label, HasValue<Boolean>... radios) {
        HBoxLayoutContainer checkBoxesPanel = new HBoxLayoutContainer();
        ToggleGroup toggleGroup = new ToggleGroup();
        for (HasValue<Boolean> cb : radios) {
            checkBoxesPanel.add((Widget) cb);
            toggleGroup.add(cb);
        }
        WidgetRecord<HBoxLayoutContainer> objectHolder = new WidgetRecord<>(checkBoxesPanel, label);
        recorder.record(objectHolder);
        return this;
    }

    /**
     * Recorded as a modifier of the previous widget; after checkboxes() or radios() the handler
     * goes to each contained control.
     */
    public <M> FormBuilder<T> onChange(ValueChangeHandler<M> handler) {
        recorder.record(new EventRecord<>(ValueChangeEvent.getType(), handler));
        return this;
    }

    public <H extends EventHandler> FormBuilder<T> on(GwtEvent.Type<H> type, H handler) {
        recorder.record(new EventRecord<>(type, handler));
        return this;
    }

    public FormBuilder<T> button(String text, Runnable callback) {
        TextButton button = new TextButton(text, e -> {
            if (form.validate()) {
                callback.run();
            }
        });
        buttons.add(button);
        return this;
    }

    public FormBuilder<T> w(int width) {
        recorder.record(new WidthRecord(width));
        return this;
    }

    public FormBuilder<T> h(int height) {
        recorder.record(new HeightRecord(height));
        return this;
    }

    /**
     * Must be called right after field(); replay depends on that order.
     */
    public <R> FormBuilder<T> bind(Function<T, R> getter, BiConsumer<T, R> setter) {
        recorder.record(new BindingRecord<>(getter, setter));
        return this;
    }

    /**
     * Returns void, so it ends a call chain; like required(), it needs the last record to be a
     * field.
     */
    public void id(String fieldId) {
        getLastField().setId(fieldId);
    }

    /**
     * Overrides the default END alignment that build() applies to the buttons.
     */
    public FormBuilder<T> buttonsAligingLeft() {
        this.buttonsAlignment = Layout.Alignment.BEGIN;
        return  this;
    }

    private void createFormWidget() {
        form = new FormWidget();
        // Adds 5 px of padding around the whole form.
        form.getElement().getStyle().setPadding(5, Style.Unit.PX);
    }

}
