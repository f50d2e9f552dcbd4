/*
 * Renders a GXT text field as HTML: a wrapper div holding an optional state box, an optional color
 * box, the input, an optional clean button and a triggers cell with up to four controls (trigger,
 * spinner, date trigger, twin trigger). render copies the visibility flags from
 * StimateFieldAppearanceOptions into instance fields. getVisibleTriggersWidth and onResize then
 * read those fields, so onResize uses the flags of the most recent render call. State and color
 * are set through setters and take effect on the next render. The hit-test and on*Over/on*Click
 * methods match or toggle the same CSS class names used in the markup, so a cell can tell which
 * part was clicked or hovered and restyle it.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.sencha.gxt.cell.core.client.form.FieldCell;
import com.sencha.gxt.core.client.XTemplates;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.theme.base.client.field.TwinTriggerFieldDefaultAppearance;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.resources.ColorBoxResources;
import ru.ralvotec.abi.common.gwt.client.resources.ColorBoxStyle;
import ru.ralvotec.abi.common.gwt.client.util.ColorDelphiUtils;
import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.ActionComboBoxCell;
import ru.ralvotec.abi.common.gwt.client.widgets.StateBoxCell;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.resources.AbiRefBookFieldAppearance;

public class StimateFieldAppearance extends TwinTriggerFieldDefaultAppearance implements ActionComboBoxCell.ActionComboBoxAppearance {
    /**
     * Deferred-binding template that builds the spinner markup from three class names: an outer
     * div holding separate up and down divs that the spinner hit tests look for.
     */
    private static final SpinnerTemplates SPLITTER_TEMPLATES = GWT
            .create(SpinnerTemplates.class);
    private static final StimateFieldTemplates STIMATE_FIELD_TEMPLATES = GWT
            .create(StimateFieldTemplates.class);

    /**
     * Resource bundle for the field. css() merges the GXT base field stylesheets with the refbook
     * and module stylesheets. The Import annotation lets StimateField.css refer to state box and
     * color box class names. Several image methods point at the same file, so normal, hover, click
     * and focus states share one picture.
     */
    public interface StimateFieldResources extends AbiRefBookFieldAppearance.RefBookFieldResources {

        @Override
        @Source({"com/sencha/gxt/theme/base/client/field/ValueBaseField.css",
                "com/sencha/gxt/theme/base/client/field/TextField.css",
                "com/sencha/gxt/theme/base/client/field/TriggerField.css",
                "com/sencha/gxt/theme/base/client/field/TwinTriggerField.css",
                "ru/ralvotec/abi/modules/stimate/refbooks/gwt/client/resources/RefBook.css",
                "ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/StimateField.css"})
        @CssResource.Import({StateBoxCell.StateBoxAppearance.StateBoxStyle.class, ColorBoxStyle.class})
        StimateFieldStyle css();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/twinTriggerNew.png")
        ImageResource twinTrigger();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/twinTriggerNew.png")
        ImageResource twinTriggerOver();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/twinTriggerNew.png")
        ImageResource twinTriggerFocus();

        //Trigger Area image resources
        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/triggerArrow.png")
        ImageResource triggerArrow();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/triggerArrow.png")
        ImageResource triggerArrowOver();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/dateArrow.png")
        ImageResource dateArrow();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/dateArrow.png")
        ImageResource dateArrowOver();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/dateArrow.png")
        ImageResource dateArrowClick();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/dateArrow.png")
        ImageResource dateArrowFocus();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/spinnerUp.png")
        ImageResource spinnerUpClick();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/spinnerUp.png")
        ImageResource spinnerUpOver();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/spinnerUp.png")
        ImageResource spinnerUp();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/spinnerDown.png")
        ImageResource spinnerDownClick();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/spinnerDown.png")
        ImageResource spinnerDownOver();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/spinnerDown.png")
        ImageResource spinnerDown();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/ajax-loader-facebook-B4C1D6.gif")
        ImageResource loadingIcon();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/cleanButton.png")
        ImageResource cleanButton();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/cleanButton.png")
        ImageResource cleanButtonFocus();

        @Source("ru/ralvotec/abi/modules/stimate/common/gwt/client/resources/cleanButton.png")
        ImageResource cleanButtonOver();
    }

    /**
     * Builds the loading placeholder: an outer div with the placeholder class, containing an icon
     * div followed by the given text.
     */
    public interface StimateFieldTemplates extends XTemplates {
        @XTemplate("<div class='{style.loadingPlaceholder}'><div class='{style.loadingIcon}'></div>{text}</div>")
        SafeHtml loading(StimateFieldStyle style, String text);
    }

    interface SpinnerTemplates extends XTemplates {
        @XTemplate("<div class='{spinner}'><div class='{up}'></div><div class='{down}'></div></div>")
        SafeHtml spinner(String spinner, String up, String down);
    }

    /**
     * Class names used both when writing markup in render and when matching elements in the
     * hit-test methods, so one name serves both purposes.
     */
    public interface StimateFieldStyle extends TwinTriggerFieldStyle {

        String stateBoxField();

        String dateTrigger();

        String dateTriggerOver();

        String dateTriggerClick();

        String spinner();

        String spinnerUp();

        String spinnerDown();

        String spinnerUpClick();

        String spinnerDownClick();

        String spinnerUpOver();

        String spinnerDownOver();

        String loadingIcon();

        String loadingPlaceholder();

        String triggersCell();

        String cleanButton();

        String cleanButtonOver();

        String cleanButtonClick();

        String masked();

        String trigger();

        String triggerClick();

        String triggerOver();
    }


    private final StimateFieldResources resources;
    private final StimateFieldStyle style;

    /**
     * Visibility flags overwritten on every render. getVisibleTriggersWidth and onResize read them
     * to repeat the width arithmetic.
     */
    private boolean triggerVisisble = true;
    private boolean twinTriggerVisible = true;
    private boolean stateBoxVisible;
    private boolean colorBoxVisible;
    private final StateBoxCell.StateBoxAppearance.StateBoxStyle stateBoxStyle;
    private final ColorBoxResources colorBoxResources;
    private final StateBoxCell.StateBoxAppearance stateBoxAppearance;

    private boolean spinnerVisible;
    /**
     * State and color applied by the next render. While null, no extra state class or background
     * class is added.
     */
    private StateBoxState state;
    private String color;
    private boolean datePickerVisible;
    private boolean cleanButtonVisible;
    private boolean password;
    /**
     * When non-empty, written as the CSS background value of the twin trigger instead of using its
     * default class image.
     */
    private String imageUrl;

    /**
     * Creates the resource bundle by deferred binding and passes it to the main constructor.
     */
    public StimateFieldAppearance() {
        this(GWT.<StimateFieldResources>create(StimateFieldResources.class));
    }

    /**
     * The bundle goes to the superclass and is also kept here, because getVisibleTriggersWidth
     * reads image widths from it. The state box appearance is created by deferred binding; its
     * unchecked image width and its style class names are used in render.
     */
    public StimateFieldAppearance(StimateFieldResources res) {
        super(res);
        this.resources = res;
        this.style = resources.css();
        this.stateBoxAppearance = GWT.create(StateBoxCell.StateBoxAppearance.class);
        this.stateBoxStyle = stateBoxAppearance.styles();
        this.colorBoxResources = ColorBoxResources.INSTANCE;
    }

    /**
     * Narrows the superclass style to StimateFieldStyle, so callers get the extended class names
     * without casting themselves.
     */
    @Override
    public StimateFieldStyle getStyle() {
        return (StimateFieldStyle) super.getStyle();
    }


    /**
     * The options must be a StimateFieldAppearanceOptions, or the cast throws ClassCastException.
     * The method writes its markup into sb and also updates this appearance's visibility fields.
     */
    @Override
    public void render(SafeHtmlBuilder sb, String value, FieldCell.FieldAppearanceOptions fieldAppearanceOptions) {
        StimateFieldAppearanceOptions options = (StimateFieldAppearanceOptions) fieldAppearanceOptions;
        int width = options.getWidth();
        triggerVisisble = !options.isHideTrigger();
        twinTriggerVisible = !options.isHideTwinTrigger();
        stateBoxVisible = options.isStateBoxVisible();
        colorBoxVisible = options.isColorBoxVisible();
        spinnerVisible = options.isSpinnerVisible();
        datePickerVisible = options.isDatePickerVisible();
        cleanButtonVisible = options.isCleanButtonVisible();
        password = options.isPassword();
        imageUrl = options.getImageUrl();
        // Each optional attribute is escaped and prebuilt as attribute text. A null option yields
        // an empty string, so that attribute is left out entirely.
        String triggerToolTipValue = options.getTriggerToolTipValue() != null ? " title='" + SafeHtmlUtils.htmlEscape(options.getTriggerToolTipValue()) + "'" : "";
        String twinTriggerToolTipValue = options.getTwinTriggerToolTipValue() != null ? " title='" + SafeHtmlUtils.htmlEscape(options.getTwinTriggerToolTipValue()) + "'" : "";
        String name = options.getName() != null ? " name='" + SafeHtmlUtils.htmlEscape(options.getName()) + "' " : "";
        String disabled = options.isDisabled() ? "disabled=true" : "";

        // A width of -1 means no width was given and falls back to 150. Because of this, the width
        // branch below always runs.
        if (width == -1) {
            width = 150;
        }//if

        String inputStyles = "";
        String wrapStyles = "";
        // The input width is the wrapper width minus everything else on the row. Example: width
        // 150 with only the color box visible and visible trigger images totalling 17px gives 150
        // − 8 (borders) − 17 − 18 = 107px for the input. A visible state box also subtracts its
        // unchecked image width plus 12.
        int triggersWidth = getVisibleTriggersWidth();

        if (width != -1) {
            //wrap
            wrapStyles += "width:" + width + "px;";
            //border
            width -= 8;
            //trigger
            width -= triggersWidth;
            //stateBox
            width -= stateBoxVisible ? stateBoxAppearance.unchecked().getWidth() + 12 : 0;
            width -= colorBoxVisible ? 18 : 0;
            inputStyles += "width:" + width + "px;";
        }//if

        String cls = style.field() + " " + style.text();

        // An empty value is replaced by the empty text, and the input gets the empty class. That
        // text ends up in the value attribute. A null value throws NullPointerException here.
        if (value.equals("") && options.getEmptyText() != null) {
            cls += " " + style.empty();
            value = options.getEmptyText();
        }

        // A non-editable field gets the noedit class and the readonly attribute. A field that is
        // editable but read-only gets only readonly.
        if (!options.isEditable()) {
            String clstmp = getStyle().noedit();
            cls += " " + clstmp;
        }
        String ro = options.isReadonly() || !options.isEditable() ? " readonly " : " ";

        // Only the wrapper carries the total width; onResize later finds it as the parent's first
        // child element.
        sb.appendHtmlConstant("<div style='" + wrapStyles + "' class='" + style.wrap() + "'>");
        // stateBoxField is added next to the shared state-box class so that getStateBoxElement can
        // find this element by that class.
        String stateBoxStyles = stateBoxStyle.stateBox() + " " + style.stateBoxField();
        if (state != null) stateBoxStyles += " " + stateBoxAppearance.getStyle(state);

        // The color string is converted to hex. The value returned by StyleUtils is appended to
        // the class list to give the box its background.
        String colorBoxStyles = colorBoxResources.colorBoxStyle().colorBox();
        if (color != null) colorBoxStyles += " " + StyleUtils.injectBackgroundColorStyle(ColorDelphiUtils.getHexColor(color));

        if (stateBoxVisible)
            sb.appendHtmlConstant("<div class='" + stateBoxStyles + "' ></div>");
        if (colorBoxVisible)
            sb.appendHtmlConstant("<div class='" + colorBoxStyles + "' ></div>");

        // Only the value is escaped by the builder. Name, tooltips and imageUrl were escaped
        // earlier; the class names come from the style bundle.
        sb.appendHtmlConstant("<input " + name + disabled + ro + " style='" + inputStyles + "' type='" + (password ? "password" : "text") + "' value='");
        sb.appendEscaped(value);
        sb.appendHtmlConstant("' class='" + cls + "'/>");
        // The clean button sits outside the triggers cell, but its width is still subtracted
        // through getVisibleTriggersWidth.
        if (cleanButtonVisible)
            sb.appendHtmlConstant("<div class='" + style.cleanButton() + "' title = 'Очистить поле'></div>");

        // The triggers cell is written only when at least one trigger control is visible. Its
        // children are written in the order trigger, spinner, date trigger, twin trigger.
        if (triggerVisisble || twinTriggerVisible || datePickerVisible || spinnerVisible) {

            SafeHtmlBuilder triggersSb = new SafeHtmlBuilder();
            if (triggerVisisble) {
                triggersSb.appendHtmlConstant("<div class='" + style.trigger() + "'" + triggerToolTipValue + "></div>");
            }//if
            if (spinnerVisible) {
                triggersSb.append(SPLITTER_TEMPLATES.spinner(style.spinner(), style.spinnerUp(), style.spinnerDown()));
            }
            if (datePickerVisible) {
                triggersSb.appendHtmlConstant("<div class='" + style.dateTrigger() + "'></div>");
            }
            if (twinTriggerVisible) {
                // With an imageUrl, the twin trigger still carries its class but gets an inline
                // background, a fixed border and a 20px height.
                if (Strings.isNullOrEmpty(imageUrl)) {
                    triggersSb.appendHtmlConstant("<div class='" + style.twinTrigger() + "'" + twinTriggerToolTipValue + "></div>");
                } else {
                    triggersSb.appendHtmlConstant("<div class='" + style.twinTrigger() + "'" + twinTriggerToolTipValue + " style='background:" + SafeHtmlUtils.htmlEscape(imageUrl) + ";border:1px solid #7eadd9;height:20px;'></div>");
                }
            }
            sb.appendHtmlConstant("<div class='" + style.triggersCell() + "' >");
            sb.append(triggersSb.toSafeHtml());
            sb.appendHtmlConstant("</div>");
        }
        sb.appendHtmlConstant("</div>");
    }

    /**
     * Repeats render's width arithmetic using the flags of the last render, without the 150
     * default: -1 leaves the layout untouched. The wrapper width is set on the parent's first
     * child element and the input width on the first input found under the parent.
     */
    @Override
    public void onResize(XElement parent, int width, int height, boolean hideTrigger) {
        if (width != -1) {
            //WRAP
            com.google.gwt.dom.client.Element div = parent.getFirstChildElement();
            div.getStyle().setPropertyPx("width", width);
            int triggersWidth = getVisibleTriggersWidth();

            width -= 8;
            width -= triggersWidth;
            //stateBox
            width -= stateBoxVisible ? stateBoxAppearance.unchecked().getWidth() + 12 : 0;
            width -= colorBoxVisible ? 18 : 0;

            parent.selectNode("input").getStyle().setPropertyPx("width", width);
        }
    }


    /**
     * Finds the state box by the field-specific class added in render.
     */
    public Element getStateBoxElement(Element parent) {
        return parent.<XElement>cast().selectNode("." + style.stateBoxField());
    }

    /**
     * Finds the color box by the shared color-box class, so the first matching element under the
     * parent is returned.
     */
    public Element getColorBoxElement(Element parent) {
        return parent.<XElement>cast().selectNode("." + colorBoxResources.colorBoxStyle().colorBox());
    }

    public StateBoxCell.StateBoxAppearance.StateBoxStyle getStateBoxStyle() {
        return stateBoxStyle;
    }

    public void setState(StateBoxState state) {
        this.state = state;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * True only when the target lies inside the parent and itself carries the date-trigger class;
     * a nested element of the trigger does not match, because is() tests the target alone.
     */
    public boolean dateTriggerIsOrHasChild(Element parent, Element target) {
        return parent.isOrHasChild(target) && target.<XElement>cast().is("." + style.dateTrigger());
    }

    public boolean cleanButtonIsOrHasChild(Element parent, Element target) {
        return parent.isOrHasChild(target) && target.<XElement>cast().is("." + style.cleanButton());
    }

    /**
     * Adds the click class to the given element when click is true and removes it when false. The
     * other on* methods below follow the same add/remove pattern with their own classes.
     */
    public void onCleanButtonClick(XElement parent, boolean click) {
        parent.setClassName(style.cleanButtonClick(), click);
    }

    public void onDateTriggerClick(XElement parent, boolean click) {
        parent.setClassName(style.dateTriggerClick(), click);
    }

    public void onDateTriggerOver(XElement parent, boolean over) {
        parent.setClassName(style.dateTriggerOver(), over);
    }

    /**
     * The spinner tests use the same check as the date trigger: the target must lie inside the
     * parent and carry the class itself. spinnerUp and spinnerDown match the inner divs written by
     * the spinner template.
     */
    public boolean spinnerIsOrHasChild(XElement parent, XElement target) {
        return parent.isOrHasChild(target) && target.<XElement>cast().is("." + style.spinner());
    }

    public boolean spinnerUpIsOrHasChild(XElement parent, XElement target) {
        return parent.isOrHasChild(target) && target.<XElement>cast().is("." + style.spinnerUp());
    }

    public boolean spinnerDownIsOrHasChild(XElement parent, XElement target) {
        return parent.isOrHasChild(target) && target.<XElement>cast().is("." + style.spinnerDown());
    }

    public void onSpinnerUpClick(XElement parent, boolean click) {
        parent.setClassName(style.spinnerUpClick(), click);
    }

    public void onSpinnerDownClick(XElement parent, boolean click) {
        parent.setClassName(style.spinnerDownClick(), click);
    }

    public void onSpinnerUpOver(XElement parent, boolean over) {
        parent.setClassName(style.spinnerUpOver(), over);
    }

    public void onSpinnerDownOver(XElement parent, boolean over) {
        parent.setClassName(style.spinnerDownOver(), over);
    }

    public void onCleanButtonOver(XElement parent, boolean over) {
        parent.setClassName(style.cleanButtonOver(), over);
    }

    /**
     * Fills the loading template with this appearance's style.
     */
    public SafeHtml loadingHtml(String text) {
        return STIMATE_FIELD_TEMPLATES.loading(style, text);
    }

    /**
     * Sums the image widths of the visible controls. The twin trigger is measured by the inherited
     * triggerEllipsis image, the spinner by its up image only, and the clean button is counted
     * too.
     */
    private int getVisibleTriggersWidth() {
        int result = 0;
        result += triggerVisisble ? resources.triggerArrow().getWidth() : 0;
        result += twinTriggerVisible ? resources.triggerEllipsis().getWidth() : 0;
        result += datePickerVisible ? resources.dateArrow().getWidth() : 0;
        result += spinnerVisible ? resources.spinnerUp().getWidth() : 0;
        result += cleanButtonVisible ? resources.cleanButton().getWidth() : 0;
        return result;
    }

    /**
     * Adds the flags render reads beyond the combo-box options. All flags default to false and
     * imageUrl defaults to null.
     */
    public static class StimateFieldAppearanceOptions extends ActionComboBoxCell.AbiComboBoxAppearanceOptions {
        private boolean stateBoxVisible;
        private boolean spinnerVisible;
        private boolean datePickerVisible;
        private boolean colorBoxVisible;
        private boolean cleanButtonVisible;
        private boolean password;
        private String imageUrl;

        public StimateFieldAppearanceOptions() {
            super();
        }

        public StimateFieldAppearanceOptions(int width, int height, boolean readonly, String emptyText) {
            super(width, height, readonly, emptyText);
        }

        public StimateFieldAppearanceOptions(int width, int height, boolean readonly) {
            super(width, height, readonly);
        }

        public boolean isStateBoxVisible() {
            return stateBoxVisible;
        }

        public void setStateBoxVisible(boolean stateBoxVisible) {
            this.stateBoxVisible = stateBoxVisible;
        }

        public boolean isSpinnerVisible() {
            return spinnerVisible;
        }

        public void setSpinnerVisible(boolean spinnerVisible) {
            this.spinnerVisible = spinnerVisible;
        }

        public boolean isDatePickerVisible() {
            return datePickerVisible;
        }

        public void setDatePickerVisible(boolean datePickerVisible) {
            this.datePickerVisible = datePickerVisible;
        }

        public boolean isColorBoxVisible() {
            return colorBoxVisible;
        }

        public void setColorBoxVisible(boolean colorBoxVisible) {
            this.colorBoxVisible = colorBoxVisible;
        }

        public boolean isCleanButtonVisible() {
            return cleanButtonVisible;
        }

        public void setCleanButtonVisible(boolean cleanButtonVisible) {
            this.cleanButtonVisible = cleanButtonVisible;
        }

        public boolean isPassword() {
            return password;
        }

        public void setPassword(boolean password) {
            this.password = password;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }
}
