/*
 * Builds RPC requests for the documents module, with HandleDocument passed to the base builder.
 * addCommonParameters adds the section, document configuration and parent ids, read from the
 * context at call time. Because the context is held by reference, changes to it after construction
 * show in later requests. Template requests use HandleSamples with a Command value of list, delete
 * or create. Other requests fetch a document form or create a document from a template.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentTemplate;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;

/**
 * Билдер для документов
 * 
 */
public class DocumentsRpcRequestBuilder extends RpcRequestBuilder {

    private DocumentContext context;

    public DocumentsRpcRequestBuilder(DocumentContext context) {
        super("documents", "HandleDocument");
        this.context = context;
    }

    @Override
    protected RpcRequest addCommonParameters(RpcRequest request) {
        request.addParameter("SectionID", context.getSectionId());
        request.addParameter("DocCfgID", context.getDocCfgId());
        // A null parent id is sent as "0", so the parameter is always present.
        request.addParameter("ParentID", context.getParentId() == null ? "0" : context.getParentId());
        return request;
    }

    public RpcRequest createLoadTemplatesRequest() {
        return createRequest(module, "HandleSamples").addParameter("Command", "list");
    }

    public RpcRequest createDeleteTemplateRequest(DocumentTemplate template) {
        return createRequest(module, "HandleSamples")
            .addParameter("Command", "delete")
            .addParameter("Name", template.getName())
            .addParameter("User", template.getUser())
            .addParameter("Section", template.getSection());
    }

    /**
     * The two flags are sent as 1 or 0. recordId is sent as DocID.
     */
    public RpcRequest createSaveTemplateRequest(String templateName, boolean allUsers, boolean allWPlaces, String recordId) {
        return createRequest(module, "HandleSamples")
            .addParameter("Command", "create")
            .addParameter("Name", templateName)
            .addParameter("AllUsers", allUsers ? 1 : 0)
            .addParameter("All", allWPlaces ? 1 : 0)
            .addParameter("DocID", recordId);
    }

    public RpcRequest createGetDocumentFormRequest(String documentId, String formId) {
        return createRequest(module, "GetDocumentForm").addParameter("ID", formId).addParameter("DocID", documentId);
    }

    public RpcRequest createHandleSampleRequest(String templateName) {
        // Sends the template name with the command value "document".
        return createRequest(module, "HandleSamples").addParameter("command", "document").addParameter("Name", templateName);
    }
}
