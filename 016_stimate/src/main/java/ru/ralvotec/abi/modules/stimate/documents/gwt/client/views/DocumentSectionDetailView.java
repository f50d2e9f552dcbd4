/*
 * Shows a document section embedded in a detail panel. It swaps in a concrete detail view chosen
 * by the page each record returns. loadData fetches the section page for the record. A change of
 * page object type or record replaces the inner view; otherwise the current one is just reloaded.
 * Only the SECTION_TYPE_DOCUMENT guid is supported, and it gets a grid built through the shared
 * factory. Every other DetailView call is forwarded to the current delegate, which is a no-op view
 * until the first successful build.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;

import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailSectionPage;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DelegatingDetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer.BaseTableMetadataHierarchyItem;
import ru.ralvotec.common.shared.util.SafeUtils;

@SuppressWarnings("rawtypes")
class DocumentSectionDetailView extends CompositeLayout implements DetailView {

    /**
     * Only a section guid equal to this value can be built. Any other guid fails through the
     * callback.
     */
    private static final String SECTION_TYPE_DOCUMENT = "{03338F11-FC1E-11D4-A605-0000E8D9CBDB}";

    private final DocumentDetailViewFactory detailViewFactory;
    private final BaseTableMetadataHierarchyItem hierarchyItem;
    private final DocumentDetailMetadata sectionMetadata;
    private String sectionTypeGuid;
    private String sectionId;
    private String sectionObjType;
    /**
     * The object type and record id last built for. Together they decide whether the next load can
     * reuse the delegate.
     */
    private String currentSectionObjType;
    private Object currentRecordId;

    private SimpleContainer container;
    private DetailView delegate = DetailView.NO_OP_DETAIL_VIEW;

    DocumentSectionDetailView(DocumentDetailViewFactory detailViewFactory, final BaseTableMetadataHierarchyItem hierarchyItem, DocumentContext documentContext) {
        this.detailViewFactory = detailViewFactory;
        this.hierarchyItem = hierarchyItem;
        this.sectionMetadata = (DocumentDetailMetadata) hierarchyItem.getBaseTableMetadata();
        this.sectionTypeGuid = sectionMetadata.getSectionGuid();
        this.sectionObjType = sectionMetadata.getObjType();
        int masterSectionId = SafeUtils.toInteger(documentContext.getSectionId());
        int detailObjType = SafeUtils.toInteger(sectionObjType);
        // Combines the detail object type and the master section id. For example, type 12 and
        // section 3 give 12 × 10000 + 3 = 120003. The page request, the metadata request and the
        // grid context all use this id.
        this.sectionId = String.valueOf(detailObjType * 10000 + masterSectionId);

        container = new SimpleContainer();
        initWidget(container);
    }

    /**
     * Each load first requests the "get" page for the record. The inner view is chosen or reloaded
     * only once that page arrives.
     */
    @Override
    public void loadData(final Record record) {
        DocumentContext sectionPageContext = DocumentContext.forDetails(sectionObjType, sectionId, record.getRecordId());
        DocumentsService.Async.handlePage("get", sectionPageContext, new BaseAsyncCallback<DocumentDetailSectionPage>() {

            @Override
            protected void success(DocumentDetailSectionPage page) {
                onPageMetadataLoaded(record, page);
            }
        });
    }

    /**
     * This and the following overrides forward to the current delegate. Before a view is built
     * they reach the no-op view.
     */
    @Override
    public void setEditable(boolean editable) {
        delegate.setEditable(editable);
    }

    @Override
    public boolean isDirty() {
        return delegate.isDirty();
    }

    @Override
    public boolean isEditable() {
        return delegate.isEditable();
    }

    @Override
    public void clearData() {
        delegate.clearData();
    }

    @Override
    public void markDirty() {
        delegate.markDirty();
    }

    @Override
    public boolean supportLazyLoad() {
        return delegate.supportLazyLoad();
    }

    @Override
    public boolean isReadyToReload() {
        return delegate.isReadyToReload();
    }

    private void onPageMetadataLoaded(Record record, DocumentDetailSectionPage page) {
        // The same type and record as before reuses the current delegate and just reloads it.
        if (Objects.equals(currentSectionObjType, page.getObjType()) && Objects.equals(currentRecordId, record.getRecordId())) {
            delegate.loadData(record);
        } else {
            currentSectionObjType = page.getObjType();
            currentRecordId = record.getRecordId();
            // The old view is removed before a new one is requested. Calls made while the request
            // is pending go to the no-op view.
            if (delegate != DetailView.NO_OP_DETAIL_VIEW) {
                delegate = DetailView.NO_OP_DETAIL_VIEW;
                container.clear();
            }
            // An empty page object type leaves the section empty and builds no view.
            if (!Strings.isNullOrEmpty(currentSectionObjType)) {
                createDetailView(record, page, new BaseAsyncCallback<DetailView>() {

                    @Override
                    protected void success(DetailView detailView) {
                        // The view is shown and laid out before it becomes the delegate and loads
                        // the record.
                        container.setWidget(detailView);
                        container.forceLayout();
                        delegate = detailView;
                        delegate.loadData(record);
                    }
                });
            }
        }
    }

    private void createDetailView(final Record record, DocumentDetailSectionPage page, final AsyncCallback<DetailView> callback) {
        if (SECTION_TYPE_DOCUMENT.equals(this.sectionTypeGuid)) {
            createDocumentGridDetailView(record, page, callback);
        } else {
            callback.onFailure(new IllegalArgumentException("Неподдерживаемый тип встраиваемой в детализацию документа секции " + sectionId));
        }
    }

    private void createDocumentGridDetailView(final Record record, DocumentDetailSectionPage page, final AsyncCallback<DetailView> callback) {
        final String pageObjType = page.getObjType();
        DocumentsService.Async.getDocumentDetailMetadata(sectionId, pageObjType, new BaseAsyncCallback<DocumentDetailMetadata>() {

            @Override
            protected void success(DocumentDetailMetadata metadata) {
                // Copies the section guid onto the fetched metadata. The factory then treats it as
                // a section detail when it decides on selection wiring and the record set control.
                metadata.setSectionGuid(sectionMetadata.getSectionGuid());
                DocumentContext detailContext = DocumentContext.forDetails(pageObjType, sectionId, record.getRecordId());
                DocumentGridDetailView gridView = detailViewFactory.createDocumentGridDetailView(hierarchyItem, metadata, detailContext);
                DetailView result = new DelegatingDetailView(gridView) {

                    @Override
                    public void loadData(Record config) {
                        // The record id is already fixed in the detailContext built above, so the
                        // wrapper passes null to the grid instead of the outer record.
                        super.loadData(null);
                    }
                };
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable caught) {
                callback.onFailure(caught);
            }
        });
    }
}
