/*
 * Shows one block of a person card as a set of pages, with a toggle bar for switching pages when
 * the block has more than one. Both loadData and page switches go through loadDataInternal. It
 * stores the master record, decides whether the page must reload, picks a widget kind from the
 * page metadata and swaps that widget into the content slot. Each page's widget is built once and
 * kept in widgetsMap, while loadedRecordIds keeps the record id each page last loaded, so a cached
 * widget reloads only when the record changes. Some widget kinds are built only after a server
 * call and show a masked placeholder until it returns.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.ToggleButtonBar;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.BlockMetadata;
import ru.ralvotec.abi.gateway.core.model.PageBlockMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.PersonsAddressPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.ParamFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentViewSettingsBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.RefBooksService;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.RefBookView;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views.CurrentPostView;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views.WorkRangesView;

/**
 * The view is its own listener for the toggle bar, so pressing a page button runs onValueChange.
 */
public class BlockView extends VerticalLayoutContainer implements ValueChangeHandler<PageBlockMetadata>, DetailView {
    private final BlockMetadata blockMetadata;
    private final String module;
    private final Section section;
    private final StimateRuntimeContext masterContext;
    /**
     * Record currently shown. It is null before the first load and after clearData, and the reload
     * check in loadDataInternal treats null as forcing a reload.
     */
    private Record masterRecord;

    /**
     * Stays null when the block has a single page; getActivePage and replaceWidget check the page
     * count instead of this field.
     */
    private ToggleButtonBar<PageBlockMetadata> toggleButtonBar = null;
    /**
     * Caches the widget built for each page, keyed by the page metadata. Each getter casts the
     * entry back to the type it stored, so a page must keep mapping to the same widget kind.
     */
    private final Map<PageBlockMetadata, IsWidget> widgetsMap = new HashMap<PageBlockMetadata, IsWidget>();
    /**
     * Record id each page last loaded, used to tell whether a cached widget holds data for another
     * record.
     */
    private final Map<PageBlockMetadata, Object> loadedRecordIds = new HashMap<PageBlockMetadata, Object>();

