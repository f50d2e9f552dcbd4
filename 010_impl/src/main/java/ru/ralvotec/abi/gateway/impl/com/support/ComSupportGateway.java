/*
 * Carries out support-request operations by sending request parameters to named server handlers
 * through the inherited invokeHandleRequestRaw and reading the result object of the binary
 * response. sendToSupport loads attachment bytes from DeferredFilesManager and sends one Result
 * node that carries the description and the contact fields. The list and close operations turn
 * each child node of the result into a SupportRequestInfo through createSupportRequestInfoByNode.
 * Every public method carries DispatchGatewayRequiring.
 */
package ru.ralvotec.abi.gateway.impl.com.support;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.impl.com.json.StimateRequestParamsBuilder;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.shared.StimateDateUtils;
import ru.ralvotec.abi.gateway.support.SupportGateway;
import ru.ralvotec.abi.gateway.support.model.SupportRequestAttachment;
import ru.ralvotec.abi.gateway.support.model.SupportRequestInfo;
import ru.ralvotec.abi.gateway.support.model.SupportRequestParams;
import ru.ralvotec.abi.gateway.support.model.SupportRequestResponse;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileNotFoundException;

/**
 * COM-реализация {@link SupportGateway}
 *
 */
@Service
public class ComSupportGateway extends DefaultComGateway implements SupportGateway {

    /**
     * Supplies attachment bytes, looked up by each attachment's file id.
     */
    @Autowired private DeferredFilesManager deferredFilesManager;


    @DispatchGatewayRequiring
    @Override
    public SupportRequestResponse sendToSupport(SupportRequestParams params) {
        // Обработка вложений в запросе
        List<NodeBuilders.NodeBuilder> attachmentsNodeBuilders = new ArrayList<>();
        // A null attachment list means no Item nodes, but the Вложения node is still sent, empty.
        if (params.getAttachments() != null) {
            for (SupportRequestAttachment attachment : params.getAttachments()) {
                byte[] file;
                try {
                    // A missing or unreadable file drops only that attachment, so a successful
                    // response does not mean every attachment was delivered.
                    file = deferredFilesManager.getContent(attachment.getFileId());
                } catch (DeferredFileNotFoundException | IOException e) {
                    // Если ошибка при попытке считать файл - пропустить вложение. Самая главное по методу - отправить вообще запрос
                    continue;
                }
                // Each attachment becomes an Item node with the file name as an attribute and the
                // raw bytes as its data.
                NodeBuilders.NodeBuilder builder = NodeBuilders.node("Item")
                        .attr("ИмяФайла", attachment.getFileName())
                        .data(file);
                attachmentsNodeBuilders.add(builder);
            }
        }

        // The description becomes the content of the Result node and the contact fields become its
        // attributes; buildArray turns this single node into the arguments sent to the
        // config~SendToSupport handler.
        StimateBinaryResponseObject response =
                invokeHandleRequestRaw("config~SendToSupport",
                        StimateRequestParamsBuilder.newBuilder()
                        .node(NodeBuilders.node("Result")
                                .nodes(
                                        NodeBuilders.node("Вложения")
                                                .nodes(attachmentsNodeBuilders.toArray(new NodeBuilders.NodeBuilder[0]))
                                )
                                .content(params.getDescription())
                                .attr("Фамилия", params.getSurname())
                                .attr("Имя", params.getName())
                                .attr("Отчество", params.getPatronymic())
                                .attr("ЭлАдрес", params.getEmail())
                                .attr("Телефон", params.getPhone())
                                .attr("Должность", params.getJobTitle())
                                .attr("Тема", params.getTheme())
                                .build())
                        .buildArray()
                ).readBinary().result();

        SupportRequestResponse result = new SupportRequestResponse();
        // Success only when the Result attribute exists and equals "1"; a missing attribute or "0"
        // gives false.
        result.setSuccess(response.hasAttr("Result") && "1".equals(response.attr("Result").string()));
        // A missing Info attribute gives an empty string, never null.
        result.setInfo(response.hasAttr("Info") ? response.attr("Info").string() : "");

        return result;
    }

    @DispatchGatewayRequiring
    @Override
    public SupportRequestInfo[] getSupportRequestsList(boolean isNotClosed, boolean isOnlyMy) {
        List<SupportRequestInfo> result = new ArrayList<>();
        // Flags go as strings, e.g. isNotClosed=true and isOnlyMy=false send Active="1" and
        // User="0".
        StimateBinaryResponseObject response = invokeHandleRequestRaw("config~GetSupportInfo",
                StimateRequestParamsBuilder.newBuilder()
                        .param("Active", isNotClosed ? "1" : "0")
                        .param("User", isOnlyMy ? "1" : "0")
                        .buildArray()).readBinary().result();
        // One entry per child node, in order; a result with no children gives an empty array.
        for (Node node : response.getNode().getNodes()) {
            result.add(createSupportRequestInfoByNode(node));
        }
        return result.toArray(new SupportRequestInfo[0]);
    }

    @DispatchGatewayRequiring
    @Override
    public SupportRequestInfo closeSupportRequest(int id, int status, int rating, String comment) {
        StimateBinaryResponseObject response = invokeHandleRequestRaw("config~CloseSupportReq",
                StimateRequestParamsBuilder.newBuilder()
                        .param("ID", id)
                        .param("Flag", status)
                        .param("Rating", rating)
                        .param("Text", comment)
                        .buildArray()).readBinary().result();
        // Only the first child is used, since the loop returns on its first pass; with no children
        // the method returns null.
        for (Node node : response.getNode().getNodes()) {
            return createSupportRequestInfoByNode(node);
        }
        return null;
    }

    private SupportRequestInfo createSupportRequestInfoByNode(Node node) {
        // Absent attributes come back as null and are stored as null fields.
        Map<String, String> attributes = node.getDistinctAttributes();
        SupportRequestInfo result = new SupportRequestInfo();
        // The id comes from the node's tag, not from an attribute.
        result.setId(node.getTag());
        // Only Время is converted to a date-time; every other field is copied as the raw attribute
        // string.
        result.setTime(StimateDateUtils.stimateDateTimeToDateTime(attributes.get("Время")));
        result.setNumber(attributes.get("Номер"));
        result.setTheme(attributes.get("Тема"));
        result.setTimeLimit(attributes.get("Срок"));
        result.setStatus(attributes.get("Статус"));
        result.setExecutor(attributes.get("Исполнитель"));
        result.setSolution(attributes.get("Решение"));
        result.setUser(attributes.get("Пользователь"));
        result.setDescription(attributes.get("Описание"));
        result.setComment(attributes.get("Заметка"));
        result.setRating(attributes.get("Оценка"));
        return result;
    }
}
