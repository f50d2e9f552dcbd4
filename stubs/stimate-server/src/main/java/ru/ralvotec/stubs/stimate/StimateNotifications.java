/*
 * Part of the Stimate server stand-in (see StimateServer): a user's notifications (stimate-notifications.json).
 * project~ping says Notification=Refresh while the session's user has any, audit~HandleNotifications lists them
 * (Command=list) and deletes one (Command=delete, ID) until the server stops.
 */
package ru.ralvotec.stubs.stimate;

import java.util.List;
import java.util.stream.Collectors;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Notification;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.Session;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateNotifications implements StimateArea {

    private final StimateServer server;

    StimateNotifications(StimateServer server) {
        this.server = server;
        server.data.addPart("/stimate-notifications.json");
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "project~ping": {
                NodeBuilder result = NodeBuilders.node("Result");
                if (!notifications(server.session(request)).isEmpty()) {
                    result.attr("Notification", "Refresh");
                }
                return result.build();
            }
            case "audit~handlenotifications": {
                Session session = server.session(request);
                String command = request.params.get("Command");
                if ("delete".equalsIgnoreCase(command)) {
                    // ID: one id, or several joined by commas
                    List<String> ids = List.of(String.valueOf(request.params.get("ID")).split(","));
                    synchronized (session.config.notifications) {
                        session.config.notifications.removeIf(n -> n.user.equals(session.user.name) && ids.contains(n.id));
                    }
                    return new Node("Result");
                }
                if (!"list".equalsIgnoreCase(command)) {
                    throw new StimateError("Неизвестная команда: " + command);
                }
                NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
                for (Notification n : notifications(session)) {
                    items.nodes(NodeBuilders.node("item").attr("id", n.id).attr("title", n.title).attr("text", n.text)
                            .attr("time", n.time).attr("options", String.valueOf(n.options)).attr("command", n.command == null ? "" : n.command));
                }
                return NodeBuilders.node("Result").nodes(items).build();
            }
            default:
                return null;
        }
    }

    private static List<Notification> notifications(Session session) {
        synchronized (session.config.notifications) {
            return session.config.notifications.stream().filter(n -> n.user.equals(session.user.name)).collect(Collectors.toList());
        }
    }
}
