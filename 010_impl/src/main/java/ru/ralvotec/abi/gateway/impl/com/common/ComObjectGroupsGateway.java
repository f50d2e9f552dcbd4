/*
 * Loads group trees with GetGroupTree requests. getGroupTree sends one request. When the request
 * carries a recursion key, it also fills every non-leaf item's children by resending the same
 * RpcRequest with GroupId changed. getFilteredObjectGroups walks the tree level by level and keeps
 * items whose text contains the filter, ignoring case, or that have a matching descendant. One
 * RpcRequest object is shared and mutated across all recursive calls, so its parameters afterwards
 * reflect the last request sent.
 */
package ru.ralvotec.abi.gateway.impl.com.common;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.ObjectGroupsGateway;
import ru.ralvotec.abi.gateway.common.model.ObjectGroups;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.common.shared.util.Lists;

@Service
public class ComObjectGroupsGateway extends DefaultComGateway implements ObjectGroupsGateway {

    @DispatchGatewayRequiring
    public ObjectGroups getFilteredObjectGroups(final String module, final String sectionId, final String objType, String filter) {
        // The filter is lowercased once and each item's text is lowercased in matchFilter. A null
        // filter throws NullPointerException.
        filter = filter.toLowerCase();
        RpcRequest request = new RpcRequest(module, "GetGroupTree").addParameter("SectionID", sectionId).addParameter("ObjType", objType);
        ObjectGroups result = new ObjectGroups();
        result.setItems(loadFilteredTree(request, filter, null));
        return result;
    }

    @DispatchGatewayRequiring
    public ObjectGroups getGroupTree(final RpcRequest request) {
        ObjectGroups objectGroups = StimateBinaryResponseReader
                .read(sendCommandInternal(request).asNode())
                .result().to(ObjectGroups.class);
        // A null reply is turned into an empty ObjectGroups, so callers never get null.
        if (objectGroups != null) {
            // Only the presence of the recursion key matters, not its value.
            if (request.getParameters().containsKey("recursion") && !Lists.isNullOrEmpty(objectGroups.getItems())) {
                for (TreeItem ti : objectGroups.getItems()) {
                    loadChilds(ti, request);
                }
            }
        } else {
            objectGroups = new ObjectGroups();
        }
        return objectGroups;
    }

    @DispatchGatewayRequiring
    private void loadChilds(TreeItem parent, RpcRequest request) {
        // Leaves end the recursion.
        if (parent.isLeaf()) {
            return;
        }
        // Children already sent by the server are kept and only descended into. Otherwise the
        // shared request is reused with GroupId set to this parent and ObjRef, Current and Info
        // set to null.
        if (Lists.isNullOrEmpty(parent.getItems())) {
            request.addParameter("GroupId", parent.getId());
            request.addParameter("ObjRef", null);
            request.addParameter("Current", null);
            request.addParameter("Info", null);
            ObjectGroups childs = StimateBinaryResponseReader
                    .read(sendCommandInternal(request).asNode())
                    .result().to(ObjectGroups.class);
            if (childs != null) {
                parent.setItems(childs.getItems());
            }
        }
        if (!Lists.isNullOrEmpty(parent.getItems())) {
            for (TreeItem ti : parent.getItems()) {
                loadChilds(ti, request);
            }
        }
    }

    private TreeItem[] loadFilteredTree(RpcRequest request, String filter, String parentId) {
        // A null parentId requests the top level.
        request.addParameter("GroupId", parentId);
        ObjectGroups childs = getGroupTree(request);
        // getGroupTree never returns null, but its items can be null.
        if (childs.getItems() != null) {
            List<TreeItem> matches = new ArrayList<>();
            // New structure with parent - child have required matched item
            for (TreeItem child : childs.getItems()) {
                if (matchFilter(child, filter)) {
                    matches.add(child);
                }
                if (!child.isLeaf()) {
                    // Every non-leaf child is searched, even one that already matches, so its
                    // subtree is pruned to matches. For example, a matching group whose children
                    // match nothing ends up with an empty items array.
                    TreeItem[] childChildsMatches = loadFilteredTree(request, filter, child.getId());
                    child.setItems(childChildsMatches);
                    // The contains check stops a child that matched itself from being added twice.
                    if (!matches.contains(child)) {
                        if (childChildsMatches != null && childChildsMatches.length > 0) {
                            matches.add(child);
                        }
                    }
                }
            }
            return matches.toArray(new TreeItem[0]);
        }
        // Null items give null, and the parent's setItems receives null; that parent stays only if
        // it matches itself.
        return null;
    }

    private boolean matchFilter(TreeItem child, String filter) {
        // A null item text throws NullPointerException.
        return child.getText().toLowerCase().contains(filter);
    }

}
