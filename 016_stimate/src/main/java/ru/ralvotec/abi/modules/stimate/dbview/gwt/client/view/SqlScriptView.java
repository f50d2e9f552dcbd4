/*
 * Edits one SQL script: a code editor in SQL mode, a connection combo filled from
 * DBViewRest.getConnections, and a checkbox that marks the script as a modifying request. refresh
 * loads the script for the group's active id into these three fields. save writes them back into
 * currentScript and sends it through DBViewRest.saveScript, while toggling the checkbox sends a
 * separate "SetScriptType" RPC at once. currentScript is the shared state, and both save and the
 * checkbox handler do nothing while it is null.
 */
package ru.ralvotec.abi.modules.stimate.dbview.gwt.client.view;

import com.google.common.base.Strings;
import com.sencha.gxt.widget.core.client.form.ComboBox;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.dbview.model.Script;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.CodeEditor;
import ru.ralvotec.abi.modules.stimate.dbview.rest.DBViewRest;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.shared.util.SafeUtils;

public class SqlScriptView extends CompositeLayout {

  private final CodeEditor scriptEditor = new CodeEditor("text/x-sql");
  private final ComboBox<String> connField;
  private final CheckBox modifyCheckBox;
  private Script currentScript;

  public SqlScriptView(Runnable openHandler) {
    connField = UI.comboBox(String.class)
      .key(Function.identity())
      .rest(DBViewRest.$, this::queryConnections)
      .build();

    // The "open" action just runs the caller's handler; the "save" action is wired to save.
    this.initWidget(
      UI.containers().vertical()
        .add(UI.toolbar()
          .actions(UI.actions()
            .action("open", "Открыть", openHandler)
            .save(this::save)
          )
          .widget(connField)
          .widget(modifyCheckBox = new CheckBox("Запрос модифицирования"))
          .onValueChanged(this::onModifyRequestChanged)
        )
        .add(scriptEditor, 1, 1)
        .build()
    );
  }

  /**
   * With no active id the editor is cleared and disabled; currentScript is cleared as well in
   * that case.
   */
  public void refresh(GroupsContext groupContext) {
    if (!Strings.isNullOrEmpty(groupContext.getActiveId())) {
      scriptEditor.setEnabled(true);
      DBViewRest.$.getScript(groupContext.getActiveId())
        .mask(this)
        .success(script -> {
          // currentScript is replaced even with a null reply, and then the fields keep their
          // previous values.
          currentScript = script;
          if (script != null) {
            connField.setValue(script.getConnName());
            scriptEditor.setValue(SafeUtils.toString(script.getValue(), ""));

            modifyCheckBox.setValue(currentScript.isModifyRequest(), false);
          }
        })
      ;
    } else {
      // Only the editor is reset and disabled here; the connection combo and checkbox keep their
      // last values.
      currentScript = null;
      scriptEditor.setValue("");
      scriptEditor.setEnabled(false);
    }

  }

  /**
   * Source for the connection combo; its values double as keys through Function.identity().
   */
  private Future<List<String>> queryConnections(DBViewRest rest) {
    return rest.getConnections();
  }

  /**
   * Copies the three field values into currentScript before the request is sent. The reply then
   * replaces currentScript; a null reply leaves it null, so later saves and toggles do nothing
   * until the next refresh.
   */
  private void save() {
    if (currentScript == null) { // no script loaded
      return;
    }

    currentScript.setConnName(connField.getValue());
    currentScript.setValue(scriptEditor.getValue());
    currentScript.setModifyRequest(modifyCheckBox.getValue());

    DBViewRest.$.saveScript(currentScript)
      .mask(this)
      .success(script -> {
        currentScript = script;
        if (script != null) {
          connField.setValue(script.getConnName());
          String text = SafeUtils.toString(script.getValue(), "");
          // The editor is rewritten only when the saved text differs from what it already shows.
          if (!Objects.equals(text, scriptEditor.getValue())) {
            scriptEditor.setValue(text);
          }
        }
      })
    ;

  }

  /**
   * Sends the flag as "1" or "0" for the loaded script's id without saving anything else. The
   * reply is ignored, and currentScript's own flag is not changed here; a later save sends the
   * checkbox value anyway.
   */
  private void onModifyRequestChanged(boolean value) {
    if (currentScript == null) { // no script loaded
      return;
    }

    RpcRequest rpcRequest = new RpcRequest("dbview", "SetScriptType");
    rpcRequest.addParameter("ID", currentScript.getId());
    rpcRequest.addParameter("Value", value ? "1" : "0");
    StimateCommonRpc.Async.sendCommand(
      rpcRequest
      , new ClientAsyncCallback<Void>(this) {
        @Override
        protected void success(Void result) {}

      }
    );
  }
}
