package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.Hierarchical;
import ru.ralvotec.abi.gateway.salary.model.TreeMenuItem;

public interface StateBoxTreeRpc<T extends Hierarchical<T>> {
    /**
     * A nodeId of null means no node is selected.
     */
    void getMenuItems(String nodeId, AsyncCallback<TreeMenuItem[]> asyncCallback);

    /**
     * A parentId of null asks for the root nodes.
     */
    void loadTreeNodes(String parentId, AsyncCallback<T[]> callback);

    void handleMenuItem(TreeMenuItem treeMenuItem, String nodeId, AsyncCallback<Void> asyncCallback);

    /**
     * Загрузить свежие данные для {@link T} в {@code nodeIds}, состояние которых, вернут как результат {@link com.google.gwt.user.client.rpc.AsyncCallback#onSuccess(Object)}
     *
     * @param nodeIds           блок Id нод, данные по которым будут отправлены на сервер.
     * @param asyncCallback Обработчик результата выполнения с коллекцией на ноды ({@code nodeIds}) у которых изменились данные.
     */
    void reviewTreeNodes(String nodeIds, AsyncCallback<T[]> asyncCallback);

    /**
     * The int is the state ordinal already shifted by the node's state offset.
     */
    void changeNodeState(String key, int i, AsyncCallback<Void> clientAsyncCallback);
}