    public BlockView(String module, Section section, BlockMetadata blockMetadata) {
        this.module = module;
        this.section = section;
        this.blockMetadata = blockMetadata;
        // Context for this section with an empty second value; its active id follows the master
        // record and is handed to ref book pages.
        this.masterContext = new StimateRuntimeContext(section.getId().toString(), "");
        // Only multi-page blocks get a toggle bar, added as child 0 with full width and its own
        // height; replaceWidget relies on that position.
        if (blockMetadata.getPages().length > 1) {
            toggleButtonBar = new ToggleButtonBar<PageBlockMetadata>();
            toggleButtonBar.addValueChangeHandler(this);
            for (PageBlockMetadata pageBlockMetadata : blockMetadata.getPages()) {
                toggleButtonBar.addToggleButton(pageBlockMetadata.getCaption(), pageBlockMetadata);
            }
            add(toggleButtonBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
            // Pressing the first page up front gives getActivePage a value before any record is
            // loaded.
            toggleButtonBar.setPressedToggleButton(blockMetadata.getPages()[0], true);
        }
    }

    /**
     * Builds the address panel on the first visit and loads it at once; later visits reload it
     * only when needReload is set.
     */
    private Widget getPersonsAddressPanel(final PageBlockMetadata pageBlockMetadata, boolean needReload) {
        PersonsAddressPanel personsAddressPanel;
        if (widgetsMap.containsKey(pageBlockMetadata)) {
            personsAddressPanel = (PersonsAddressPanel) widgetsMap.get(pageBlockMetadata);
            if (needReload) {
                personsAddressPanel.loadData(masterRecord);
            }
        } else {
            personsAddressPanel = new PersonsAddressPanel();
            widgetsMap.put(pageBlockMetadata, personsAddressPanel);
            personsAddressPanel.loadData(masterRecord);
        }
        return personsAddressPanel;
    }

    private Widget getPropertiesGrid(final PageBlockMetadata pageBlockMetadata, boolean needReload) {
        SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid;
        if (widgetsMap.containsKey(pageBlockMetadata)) {
            propertiesGrid = (SimpleStimatePropertiesGrid<StimateFieldProperty>) widgetsMap.get(pageBlockMetadata);
            if (needReload) {
                propertiesGrid.reload();
            }
        } else {
            // The subclass routes loading and editing through this block's masterRecord field,
            // read when each call runs, so it follows later loadData calls.
            propertiesGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(), pageBlockMetadata.getPath()) {
                @Override
                protected void loadPropertyStore(final BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, final AsyncCallback<Void> callback) {
                    // Tells the server which tab is opened for the record, with tag falling back
                    // to "0" when it is null or empty. Then it fetches parameter metadata with the
                    // "Items" argument.
                    RpcRequest request = new RpcRequest(BlockView.this.module, "PersonTabChange")
                            .addParameter("ID", masterRecord.getRecordId())
                            .addParameter("prm", pageBlockMetadata.getPrm())
                            .addParameter("tag", !Strings.isNullOrEmpty(pageBlockMetadata.getTag()) ? pageBlockMetadata.getTag() : "0")
                            .addParameter("CLSID", pageBlockMetadata.getClsid())
                            .addParameter("ProgID", pageBlockMetadata.getProgId())
                            .addParameter("Path", pageBlockMetadata.getPath())
                            .addParameter("SectionID", section.getId());
                    SalaryRpc.Async.getParamMetadata(request, "Items", new ClientAsyncCallback<ParamMetadata[]>() {
                        @Override
                        protected void success(ParamMetadata[] result) {
                            // Fills the grid's store first and only then completes the callback,
                            // so the grid sees loading end with the data already in place.
                            PropertyGridHelper.fillProperyStore(propertiesGrid, result, true);
                            callback.onSuccess(null);
                        }
                    });
                }

                @Override
                protected RpcRequest createSetPropertyRequest(StimateFieldProperty fp, String id, String text, Integer checkState, Integer listIndex, boolean textChanged, String module) {
                    // Every property change sent from this grid carries the master record id as
                    // GroupID.
                    return super.createSetPropertyRequest(fp, id, text, checkState, listIndex, textChanged, module).addParameter("GroupID", masterRecord.getRecordId());
                }

                @Override
                protected ParamFieldCell createFieldCell(StimateFieldProperty prop) {
                    return new ParamFieldCell(prop, path);
                }
            };
            widgetsMap.put(pageBlockMetadata, propertiesGrid);
            // A new grid loads only if a record is already held. Otherwise the next loadData finds
            // masterRecord null, sets needReload and reloads it through the cached branch.
            if (masterRecord != null) propertiesGrid.reload();
        }

        return propertiesGrid;
    }

    /**
     * Unlike the grid, a first visit sends the tab-change command, creates the view only in the
     * callback and returns a masked placeholder meanwhile. The page stays out of widgetsMap until
     * the reply, so a second visit before then sends the command again. A held record is expected,
     * since its id is read both before and after the call.
     */
    private Widget getDocumentsView(final PageBlockMetadata pageBlockMetadata, boolean needReload) {
        if (widgetsMap.containsKey(pageBlockMetadata)) {
            DocumentsView documentsView = (DocumentsView) widgetsMap.get(pageBlockMetadata);
            if (needReload) {
                documentsView.loadData(masterRecord.getRecordId());
            }
            return documentsView;
        } else {
            RpcRequest request = new RpcRequest(module, "PersonTabChange")
                    .addParameter("ID", masterRecord.getRecordId())
                    .addParameter("prm", pageBlockMetadata.getPrm())
                    .addParameter("tag", !Strings.isNullOrEmpty(pageBlockMetadata.getTag()) ? pageBlockMetadata.getTag() : "0")
                    .addParameter("CLSID", pageBlockMetadata.getClsid())
                    .addParameter("ProgID", pageBlockMetadata.getProgId());
            TableRpc.Async.sendCommand(request, new ClientAsyncCallback<Void>() {
                @Override
                protected void success(Void result) {
                    DocumentsView documentsView = new DocumentsView(new DocumentViewSettingsBuilder()
                            .objType(pageBlockMetadata.getObjType())
                            .sectionId(section.getId())
                            .showFilter(false)
                            .build());
                    widgetsMap.put(pageBlockMetadata, documentsView);
                    documentsView.loadData(masterRecord.getRecordId());
                    // This swaps the placeholder for the real view only if this page is still the
                    // one shown.
                    if (pageBlockMetadata.equals(getActivePage())) replaceWidget(documentsView);
                }
            });
            // Masked placeholder shown until the view is created
            VerticalLayoutContainer widget = new VerticalLayoutContainer();
            Mask.mask(widget, "Загрузка...");
            return widget;
        }
    }

