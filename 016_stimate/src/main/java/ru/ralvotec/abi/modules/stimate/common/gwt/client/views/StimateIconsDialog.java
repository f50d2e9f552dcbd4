/*
 * Dialog that shows a grid of icon thumbnails and returns the chosen icon as a 1-based number,
 * with 0 meaning no icon. Icons are loaded only after the dialog is first attached. An RPC returns
 * a count, the store is filled with 16x16 icons in index order, and the remembered number is then
 * selected. A selection handler keeps selectedIconIndex in step with the view. selectIcon can set
 * the number before or after attach, and getSelection returns the field as it stands.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safecss.shared.SafeStyles;
import com.google.gwt.safecss.shared.SafeStylesUtils;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.sencha.gxt.cell.core.client.SimpleSafeHtmlCell;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.XTemplates;
import com.sencha.gxt.core.client.resources.CommonStyles;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.theme.base.client.listview.ListViewCustomAppearance;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.ListView;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbiSelectDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.StimateClientInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.model.StimateIcon;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.ResourcesRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;

/**
 * Диалог выбора иконки
 *
 */
public class StimateIconsDialog extends AbiSelectDialog<Integer> {

    /**
     * CSS bundle supplying the class names used by both the list appearance and the item template.
     */
    interface Resources extends ClientBundle {
        @Source("StimateIconsDialog.css")
        Style css();
    }

    interface Style extends CssResource {
        String over();

        String select();

        String thumb();

        String thumbWrap();
    }

    interface Renderer extends XTemplates {
        /**
         * Each item is a thumbnail div sized from the icon, with the icon's background style and
         * its index as tooltip, followed by a caption showing the index.
         */
        @XTemplate("<div class='{style.thumb}'><div style='{background}; display:block; width: {photo.width}px; height: {photo.height}px;' title='{photo.index}'></div></div>" +
            "<span class='x-editable'>{photo.index}</span>")
        SafeHtml renderItem(StimateIcon photo, Style style, SafeStyles background);
    }

    private static final Resources RESOURCES = GWT.create(Resources.class);

    private static final Style STYLE = RESOURCES.css();

    private static final Renderer RENDERER = GWT.create(Renderer.class);

    private ListStore<StimateIcon> store;
    private ListView<StimateIcon, StimateIcon> view;

    /**
     * 1-based icon number, with 0 for none. It is kept even before any icons exist, so the value
     * chosen at construction survives until loading.
     */
    private int selectedIconIndex = 0;

    static {
        // Injected once when the class loads, before any dialog renders items that use these
        // classes.
        STYLE.ensureInjected();
    }

    public StimateIconsDialog(int selectedIconIndex) {
        this();
        // Only the field is set here, because the store is still empty; the selection is applied
        // after icons load in onAfterFirstAttach.
        this.selectedIconIndex = selectedIconIndex;
    }

    public StimateIconsDialog() {
        super();
        this.setPredefinedButtons(PredefinedButton.OK, PredefinedButton.CANCEL);
        this.setWidth(500);
        this.setHeight(500);
        this.setMaximizable(true);
        this.setHeadingText("Выберите изображение");

        ModelKeyProvider<StimateIcon> kp = new ModelKeyProvider<StimateIcon>() {
            @Override
            public String getKey(StimateIcon item) {
                // The icon's index becomes the store key, so icon 7 has the key "7".
                return Integer.toString(item.getIndex());
            }
        };

        store = new ListStore<StimateIcon>(kp);

        // The selector "." + thumbWrap lets the list view find item elements; the over and select
        // classes mark hover and selection.
        ListViewCustomAppearance<StimateIcon> appearance = new ListViewCustomAppearance<StimateIcon>("." + STYLE.thumbWrap(), STYLE.over(), STYLE.select()) {
            @Override
            public void renderEnd(SafeHtmlBuilder builder) {
                // Appends a div with the common clear class after all items.
                String markup = new StringBuilder("<div class=\"").append(CommonStyles.get().clear()).append("\"></div>")
                    .toString();
                builder.appendHtmlConstant(markup);
            }

            @Override
            public void renderItem(SafeHtmlBuilder builder, SafeHtml content) {
                    // Wraps each item in the thumbWrap div that the appearance's selector looks
                    // for; without it the view could not locate items for hover or selection.
                    builder.appendHtmlConstant("<div class='" + STYLE.thumbWrap() + "' style='border: 1px solid white'>");
                    builder.append(content);
                    builder.appendHtmlConstant("</div>");
            }
        };

        view = new ListView<StimateIcon, StimateIcon>(store,
            new IdentityValueProvider<StimateIcon>(), appearance);


        view.setCell(new SimpleSafeHtmlCell<StimateIcon>(new AbstractSafeHtmlRenderer<StimateIcon>() {
            @Override
            public SafeHtml render(StimateIcon object) {
                return RENDERER.renderItem(object, STYLE,
                        SafeStylesUtils.fromTrustedNameAndValue("background", StimateIconsHelper.getBackgroundStyle(object)));
            }
        }));

        view.getSelectionModel().addSelectionHandler(new SelectionHandler<StimateIcon>() {

            @Override
            public void onSelection(SelectionEvent<StimateIcon> event) {
                if (event.getSelectedItem() != null) {
                    // Store positions are 0-based and icons are added as 1, 2, 3… in order, so
                    // position + 1 equals the icon's number; the first item gives 1.
                    selectedIconIndex = store.indexOf(event.getSelectedItem()) + 1;
                } else {
                    // A null selected item resets the number to 0.
                    selectedIconIndex = 0;
                }
            }
        });

        view.setBorders(true);
        add(view);
    }

    @Override
    protected void onAfterFirstAttach() {
        super.onAfterFirstAttach();

        Mask.mask(this, "Загрузка информации об иконках...");
        // The loop runs from 1 up to but excluding the returned count, so a count of 5 adds icons
        // 1 to 4.
        ResourcesRpc.Async.getImagesCount(StimateClientInfo.getConfiguration().getConfigId(), "161601", new BaseAsyncCallback<Integer>(this) {
            @Override
            protected void success(Integer result) {
                for (int i = 1; i < result; i++) {
                    store.add(new StimateIcon(16, 16, i));
                }

                // Reapplies the remembered number once items exist; for example, number 3 selects
                // store position 2.
                if (selectedIconIndex > 0) {
                    view.getSelectionModel().select(selectedIconIndex - 1, false);
                }
            }
        });
    }

    /**
     * Выбор элемента по номеру
     * @param iconIndex (нумерация начиная с 1)
     */
    public void selectIcon(int iconIndex) {
        // Always stored. It is pushed into the view only when the dialog is attached; otherwise
        // the stored value is applied after the icons load.
        this.selectedIconIndex = iconIndex;

        if (isAttached()) {
            if (iconIndex > 0) {
                view.getSelectionModel().select(selectedIconIndex - 1, false);
            } else {
                // A number of 0 or below clears the view's selection.
                view.getSelectionModel().deselectAll();
            }
        }
    }

    @Override
    public Integer getSelection() {
        // Returns the field directly, so it can be non-zero even if the icon list never loaded.
        return selectedIconIndex;
    }
}
