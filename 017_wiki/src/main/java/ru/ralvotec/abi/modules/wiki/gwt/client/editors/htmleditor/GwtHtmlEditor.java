/*
 * Adapts a GXT HtmlEditor to the Editor interface, passing value reads and writes straight
 * through. The toolbar gains an extra button that opens an image selection dialog, built on first
 * use and then reused. The chosen file name is inserted into the text as an image under the wiki
 * files path.
 */
package ru.ralvotec.abi.modules.wiki.gwt.client.editors.htmleditor;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.HtmlEditor;

import ru.ralvotec.abi.modules.wiki.gwt.client.editors.Editor;

public class GwtHtmlEditor implements Editor {
    private HtmlEditor htmlEditor = new HtmlEditor() {
        private TextButton insertImageButton;
        private ImageSelectDialog imageSelectDialog;

        @SuppressWarnings("unchecked")
        protected void initToolBar() {
            super.initToolBar();

            // With the toolbar hidden, no image button is added.
            if (!isShowToolBar()) {
                return;
            }

            buttonHandler = new SelectEvent.SelectHandler() {

                @Override
                public void onSelect(SelectEvent event) {
                    Widget button = (Widget) event.getSource();
                    if (button == insertImageButton) {
                        // The dialog and its selection handler are created once, so reopening it
                        // later does not register a second handler or insert the image twice.
                        if (imageSelectDialog == null) {

                            imageSelectDialog = new ImageSelectDialog();
                            imageSelectDialog.addSelectionHandler(e -> insertImage(e.getSelectedItem()));
                        }
                        imageSelectDialog.show();
                    }
                }

                private void insertImage(String fileName) {
                    // A leading slash is added when missing, so "a.png" and "/a.png" both become
                    // "/wikifiles/a.png".
                    if (!fileName.startsWith("/"))
                        fileName = "/" + fileName;
                    textArea.getFormatter().insertImage("/wikifiles" + fileName);
                }
            };
            insertImageButton = new TextButton("<IMG>", buttonHandler);
            toolBar.add(insertImageButton);
        }
    };

    private SelectEvent.SelectHandler buttonHandler;

    @Override
    public Widget asWidget() {
        return htmlEditor;
    }

    @Override
    public String getValue() {
        return htmlEditor.getValue();
    }

    @Override
    public void setValue(String value) {
        htmlEditor.setValue(value);
    }
}