    private Widget getRefBookView(final PageBlockMetadata pageBlockMetadata, boolean needReload) {
        if (widgetsMap.containsKey(pageBlockMetadata)) {
            // The view is cached as a RefBookView, so its widget is taken through asWidget on
            // every visit.
            RefBookView<?> refBookView = (RefBookView) widgetsMap.get(pageBlockMetadata);
            if (needReload) {
                refBookView.getRecordSetControl().reload();
            }
            return refBookView.asWidget();
        } else {
            // Metadata is fetched by section id and the page's module. In the callback
            // masterContext gets the current record id before the settings are built around it.
            RefBooksService.Async.getRefBookMetadata(section.getId().toString(), pageBlockMetadata.getModule(), null, null, new ClientAsyncCallback<RefBookMetadata>() {
                @Override
                protected void success(RefBookMetadata result) {
                    masterContext.setActiveId(masterRecord.getRecordId());
                    RefBookView.RefBookSettings<RefBookMetadata> settings = new RefBookView.RefBookSettings<RefBookMetadata>(pageBlockMetadata.getModule(), result, masterContext, null);
                    RefBookView<RefBookMetadata> bookView = new RefBookView<RefBookMetadata>(settings);
                    widgetsMap.put(pageBlockMetadata, bookView);
                    if (pageBlockMetadata.equals(getActivePage())) replaceWidget(bookView.asWidget());
                }
            });
            VerticalLayoutContainer widget = new VerticalLayoutContainer();
            Mask.mask(widget, "Загрузка...");
            return widget;
        }
    }

    /**
     * Follows the documents page pattern: a tab-change command first, then the view built in the
     * callback from the record held at that moment.
     */
    private Widget getCurrentStaffView(final PageBlockMetadata pageBlockMetadata, boolean needReload) {
        if (widgetsMap.containsKey(pageBlockMetadata)) {
            CurrentPostView currentPostView = (CurrentPostView) widgetsMap.get(pageBlockMetadata);
            if (needReload) {
                currentPostView.loadData(masterRecord);
            }
            return currentPostView;
        } else {
            RpcRequest request = new RpcRequest(module, "PersonTabChange")
                    .addParameter("ID", masterRecord.getRecordId())
                    .addParameter("prm", pageBlockMetadata.getPrm())
                    .addParameter("tag", !Strings.isNullOrEmpty(pageBlockMetadata.getTag()) ? pageBlockMetadata.getTag() : "0")
                    .addParameter("CLSID", pageBlockMetadata.getClsid())
                    .addParameter("ProgID", pageBlockMetadata.getProgId());
            TableRpc.Async.sendCommand(request, new ClientAsyncCallback<Void>() {
                @Override
                protected void success(Void result) {
                    CurrentPostView currentPostView = new CurrentPostView(masterRecord);
                    widgetsMap.put(pageBlockMetadata, currentPostView);
                    if (pageBlockMetadata.equals(getActivePage())) replaceWidget(currentPostView);
                }
            });
            VerticalLayoutContainer widget = new VerticalLayoutContainer();
            Mask.mask(widget, "Загрузка...");
            return widget;
        }
    }

    private Widget getWorkRangeView(final PageBlockMetadata pageBlockMetadata, boolean needReload) {
        WorkRangesView workRangesView;
        if (widgetsMap.containsKey(pageBlockMetadata)) {
            workRangesView = (WorkRangesView) widgetsMap.get(pageBlockMetadata);
            // The first visit passes the record to the constructor; later visits call loadData
            // only when needReload is set.
            if (needReload) workRangesView.loadData(masterRecord);
        } else {
            workRangesView = new WorkRangesView(section.getId(), masterRecord);
            widgetsMap.put(pageBlockMetadata, workRangesView);
        }
        return workRangesView;
    }

