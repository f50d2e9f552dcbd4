/*
 * Sandbox toolbar for sending a program code to the server through AblRpc. Execute passes the
 * number in the field to AblRpc.Async.execute and shows the returned string in a browser alert.
 * Refresh passes the same number to refreshProgram with a plain BaseAsyncCallback, so this view
 * shows nothing for that result.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.google.gwt.user.client.Window;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.form.IntegerField;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.AblRpc;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestExecuteAblProgram extends Composite {
    private IntegerField programCode;

    public TestExecuteAblProgram(){
        initWidget(
                UI.containers().vertical()
                        .add(
                                UI.toolbar()
                                        .label("Код программы:")
                                        .widget(programCode = new IntegerField())
                                        .button("Execute", this::execute)
                                        .button("Refresh", this::refresh)
                                , 1, 30
                        )
                        .build()
        );

        // Default code placed in the field so Execute and Refresh can be pressed straight away.
        programCode.setValue(172);
    }

    private void refresh(){
        AblRpc.Async.refreshProgram(programCode.getValue(), new BaseAsyncCallback<>());
    }

    private void execute() {
        // Only the success path is overridden here; any other outcome is left to
        // StimateAsyncResponseCallback.
        AblRpc.Async.execute(programCode.getValue(), new StimateAsyncResponseCallback<String>() {
            @Override
            protected void success(StimateAsyncResponse<String> result) {
                // The payload is unwrapped from the StimateAsyncResponse before it is shown.
                onExecuteComplete(result.getResult());
            }
        });
    }

    private void onExecuteComplete(String result){
        Window.alert(result);
    }
}
