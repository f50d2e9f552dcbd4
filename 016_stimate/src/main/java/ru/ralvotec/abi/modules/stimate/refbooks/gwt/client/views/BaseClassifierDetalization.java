/*
 * Builds the detail tabs of a classifier master record, one tab per name in details, each
 * described by a SimpleTableMetadata made from that name. On every master record load, a
 * BaseDetailView sends one request to the configured module and token. The request carries the
 * record's ID, the section, the master object type and the detail's caption. The view then picks
 * the widget to show from the CLSID entry of the returned string map, and falls back to a
 * placeholder label when no widget matches.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ParamsView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.BaseDetalization;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentGridDetailView;

public class BaseClassifierDetalization extends BaseDetalization<BaseTableMetadata<?>> {

  /**
   * These four values are passed unchanged to every detail view that createDetailView builds.
   */
  protected final String module;
  protected final String token;
  protected final String sectionId;
  protected final String masterObjType;

  /**
   * Wraps each detail name in its own metadata, keeping the given order; an empty array gives no
   * details.
   */
  static private BaseTableMetadata<?>[] createMetadata(String[] details) {
    ArrayList<BaseTableMetadata<?>> list = new ArrayList<>(0);
    for (String detail : details) {
      list.add(new SimpleTableMetadata(detail));
    }
    return list.toArray(new BaseTableMetadata[0]);
  }

  /**
   * A single detail tab whose content is rebuilt each time loadData is called.
   */
  static class BaseDetailView extends CompositeLayout implements DetailView {

    private final VerticalLayoutContainer wrapContainer = new VerticalLayoutContainer();
    private boolean editable;
    /**
     * Counts loadData calls. A reply is used only if no newer load has started since its request
     * was sent, so a slow reply for an earlier master record can't replace the current record's
     * view.
     */
    private int requestSeq;
    protected BaseTableMetadata<?> metadata;
    protected String module;
    protected String token;
    protected String sectionId;
    protected String masterObjType;

    BaseDetailView(BaseTableMetadata<?> metadata, String module, String token, String sectionId, String masterObjType) {
      this.metadata = metadata;
      this.module = module;
      this.token = token;
      this.sectionId = sectionId;
      this.masterObjType = masterObjType;
      initWidget(wrapContainer);
    }

    @Override
    public void clearData() {

    }

    @Override
    public boolean isEditable() {
      return editable;
    }

    @Override
    public void loadData(final Record masterModel) {
      // Removes the old content and masks the container until the reply arrives.
      wrapContainer.clear();
      Mask.mask(wrapContainer, "загрузка...");
      final String masterRecordId = masterModel.getRecordId();
      final int seq = ++requestSeq;
      RpcRequest request = new RpcRequest(module, token)
          .addParameter("ID", masterRecordId)
          .addParameter("SectionID", sectionId)
          .addParameter("ObjType", masterObjType)
          .addParameter("Name", metadata.getCaption()
          );
      StimateCommonRpc.Async.sendCommandsReturnHashMap(new RpcRequest[]{request}, ";Params",
          new BaseAsyncCallback<HashMap<String, String>>() {
            @Override
            protected void success(HashMap<String, String> result) {
              if (seq != requestSeq)
                return;
              // A null view, from a missing, empty or unknown CLSID, is replaced by a label saying
              // the interface is under development.
              IsWidget view = createView(masterModel, result);
              if (view == null)
                view = new Label("Интерфейс находится в разработке");
              wrapContainer.add(view, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
              wrapContainer.forceLayout();
              Mask.unmask(wrapContainer);
            }
          }
      );
    }

    @Override
    public void setEditable(boolean editable) {
      this.editable = editable;
    }

    /**
     * Returns the widget for the CLSID in params, or null when the CLSID is missing, empty or not
     * one of the three values handled. Each case reads its own extra keys: ObjType for the
     * classifier view; Module, Token and Path for the params view; ObjType and ParentID for the
     * document grid.
     */
    protected IsWidget createView(Record masterModel, Map<String, String> params) {
      String clsId = params.get("CLSID");
      if (Strings.isNullOrEmpty(clsId)) {
        return null;
      }

      switch (clsId) {
        case "{37912C20-59B2-415F-8F59-DE7F85AABB00}":
          return new ClassifierView("clsbook", sectionId, params.get("ObjType"));

        case "{D8402CE6-6582-4F0D-A82D-C2D9CA73F79E}": {
          // Without a Module entry the params view is built from Path alone; otherwise Module and
          // Token are passed as well.
          if (Strings.isNullOrEmpty(params.get("Module"))) {
            return new ParamsView(params.get("Path"));
          } else {
            return new ParamsView(params.get("Module"), params.get("Token"), params.get("Path"));
          }
        }

        case "{48C155C0-1336-11D6-9CF2-DB1D5BC3046D}": {
          String parentId = params.get("ParentID");
          // The grid always reports the ParentID from params as its parent, whichever record it is
          // asked about, and it is loaded with the master record before it is returned.
          DocumentGridDetailView dgdv = new DocumentGridDetailView(null,
              DocumentContext.forDetails(params.get("ObjType"), sectionId, parentId), null, false) {
            @Override
            protected String getParentId(Record r) {
              return parentId;
            }
          };
          dgdv.loadData(masterModel);
          return dgdv;
        }
        default:
          return null;
      }
    }
  }

  public BaseClassifierDetalization(String module, String token, String[] details, String sectionId, String masterObjType) {
    super(createMetadata(details));
    this.module = module;
    this.token = token;
    this.sectionId = sectionId;
    this.masterObjType = masterObjType;
  }

  /**
   * Every detail view shares this detalization's module, token, section and master object type.
   */
  @Override
  protected BaseDetailView createDetailView(BaseTableMetadata<?> detailMetadata) {
    return new BaseDetailView(detailMetadata, module, token, sectionId, masterObjType);
  }
}
