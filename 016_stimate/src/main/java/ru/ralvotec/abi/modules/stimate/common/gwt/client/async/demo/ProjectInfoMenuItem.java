/*
 * Menu item that fetches project info from the estimate server through ProjectRest and shows the
 * session id and version in a dialog. The dialog is created once per menu item by its field
 * initializer. The text area is created lazily on the first successful reply and refilled on later
 * ones. A failed request shows only a browser alert and leaves the dialog untouched.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.demo;

import com.google.common.base.Strings;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.Window;
import com.sencha.gxt.widget.core.client.box.MessageBox;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.HideEvent;
import com.sencha.gxt.widget.core.client.form.TextArea;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.ProjectRest;

/**
 * Класс для получения данных от сервера сметы
 */


public class ProjectInfoMenuItem extends MenuItem{

    public ProjectInfoMenuItem(){
        super("Сервер сметы");
        // Field initializers run before the constructor body, so dialog already exists when it is
        // sized here.
        dialog.setWidth(350);
        dialog.setHeight(150);
        dialog.setResizable(true);
        this.addSelectionHandler(new SelectionHandler<Item>() {
            @Override
            public void onSelection(SelectionEvent<Item> event) {
                getProjectInfo();
            }
        });
    }

    /**
     * One dialog is shared by every selection; its text area and hide handler are added on the
     * first successful call and reused afterwards.
     */
    MessageBox dialog = new MessageBox("Сервер сметы");

    private TextArea textArea;

    private void getProjectInfo(){
        // handle takes the failure handler first and the success handler second.
        ProjectRest.$.getProjectInfo().handle(
                t -> {
                    Window.alert("Не удалось получить данные с сервера");
                },
                result -> {
                    // Only the first success creates the text area. Later replies overwrite the
                    // text of the same widget.
                    boolean first = textArea == null;
                    if (first)
                        textArea = new TextArea();
                    textArea.setHeight(300);
                    // Only non-empty values are written. For example, session id "a" with an empty
                    // version gives "StimateSessioId: a\n", and if both are empty the area is
                    // cleared.
                    String text = "";
                    if(!Strings.isNullOrEmpty(result.getStimateSessionId()))
                        text += "StimateSessioId: " +result.getStimateSessionId()+"\n";
                    if(!Strings.isNullOrEmpty(result.getStimateVersion()))
                        text += "StimateVersion: " +result.getStimateVersion();
                    textArea.setText(text);
                    // The text area and hide handler are attached only once, so repeated
                    // selections do not add duplicate widgets or handlers to the shared dialog.
                    if (first) {
                        dialog.add(textArea, new VerticalLayoutContainer.VerticalLayoutData(1,1));
                        dialog.addHideHandler(new HideEvent.HideHandler() {
                            @Override
                            public void onHide(HideEvent event) {
                                dialog.hide();
                            }
                        });
                    }
                    dialog.show();
                }
        );
    }
}
