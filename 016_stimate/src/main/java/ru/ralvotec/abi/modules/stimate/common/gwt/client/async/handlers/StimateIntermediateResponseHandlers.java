/*
 * Maps each intermediate-response key to a single handler in a static registry that the static
 * initializer fills once, when the class is first used. Lookups through get fall back to one
 * shared missing-handler instance, so callers receive a non-null handler even for unknown keys.
 * register and unregister check the handler and its key, and they reject a duplicate registration
 * or the removal of an absent key, so each key maps to at most one handler.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;

public class StimateIntermediateResponseHandlers {
    /**
     * The map is static, shared and unsynchronized, and is keyed by the handler's own getKey
     * value. Being a HashMap, it relies on the key type's equals and hashCode. It is declared
     * before the static block, so it already exists when registration runs.
     */
    private static final Map<StimateIntermediateResponseHandlerKey, StimateIntermadiateResponseHandler> handlers = new HashMap<>();
    /**
     * get returns this instance whenever no handler is registered for the requested key.
     */
    private static final StimateIntermadiateResponseHandler MISSINGHANDLER_HANDLER = new MissingHandlerHandler(true);
    static {
        // Each handler supplies its own key. If two of these handlers report the same key,
        // register throws IllegalArgumentException out of the static initializer, and class
        // initialization fails.
        register(new MessageBoxHandler());
        register(new ExecuteParamDialogHandler());
        register(new SequenceHandler());
        register(new RefreshDocumentHandler());
        register(new GetMasterDocHandler());
        register(new InputTextHandler());
        register(new ExposeDocumentHandler());
        register(new ShowDataSetHandler());
        register(new SelectObjectHandler());
        register(new ShowProgressDialogHandler());
        register(new HideProgressDialogHandler());
        register(new StepProgressHandler());
        register(new SetProgressLabelHandler());
        register(new SetProgressSectionHandler());
        register(new EditDocumentFieldHandler());
        register(new SelectFileHandler());
        register(new ShellExecuteHandler());
        register(new ExecuteModalDialogHandler());
        register(new SelectDocumentHandler());
        register(new PriviewDocumentHandler());
        register(new ChangeStatusProgressHandler());
        register(new SignDialogHandler());
        register(new SelectFolderHandler());
        register(new SavDocPicturesHandler());
        register(new SetupDeclinationsHandler());
        register(new PutFileStreamHandler());
        register(new AddressEditKladrObjHandler());
        register(new ClearOutputHandler());
        register(new OutputTextHandler());
        register(new ShowOutputHandler());
        register(new HideOutputHandler());
        register(new CreateOleObjectHandler());
        register(new SignXmlSoapHandler());
        register(new SignGetCertificateListHandler());
        register(new SignXmlHandler());
        register(new EnchiferDataHandler());
        register(new DechiferDataHandler());
        register(new PreviewImageHandler());
        register(new OpenABLScriptHandler());
        register(new ClientSignStreamHandler());
        register(new GetScanStreamHandler());
        register(new SelectListIndexHandler());
        register(new ExitHandler());
    }
    /**
     * A missing key, or a null key, which HashMap.get accepts and answers with null, resolves to
     * MISSINGHANDLER_HANDLER. The result is therefore never null.
     */
    public static StimateIntermadiateResponseHandler get(StimateIntermediateResponseHandlerKey intermediateResponseHandlerKey){
        StimateIntermadiateResponseHandler result = handlers.get(intermediateResponseHandlerKey);
        return (result != null) ? result : MISSINGHANDLER_HANDLER;
    }
    /**
     * A null handler or null key fails with NullPointerException. A key that is already present
     * fails with IllegalArgumentException instead of silently replacing the earlier handler.
     */
    public static void register(StimateIntermadiateResponseHandler handler){
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(handler.getKey(), "Для обработчика должен быть задан ключ");
        if (handlers.containsKey(handler.getKey())) {
            throw new IllegalArgumentException("Обработчик промежуточного ответа сметы с ключом " + handler.getKey() + " уже зарегистрирован");
        }
        handlers.put(handler.getKey(), handler);
    }
    /**
     * Removal goes by key only, so a different instance that reports the same key still removes
     * the registered handler. An absent key raises IllegalArgumentException.
     */
    public static void unregister(StimateIntermadiateResponseHandler handler){
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(handler.getKey(), "Для обработчика должен быть задан ключ");
        if (!handlers.containsKey(handler.getKey())) {
            throw new IllegalArgumentException("Обработчик промежуточного ответа сметы с ключом " + handler.getKey() + " не зарегистрирован");
        }
        handlers.remove(handler.getKey());
    }
}
