/*
 * Part of the Stimate server stand-in (see StimateServer): the pages of a multi-page section (pages~GetMembers),
 * read from the section's data; the multi-page section of the demo configuration is in stimate-pages.json.
 */
package ru.ralvotec.stubs.stimate;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateServer.Request;

class StimatePages implements StimateArea {

    private final StimateServer server;

    StimatePages(StimateServer server) {
        this.server = server;
        server.data.addPart("/stimate-pages.json");
    }

    @Override
    public Node answer(Request request) {
        if (!request.route.equals("pages~getmembers")) {
            return null;
        }
        NodeBuilder pages = NodeBuilders.node("Pages").flags(Node.FLAG_ARRAY);
        for (StimateData.Page page : server.session(request).config.section(request.params.get("SectionID")).pages) {
            pages.nodes(NodeBuilders.node("item").attr("clsId", page.clsId).attr("name", page.name).attr("objType", page.objType));
        }
        return NodeBuilders.node("Result").nodes(pages).build();
    }
}