    private void loadDataInternal(Record masterRecord, final PageBlockMetadata pageBlockMetadata) {
        // A reload is needed when no record was held before or the record id differs from the one
        // this page last loaded. Passing null after a record was held gives false, so cached
        // widgets keep their old data.
        Object loadedId = loadedRecordIds.get(pageBlockMetadata);
        // For example, if a page last loaded id 5, loading record 7 gives true and the page
        // reloads, while loading record 5 again gives false and the cached widget is shown as is.
        boolean needReload = this.masterRecord == null || loadedId == null || (masterRecord != null && !loadedId.equals(masterRecord.getRecordId()));
        // The id is stored only for a non-null record, so clearing never erases what a page last
        // loaded.
        if (masterRecord != null) loadedRecordIds.put(pageBlockMetadata, masterRecord.getRecordId());
        this.masterRecord = masterRecord;
        this.masterContext.setActiveId(masterRecord != null ? masterRecord.getRecordId() : null);
        Widget widget = null;
        // The checks run in this order, so a page with both objType and path becomes a documents
        // view. A page matching none gets an empty container, which is never cached.
        if (pageBlockMetadata.getObjType() != null) { //DocumentsView
            widget = getDocumentsView(pageBlockMetadata, needReload);
        } else if (pageBlockMetadata.getPath() != null) { //PersonProperties
            widget = getPropertiesGrid(pageBlockMetadata, needReload);
        } else if (pageBlockMetadata.getModule() != null) { //RefBookView
            widget = getRefBookView(pageBlockMetadata, needReload);
        } else if ("{C83806B3-80D6-4983-A53D-1FA792B60130}".equals(pageBlockMetadata.getClsid())) { //PersonsAddressesPanel
            widget = getPersonsAddressPanel(pageBlockMetadata, needReload);
        } else if ("{D370E2F6-166E-4519-8A55-7A582F73F533}".equals(pageBlockMetadata.getClsid())) { //CurrentPostView
            widget = getCurrentStaffView(pageBlockMetadata, needReload);
        } else if ("{2A10A1C9-DAA5-42ED-A452-AB062FA33064}".equals(pageBlockMetadata.getClsid())) { //WorkRangesView
            widget = getWorkRangeView(pageBlockMetadata, needReload);
        } else {
            widget = new VerticalLayoutContainer();
        }
        // Placeholders from the async getters are put in here, and their callbacks swap them out
        // again only if the page is still active.
        replaceWidget(widget);
    }

    /**
     * Single-page blocks have no toggle bar, so all children are cleared. In multi-page blocks
     * child 0 is the toggle bar and child 1, if present, the current page widget, so only that
     * child is removed. The new widget fills the width and the remaining height, and forceLayout
     * lays the container out again.
     */
    private void replaceWidget(Widget widget) {
        if (blockMetadata.getPages().length == 1) {
            clear();
        } else {
            if (getChildren().size() == 2) remove(1);
        }
        add(widget, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

        forceLayout();
    }


    @Override
    public void clearData() {
        this.masterRecord = null;
        Mask.mask(this, null);
    }

    @Override
    public void loadData(Record masterRecord) {
        // Loads whichever page is active, then lifts the mask set by clearData.
        loadDataInternal(masterRecord, getActivePage());
        Mask.unmask(this);
    }

    private PageBlockMetadata getActivePage() {
        // Single-page blocks never build the toggle bar, so their only page is returned directly.
        return blockMetadata.getPages().length == 1 ? blockMetadata.getPages()[0] : toggleButtonBar.getPressedButtonId();
    }

    @Override
    public void onValueChange(ValueChangeEvent<PageBlockMetadata> event) {
        // A page switch keeps the current record; the new page reloads only if it last loaded a
        // different id or none at all.
        loadDataInternal(masterRecord, event.getValue());
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void setEditable(boolean editable) {

    }

    public boolean isEditing() {
        throw new UnsupportedOperationException("Не реализовано");
    }
}
