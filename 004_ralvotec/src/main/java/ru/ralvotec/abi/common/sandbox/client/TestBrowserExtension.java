/*
 * Builds a sandbox panel for trying out the browser extension's request types by hand. If the
 * extension is not installed, the panel shows only the extension's installation info. Otherwise a
 * toolbar action clears the shared result area. It then either sends a request at once or first
 * opens a dialog, prefilled with defaults, where the user edits the request parameters. Requests
 * go through BrowserExtension.get().sendRequest, and their asynchronous replies or errors are
 * written into the one result area, so a later reply replaces an earlier one.
 */
package ru.ralvotec.abi.common.sandbox.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.TextResource;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.TextArea;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.builders.VerticalContainerBuilder;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbiSelectDialog;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;
import ru.ralvotec.common.gwt.client.browser.extension.BrowserExtension;
import ru.ralvotec.common.gwt.client.browser.extension.params.CertificateRequestParams;
import ru.ralvotec.common.gwt.client.browser.extension.params.FssDecryptXmlParams;
import ru.ralvotec.common.gwt.client.browser.extension.params.FssEncryptXmlParams;
import ru.ralvotec.common.gwt.client.browser.extension.params.FssXmlDSignParams;
import ru.ralvotec.common.gwt.client.browser.extension.params.Params;
import ru.ralvotec.common.gwt.client.browser.extension.params.Result;
import ru.ralvotec.common.gwt.client.browser.extension.params.SignParams;
import ru.ralvotec.common.gwt.client.browser.extension.params.VersionRequestParams;

@TestView
public class TestBrowserExtension extends Composite {

    /**
     * Created by GWT deferred binding. It must stay declared above the FSS_* constants, because
     * static fields initialize in textual order and those constants read it.
     */
    private static final TestBrowserExtensionResources resources = GWT.create(TestBrowserExtensionResources.class); //$NON-NLS-1$

    public interface TestBrowserExtensionResources extends ClientBundle {

        @Source("fss_sign_xpath.txt")
        TextResource fssSignXPath();

        @Source("fss_encrypt_cert.txt")
        TextResource fssEncryptCert();

        @Source("fss_sample_xml.xml")
        TextResource fssSampleXml();

        @Source("fss_decrypt_xml.xml")
        TextResource fssDecryptXml();
    }

    /**
     * Default key serial number placed in the serialNumber field of every parameter dialog; the
     * user can edit it before sending.
     */
    private static final String SAMPLE_SN = "120036353E6B33AD0D2C52EF6400000036353E"; //$NON-NLS-1$
    
    /**
     * Read once at class initialization and reused as dialog defaults.
     */
    private static final String FSS_SIGN_XPATH = resources.fssSignXPath().getText();
    private static final String FSS_ENCRYPT_CERT = resources.fssEncryptCert().getText();
    private static final String FSS_SAMPLE_XML = resources.fssSampleXml().getText();
    private static final String FSS_DECRYPT_XML = resources.fssDecryptXml().getText();

    /**
     * The single output area shared by every action; each reply or error handler writes into it.
     */
    private final TextArea resultField = new TextArea();

