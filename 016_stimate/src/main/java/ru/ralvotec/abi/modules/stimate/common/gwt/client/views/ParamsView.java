/*
 * Builds a parameter editor: a property grid filled from parameter metadata fetched for a path,
 * with an optional column of dialog buttons to its right. Construction starts the load. Each load
 * rebuilds the buttons, calls the onParamMetadataLoaded hook, fills the property store and then
 * reports success to the grid. A pressed button sends a DialogButtonClick command carrying its
 * position-based id and the program id.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.DialogButtonMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.ParamFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;

public class ParamsView implements IsWidget
{
  /**
   * Key under which each button stores its metadata, letting one shared select handler tell which
   * button was pressed.
   */
  private static final String DIALOG_BUTTON_METADATA_KEY = "__abiDBMK";

  private SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid;
  private final HorizontalLayoutContainer container = new HorizontalLayoutContainer();
  private VerticalLayoutContainer buttonsContainer;
  private final String programId;

  /**
   * Shorter constructors default the module to "programs", the token to "GetParamDialog" and the
   * program id to null.
   */
  public ParamsView(final String path)
  {
    this("programs", "GetParamDialog", path);
  }
  
  public ParamsView(final String path, String programId)
  {
    this("programs", "GetParamDialog", path, programId);
  }

  public ParamsView(final String module, final String token, final String path)
  {
    this(module, token, path, null);
  }

  public ParamsView(final String module, final String token, final String path, String programId)
  {
    this.programId = programId;
    this.propertiesGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.<StimateFieldProperty>createPropertyStore(), path)
    {
      @Override
      protected ParamFieldCell createFieldCell(StimateFieldProperty prop)
      {
        return new ParamFieldCell(prop, this.path);
      }

      @Override
      protected void loadPropertyStore(final BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, final AsyncCallback<Void> callback)
      {
        // The metadata request names the module and token given to the constructor and passes the
        // grid's path as the "path" parameter.
        StimateCommonRpc.Async.getParamsMetadata(new RpcRequest(module, token).addParameter("path", this.path), new BaseAsyncCallback<ParamsMetadata>(this)
        {
          @Override
          protected void success(ParamsMetadata result)
          {
            initButtons(result);
            onParamMetadataLoaded(result);
            PropertyGridHelper.fillProperyStore(propertiesGrid, result.getItems(), true);
            // Signalled only after the store is filled, so the grid continues with the new
            // properties in place.
            callback.onSuccess(null);
          }
        });
      }
    };
    propertiesGrid.setBorders(true);
    container.add(propertiesGrid, new HorizontalLayoutContainer.HorizontalLayoutData(1d, 1d));

    propertiesGrid.reload();
  }

  @Override
  public Widget asWidget()
  {
    return container;
  }

  protected void initButtons(ParamsMetadata metadata)
  {
    if(metadata.getButtons() != null && metadata.getButtons().length > 0)
    {
      // The button column is added to the container once; later loads with buttons clear and
      // refill it.
      if(buttonsContainer == null)
      {
        buttonsContainer = new VerticalLayoutContainer();
        // Width -1 lets the column take its own width while height 1 fills the container; the 10
        // px left margin separates it from the grid.
        HorizontalLayoutContainer.HorizontalLayoutData hld = new HorizontalLayoutContainer.HorizontalLayoutData(-1d, 1d);
        hld.setMargins(new Margins(0, 0, 0, 10));
        container.add(buttonsContainer, hld);
      }
      else
      {
        buttonsContainer.clear();
      }
      for(int i = 0; i < metadata.getButtons().length; i++)
      {
        DialogButtonMetadata bm = metadata.getButtons()[i];
        // Ids are 1-based positions counting hidden entries too, e.g. with the second of three
        // hidden the shown buttons send ids 1 and 3.
        bm.setId(String.valueOf(i + 1));
        if(bm.isHidden() || Strings.isNullOrEmpty(bm.getCaption()))
        {
          // Hidden or captionless entries keep their slot as a 16 px blank label, so the column
          // holds one row per entry.
          Label label = new Label();
          label.setHeight("16px");
          buttonsContainer.add(label);
        }
        else
        {
          TextButton button = new TextButton(bm.getCaption());
          button.setData(DIALOG_BUTTON_METADATA_KEY, bm);
          button.addSelectHandler(this::onButtonSelect);
          buttonsContainer.add(button);
        }
      }
      
      container.forceLayout();
    }
  }

  /**
   * Hook for subclasses, run after the buttons are built and before the property store is filled.
   */
  protected void onParamMetadataLoaded(ParamsMetadata result)
  {
  }

  private void onButtonSelect(SelectEvent event)
  {
    DialogButtonMetadata bm = (DialogButtonMetadata)((TextButton)event.getSource()).getData(DIALOG_BUTTON_METADATA_KEY);
    if(bm != null)
    {
      RpcRequest rpcRequest = new RpcRequest("programs", "DialogButtonClick");
      rpcRequest.addParameter("Path", "Default");
      rpcRequest.addParameter("ID", bm.getId());
      // Null program id when the view was built with a constructor that takes none.
      rpcRequest.addParameter("ProgID", programId);
      StimateCommonRpc.Async.sendCommandAsync(rpcRequest, new StimateAsyncResponseCallback<>());
    }
  }
}
