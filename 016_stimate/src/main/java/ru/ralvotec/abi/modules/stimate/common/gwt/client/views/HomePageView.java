/*
 * Shows the start page content in a frame and turns clicks on specially encoded links into server
 * commands. Each time the view is attached, onLoad masks it and writes the fetched start page into
 * the frame. The click handler returns true for any link that StimateJsonUtils recognises,
 * whatever its command, and false for all other links.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;

import java.util.Map;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.config.model.StartPage;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateConfigRpc;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.utils.StimateJsonUtils;
import ru.ralvotec.common.gwt.client.widgets.FrameExt;
import ru.ralvotec.common.shared.util.Lists;

public class HomePageView extends CompositeLayout
{
  private final FrameExt frame;

  public HomePageView()
  {
    SimpleContainer container = new SimpleContainer();
    frame = new FrameExt(FrameExt.adaptSimpleHandler(createAnchorClickHandler()));
    container.setWidget(frame);
    initWidget(container);
  }

  @Override
  protected void onLoad()
  {
    super.onLoad();

    // Runs on every attach, so the content is fetched again whenever the view is re-added.
    Mask.mask(this, "Загрузка новостей...");
    StimateConfigRpc.Async.getStartPage(new BaseAsyncCallback<StartPage>(this)
    {
      @Override
      protected void success(StartPage result)
      {
        frame.write(result.getContent());
      }
    });
  }

  private Function<String, Boolean> createAnchorClickHandler()
  {
    return href -> {

      if (StimateJsonUtils.isStimateJson(href))
      {
        Map<String, Object> map = StimateJsonUtils.parseHref(href);
        // The command is read from the map parsed out of the href; an empty or missing one does
        // nothing.
        String command = (String)map.get("command");

        if(!Strings.isNullOrEmpty(command))
        {
          if("request".equals(command))
          {
            // A "request" command becomes an RpcRequest built from the link's module and token,
            // with any params entries added as string parameters, and is sent asynchronously.
            RpcRequest rpcRequest = new RpcRequest((String)map.get("module"), (String)map.get("token"));
            Map<String, String> params = (Map<String, String>)map.get("params");
            if(!Lists.isNullOrEmpty(params))
            {
              FluentIterable.from(params.entrySet()).forEach(e -> rpcRequest.addParameter(e.getKey(), e.getValue()));
            }
            StimateAsyncCall.doCall(() -> StimateCommonRpc.Async.sendCommandAsync(rpcRequest, new StimateAsyncResponseCallback<>()));
          }
          else if("navigate".equals(command))
          {
          }
        }
        // Any recognised link counts as handled, including ones with no command or a command other
        // than "request".
        return true;
      }
      return false;
    };
  }
}