    public TestBrowserExtension() {
        BrowserExtension extension = BrowserExtension.get();

        // initWidget may be called only once, so the not-installed branch returns before the
        // toolbar is built.
        if (!extension.checkInstalled()) {
            initWidget(extension.getInstallationInfo());
            return;
        }

        VerticalLayoutContainer container = UI.containers().vertical().add(
                UI.toolbar().actions(UI.actions().action("Version", "Version", () -> {  //$NON-NLS-1$ //$NON-NLS-2$
                    // Clearing first keeps an older result from showing while the new request is
                    // pending.
                    resultField.clear();
                    doVersionRequest();
                }).action("CmsDetached", "CmsDetached", () -> {  //$NON-NLS-1$ //$NON-NLS-2$
                    resultField.clear();
                    // Names and defaults are parallel lists in the same order; the names also
                    // become the map keys the callback reads back.
                    selectParams(
                            Arrays.asList("serialNumber", "data"),  //$NON-NLS-1$//$NON-NLS-2$
                            Arrays.asList(SAMPLE_SN, "ezlDMTM4RUNDLTgzQ0MtNDAyMy1BOEFFLTZDNjI4OTM3OTQ2RH0="),  //$NON-NLS-1$
                            params -> doCmsDetached(params.get("serialNumber"), params.get("data")));  //$NON-NLS-1$ //$NON-NLS-2$
                }).action("XMLDsigAttached", "XMLDsigAttached", () -> {  //$NON-NLS-1$ //$NON-NLS-2$
                    resultField.clear();
                    selectParams(
                            Arrays.asList("serialNumber", "data"),  //$NON-NLS-1$ //$NON-NLS-2$
                            Arrays.asList(SAMPLE_SN, ""),  //$NON-NLS-1$
                            params -> doXMLDsigAttached(params.get("serialNumber"), params.get("data")));  //$NON-NLS-1$ //$NON-NLS-2$
                }).action("FssXmlDSign", "FssXmlDSign", () -> {  //$NON-NLS-1$ //$NON-NLS-2$
                    resultField.clear();
                    selectParams(
                            Arrays.asList("serialNumber", "data", "xPath"),  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            Arrays.asList(SAMPLE_SN, FSS_SAMPLE_XML, FSS_SIGN_XPATH),
                            params -> doFssXmlDSign(params.get("serialNumber"), params.get("data"), params.get("xPath"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }).action("FssEncryptXml", "FssEncryptXml", () -> {  //$NON-NLS-1$ //$NON-NLS-2$
                    resultField.clear();
                    selectParams(
                            Arrays.asList("serialNumber", "data", "fssCert"),  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            Arrays.asList(SAMPLE_SN, FSS_SAMPLE_XML, FSS_ENCRYPT_CERT),
                            params -> doFssEncryptXml(params.get("serialNumber"), params.get("data"), params.get("fssCert"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }).action("FssDecryptXml", "FssDecryptXml", () -> {  //$NON-NLS-1$ //$NON-NLS-2$
                    resultField.clear();
                    selectParams(
                            Arrays.asList("serialNumber", "data"),  //$NON-NLS-1$ //$NON-NLS-2$
                            Arrays.asList(SAMPLE_SN, FSS_DECRYPT_XML),
                            params -> doFssDecryptXml(params.get("serialNumber"), params.get("data")));  //$NON-NLS-1$ //$NON-NLS-2$
                }).action("CertificateRequest", "CertificateRequest", () -> {  //$NON-NLS-1$ //$NON-NLS-2$
                    resultField.clear();
                    doCertificateRequest();
                }).action("NotImplCommands", "Test not implemented commands", () -> { //$NON-NLS-1$ //$NON-NLS-2$
                    resultField.clear();
                    doNotImplCommandsRequests();
                }))).add(new FieldLabel(resultField, "Результат"), 1, 0.5).build(); //$NON-NLS-1$

        initWidget(container);
    }

    private void doNotImplCommandsRequests() {
        // Starts from an empty string so the appends in sendNotImplCommandRequest build on ""
        // rather than on whatever value clear() left.
        resultField.setValue(""); //$NON-NLS-1$
        // Sends cmd0 through cmd4 without waiting for replies, so the appended lines follow the
        // order in which errors come back.
        for (int i = 0; i < 5; i++) {
            sendNotImplCommandRequest("cmd" + i); //$NON-NLS-1$
        }
    }

    private void sendNotImplCommandRequest(String command) {
        // Params.create builds a request carrying only the command name.
        BrowserExtension.get().sendRequest(Params.create(command))//$NON-NLS-1$
        .then(res -> {
            // A successful reply is discarded here; only failures are reported for these commands.
            Result result = (Result) res;
            return null;
        }).catch_(error -> {
            // Appends one line per failure; for example, if cmd2 fails with message E, the area
            // gains a new line "cmd2: E". The cast expects the rejection value to be a string.
            resultField.setValue(resultField.getValue() + "\n" + command + ": " + (String) error);
            return null;
        });
    }

    private void doVersionRequest() {
        // Same reply pattern as every request method below: on success the Result's result text
        // replaces the area's content, on failure the error text does.
        BrowserExtension.get().sendRequest(VersionRequestParams.create()).then(res -> {
            resultField.setValue(((Result) res).result);
            return null;
        }).catch_(error -> {
            resultField.setValue((String) error);
            return null;
        });
    }

    private void doCmsDetached(String serial, String data) {
        // Builds a CMS detached signing request for the key with this serial over the given data.
        BrowserExtension.get().sendRequest(SignParams.createCmsDetached(serial, data)).then(res -> {
            resultField.setValue(((Result) res).result);
            return null;
        }).catch_(error -> {
            resultField.setValue((String) error);
            return null;
        });

    }

    private void doXMLDsigAttached(String serial, String data) {
        // Builds an XMLDsig attached signing request from the serial and the data text.
        BrowserExtension.get().sendRequest(SignParams.createXMLDsigAttached(serial, data)).then(res -> {
            resultField.setValue(((Result) res).result);
            return null;
        }).catch_(error -> {
            resultField.setValue((String) error);
            return null;
        });
    }

    private void doFssXmlDSign(String serialNumber, String data, String xPath) {
        // The xPath text, bundled by default from fss_sign_xpath.txt, is passed with the XML to
        // the FSS signing request.
        BrowserExtension.get().sendRequest(FssXmlDSignParams.create(serialNumber, data, xPath)).then(res -> {
            resultField.setValue(((Result) res).result);
            return null;
        }).catch_(error -> {
            resultField.setValue((String) error);
            return null;
        });
    }

    private void doFssEncryptXml(String serialNumber, String data, String fssCert) {
        // fssCert defaults to the bundled fss_encrypt_cert.txt contents.
        BrowserExtension.get().sendRequest(FssEncryptXmlParams.create(serialNumber, data, fssCert)).then(res -> {
            resultField.setValue(((Result) res).result);
            return null;
        }).catch_(error -> {
            resultField.setValue((String) error);
            return null;
        });
    }

    private void doFssDecryptXml(String serialNumber, String xmlData) {
        // xmlData defaults to the bundled fss_decrypt_xml.xml document.
        BrowserExtension.get().sendRequest(FssDecryptXmlParams.create(serialNumber, xmlData)).then(res -> {
            resultField.setValue(((Result) res).result);
            return null;
        }).catch_(error -> {
            resultField.setValue((String) error);
            return null;
        });
    }

    private void doCertificateRequest() {
        // Takes no parameters, so it is sent without a dialog.
        BrowserExtension.get().sendRequest(CertificateRequestParams.create()).then(res -> {
            resultField.setValue(((Result) res).result);
            return null;
        }).catch_(error -> {
            resultField.setValue((String) error);
            return null;
        });
    }

    /**
     * Builds one labelled input per parameter, shows them in a dialog, and on selection passes a
     * name-to-value map to selectCallback.
     */
    private void selectParams(List<String> paramNames, List<String> defaultParamValues, Consumer<Map<String, String>> selectCallback) {
        // Rejects mismatched list lengths before any UI is created. The message says that not
        // every parameter has a default value.
        if (defaultParamValues != null && paramNames.size() != defaultParamValues.size()) {
            throw new IllegalArgumentException(
                    "Не для всех параметров указаны значения по умолчанию. "  //$NON-NLS-1$
                            + "Размер списка с именами параметров не соответствует" //$NON-NLS-1$
                            + " размеру списка со значениями по умолчанию."); //$NON-NLS-1$
        }
        VerticalContainerBuilder vlBuilder = UI.containers().vertical();
        Map<String, Field<String>> fields = new HashMap<>();
        // Duplicate names would each get a row, but the map keeps only the last field, so
        // getSelection would read that one.
        for (int i = 0; i < paramNames.size(); i++) {
            String paramName = paramNames.get(i);
            String paramValue = defaultParamValues.get(i);
            Field<String> field;

            // The "data" parameter gets a 300px multi-line area for XML or other long text; every
            // other parameter gets a single-line field.
            if ("data".equals(paramName)) { //$NON-NLS-1$
                field = new TextArea();
                ((TextArea) field).setHeight("300px"); //$NON-NLS-1$
            } else {
                field = new TextField();
            }

            field.setValue(paramValue);

            fields.put(paramName, field);

            // The label is the raw parameter name.
            vlBuilder.add(new FieldLabel(field, paramName), 1, -1);
        }

        AbiSelectDialog<Map<String, String>> dialog = new AbiSelectDialog<Map<String, String>>() {

            @Override
            protected Map<String, String> getSelection() {
                // Reads the fields when the selection is made, so edits typed into the dialog are
                // what the callback receives.
                Map<String, String> result = new HashMap<>();
                for (String paramName : paramNames) {
                    result.put(paramName, fields.get(paramName).getValue());
                }

                return result;
            }
        };

        dialog.setWidget(vlBuilder.build());
        // Attaching the handler after show is enough, since selection only fires on a later user
        // action.
        dialog.show();

        dialog.addSelectionHandler(new SelectionHandler<Map<String, String>>() {

            @Override
            public void onSelection(SelectionEvent<Map<String, String>> event) {
                // The selected map feeds the request method chosen by the toolbar action.
                selectCallback.accept(event.getSelectedItem());
            }
        });

        dialog.setWidth("600px"); //$NON-NLS-1$
    }
}
