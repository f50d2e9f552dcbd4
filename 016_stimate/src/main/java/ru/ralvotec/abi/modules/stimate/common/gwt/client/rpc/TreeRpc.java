/*
 * Defines a generic callback-style contract for tree operations, each keyed by a loose map of
 * parameters. Unlike the other interfaces here, it is not a GWT RemoteService and has no generated
 * proxy, so an implementing class supplies the calls.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;
import java.util.Map;

public interface TreeRpc<Item, MenuItem> {
    void get(Map<String, Object> params, AsyncCallback<List<Item>> callback);

    void delete(Map<String, Object> params, AsyncCallback<Void> callback);

    void create(Map<String, Object> params, AsyncCallback<Item> callback);

    void createChild(Map<String, Object> params, AsyncCallback<Item> callback);

    void handleAction(Map<String, Object> params, AsyncCallback<Void> callback);

    /**
     * Menu items come back as an array of the MenuItem type parameter, while get returns a List of
     * Item.
     */
    void getMenuItems(Map<String, Object> params, AsyncCallback<MenuItem[]> callback);
}
