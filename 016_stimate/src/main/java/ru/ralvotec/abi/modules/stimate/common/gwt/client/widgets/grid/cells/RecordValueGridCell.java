/*
 * Renders a RecordValue inside a GXT grid cell as an optional state-box marker, an optional
 * color-box marker, then text formatted from the field metadata. Subclasses supply the state and
 * color for each row model. The model is read from a GridCellContext. The editor's edit-style bits
 * are read once in the constructor and decide which markers appear. A click on the state-box div
 * becomes a cancellable before-change event followed by a change event, and every other browser
 * event goes to the superclass.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.sencha.gxt.widget.core.client.grid.Grid;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.resources.ColorBoxResources;
import ru.ralvotec.abi.common.gwt.client.util.ColorDelphiUtils;
import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.StateBoxCell;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridCellContext;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.model.StimateIcon;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ClientFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.common.gwt.client.util.FormatUtils;
import ru.ralvotec.common.shared.util.EnumUtils;

public abstract class RecordValueGridCell<M extends StimateFieldMetadata, T>
        extends ClickableCellWithToolTip<RecordValue>
{

    /**
     * Created through GWT deferred binding. Its stateBox class is written by render and matched by
     * isStateBox, so both must use this same instance.
     */
    private final StateBoxCell.StateBoxAppearance stateBoxAppearance;
    protected final M metadata;
    /**
     * Set only in the constructor. It is true only when an editor exists, which lets
     * onStateBoxClick call getEditor() without a null check.
     */
    protected boolean hasStateBox = false;
    protected boolean hasColor = false;

    public RecordValueGridCell(M metadata)
    {
        super("mousedown", "mouseup");
        this.stateBoxAppearance = GWT.<StateBoxCell.StateBoxAppearance > create(StateBoxCell.StateBoxAppearance.class);
        this.metadata = metadata;
        // With no editor both flags stay false, and render treats every edit style bit as
        // unset.
        if (metadata.getEditor() != null)
        {
            hasStateBox = EnumUtils.checkBit(EditStyle.stateBox, metadata.getEditor().getEditStyle());
            hasColor = EnumUtils.checkBit(EditStyle.colorBox, metadata.getEditor().getEditStyle());
        }
    }

    /**
     * Returns the color value that render passes to ColorDelphiUtils.getHexColor. It is called
     * only when the colorBox bit is set.
     */
    public abstract String getColor(Cell.Context cntxt, T model, RecordValue recordValue, M metadata);

    /**
     * Returns the order index handed to StateBoxState.byOrder. It may be null, for example when no
     * model is found.
     */
    public abstract Integer getState(Cell.Context cntxt, T model, M metadata);

    @Override
    public void onBrowserEvent(Context context, Element parent, RecordValue value, NativeEvent event, ValueUpdater<RecordValue> valueUpdater)
    {
        // Only a click whose target is the state-box div itself is intercepted. Clicks on the text
        // or the color box fall through to the superclass.
        if ("click".equals(event.getType()) && isStateBox(event.getEventTarget().<Element>cast()))
        {
            onStateBoxClick(context, value, event);
        }
        else
        {
            super.onBrowserEvent(context, parent, value, event, valueUpdater);
        }
    }

    @Override
    public void render(Cell.Context context, RecordValue value, final SafeHtmlBuilder sb)
    {
        T m = getModel(context);
        // Markup is collected in a local builder and appended to sb as a single SafeHtml at the
        // end.
        SafeHtmlBuilder cellSb = new SafeHtmlBuilder();
        if (hasStateBox)
        {
            // The hint is HTML-escaped before it is placed in a single-quoted title attribute.
            // With no hint, the attribute is left out entirely.
            String toolTip = metadata.getCheckBoxHint() != null
                    ? " title='" + SafeHtmlUtils.htmlEscape(metadata.getCheckBoxHint()) + "'"
                    : "";
            StateBoxState byOrder = StateBoxState.byOrder(getState(context, m, metadata));
            // Boolean fields with remapping replace the two states. Checked becomes the true-remap
            // order, and any other state, including indeterminate, becomes the false-remap order.
            if (StimateFieldMetadataUtils.isBooleanType(metadata) && metadata.isStateBooleanRemap())
            {
                if (byOrder == StateBoxState.Checked)
                {
                    byOrder = StateBoxState.byOrder(metadata.getStateBooleanTrueRemap());
                }
                else
                {
                    byOrder = StateBoxState.byOrder(metadata.getStateBooleanFalseRemap());
                }
            }
            cellSb.appendHtmlConstant(
                        "<div class=\"" + stateBoxAppearance.styles().stateBox() + " "
                            + stateBoxAppearance.getStyle(byOrder)
                            + "\"" + toolTip + "></div>");
        }
        if (hasColor)
        {
            String colorBoxStyles = ColorBoxResources.INSTANCE.colorBoxStyle().colorBox(); // возьмемс стиль готовый из ресурсов
            // Добавим цвет фона на лету
            colorBoxStyles += " "
                                + StyleUtils.injectBackgroundColorStyle(ColorDelphiUtils.getHexColor(this.getColor(context, m, value, metadata)));
            cellSb.appendHtmlConstant(
                        "<div class=\"" + colorBoxStyles + "\"></div>");
        }

        String rv = "";
        boolean rvIsImageHtml = false;
        // Text is suppressed only for boolean fields whose editor forbids input. Those fields show
        // just their markers.
        if (!StimateFieldMetadataUtils.isBooleanType(metadata)
            || metadata.getEditor() == null
            || !EnumUtils.checkBit(EditStyle.inputNotAllowed, metadata.getEditor().getEditStyle()))
        {
            rv = value == null || value.getText() == null ? "" : value.getText();
        }
        if (metadata.getEditor() != null && EnumUtils.checkBit(EditStyle.password, metadata.getEditor().getEditStyle()))
        {
            // The mask does not depend on the branch above. Any non-empty text becomes eight
            // asterisks, and an empty or null text becomes "".
            rv = value == null || Strings.isNullOrEmpty(value.getText()) ? "" : "********";
        }
        else if (!Strings.isNullOrEmpty(rv) && StimateFieldMetadataUtils.isDateType(metadata)
                || StimateFieldMetadataUtils.isTimeType(metadata))
        {
            rv = StimateFieldMetadataUtils.isTimeType(metadata)
                    ? FormatUtils.reformat(
                            StimateFormats.DATE_TIME_TEXT_FORMAT,
                            ClientFormats.getDateTimeFormat(metadata),
                            rv)
                    : FormatUtils.reformat(
                            StimateFormats.DATE_TEXT_FORMAT,
                            ClientFormats.DATE_TEXT_FORMAT,
                            rv);
        }
        else if (!Strings.isNullOrEmpty(rv) && StimateFieldMetadataUtils.isIconType(metadata))
        {
            try
            {
                // A non-numeric value, a zero or a negative number leaves the cell empty. Only a
                // positive index produces an image.
                int iconIndex = Integer.parseInt(rv);
                if (iconIndex > 0)
                {
                    AbstractImagePrototype.ImagePrototypeElement img = AbstractImagePrototype.create(StimateIconsHelper.getImageResource(
                            new StimateIcon(16, Integer.parseInt(rv)))).createElement();
                    img.getStyle().setFloat(Style.Float.LEFT);
                    img.getStyle().setOverflow(Style.Overflow.HIDDEN);
                    rv = img.getString();
                    // The flag routes this generated image HTML past escaping at the end of
                    // render.
                    rvIsImageHtml = true;
                }
                else
                {
                    rv = "";
                }
            }
            catch (NumberFormatException ex)
            {
                rv = "";
            }
        }
        else if (value != null && (!Strings.isNullOrEmpty(value.getId())
                || hasColor))
        {
            if (metadata.getEditor() != null
                    && EnumUtils.checkBit(EditStyle.multiSelect, metadata.getEditor().getEditStyle())
                    && metadata.getValues() != null)
            {
                // id значений — битовые флаги, выбираем те, что входят в маску
                rv = FluentIterable.from(metadata.getValues())
                        .filter(item -> (Integer.parseInt((item).getId()) & Integer.parseInt(value.getId())) != 0)
                        .transform(item -> (item).getText())
                        .join(Joiner.on(",").skipNulls());

            }

            // When the comboBox bit or the color box applies, this overwrites any multiSelect
            // result. The value's own text wins; otherwise the first metadata value with an equal
            // id supplies the text, compared null-safely.
            if ((metadata.getEditor() != null && EnumUtils.checkBit(EditStyle.comboBox, metadata.getEditor().getEditStyle()) || hasColor))
            {
                if (value.getText() != null)
                {
                    rv = value.getText();
                } else if (metadata.getValues() != null) {
                    for (RecordValue recordValue : metadata.getValues()) {
                        if (Objects.equal(recordValue.getId(), value.getId())) {
                            rv = recordValue.getText();
                            break;
                        }
                    }
                }
            }
        }

        if (rvIsImageHtml)
        {
            cellSb.appendHtmlConstant(rv);
        }
        else
        {
            // The lookup above can yield a null text, so null is rendered as an empty string.
            cellSb.appendEscaped(rv == null ? "" : rv);
        }
        sb.append(cellSb.toSafeHtml());
    }

    /**
     * A null context never passes the instanceof test, so this overload always returns null.
     */
    protected Grid<T> ensureGrid()
    {
        return ensureGrid(null);
    }

    protected Grid<T> ensureGrid(Context context)
    {
        return context instanceof GridCellContext ? ((GridCellContext)context).getGrid() : null;
    }

    protected T getModel(Context context)
    {
        // The cast is unchecked. Outside a GridCellContext the model is null, and the abstract
        // getters receive null.
        return (T) (context instanceof GridCellContext ? ((GridCellContext)context).getModel() : null);
    }

    @Override
    protected boolean hasTooltip()
    {
        return false;
    }

    protected boolean isColorBox(Element target)
    {
        return target.hasClassName(ColorBoxResources.INSTANCE.colorBoxStyle().colorBox());
    }

    protected boolean isStateBox(Element target)
    {
        return target.hasClassName(stateBoxAppearance.styles().stateBox());
    }

    /**
     * This method only reports the change and stores nothing, so listeners must apply nextState
     * for the next render to show it.
     */
    protected void onStateBoxClick(Cell.Context context, RecordValue value, NativeEvent event)
    {
        T model = getModel(context);
        // If any handler cancels the before-event, the state is left unchanged and no change event
        // fires.
        if (!fireCancellableEvent(context, new BeforeStateValueChangedEvent(model, metadata)))
        {
            return;
        }
        // The previous state is read from getState directly, without the boolean remap that render
        // applies.
        StateBoxState lastValue = StateBoxState.byOrder(getState(context, model, metadata));
        // The next state depends on whether Shift was held, the current state, and the set of
        // states allowed by the editor's multiCheckSet bitfield.
        StateBoxState nextState = StateBoxState.getNewValue(event.getShiftKey(), lastValue, StateBoxState.getStateFromBitfield(metadata.getEditor().getMultiCheckSet()));
        fireEvent(context, new StateValueChangedEvent(model, lastValue, nextState, metadata));
    }
}
