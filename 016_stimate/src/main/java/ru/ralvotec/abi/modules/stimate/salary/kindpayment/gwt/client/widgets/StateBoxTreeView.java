package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.DOM;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.widget.core.client.tree.Tree;
import com.sencha.gxt.widget.core.client.tree.TreeView;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.widgets.StateBoxCell;
import ru.ralvotec.abi.gateway.salary.model.StateBoxTreeItem;

public class StateBoxTreeView extends TreeView<StateBoxTreeItem> {
    private final StateBoxCell.StateBoxAppearance stateBoxAppearance = GWT.create(StateBoxCell.StateBoxAppearance.class);

    /**
     * Возвращает элемент иконки-состояния для заданного узла
     * {@link com.sencha.gxt.widget.core.client.tree.Tree.TreeNode}.
     *
     * @param node {@link com.sencha.gxt.widget.core.client.tree.Tree.TreeNode} для поиска
     * @return элемент иконки-состояния или <code>null</code>, если контейнер узла не найден
     */
    public Element getStateBoxElement(Tree.TreeNode<StateBoxTreeItem> node) {
        return getElementContainer(node) != null
                ? ((StateBoxTree) tree).getAppearance().getStateBoxElement(getElementContainer(node))
                : null;
    }

    /**
     * Возвращает структуру DOM в {@link com.google.gwt.safehtml.shared.SafeHtml} для {@link com.sencha.gxt.widget.core.client.tree.Tree.TreeNode}.
     * Переопределено для вывода дополнительной иконки-состояния и цвета текста.
     *
     *
     * @param m Модель, используемая для создания узла дерева.
     * @param id Id, присваиваемый узлу дерева.
     * @param text Текст, отображаемый в узле дерева.
     * @param icon Icon, используемый в дереве.
     * @param checkable Равен <code>true</code> если узел дерева будет checkable.
     * @param checked Состояние checked для узла дерева.
     * @param joint Joint узла.
     * @param level Уровень вложенности узла.
     * @param renderMode Режим рендеринга.
     * @return SafeHtml представления DOM
     */
    @Override
    public SafeHtml getTemplate(StateBoxTreeItem m, String id,
                                SafeHtml text,
                                ImageResource icon,
                                boolean checkable, Tree.CheckState checked, Tree.Joint joint,
                                int level,
                                TreeViewRenderMode renderMode) {
        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        ((StateBoxTree) tree).getAppearance().renderNode(sb, id, text, tree.getStyle(), icon, checkable, checked, joint,
                level, renderMode, StateBoxState.byOrder(m.getRealCheckState()), m.getColor());
        return sb.toSafeHtml();
    }

    /**
     * Должен быть вызван когда нужно обновить состояние иконки для узла дерева.
     *
     * @param node               Узел, для которого следует обновить состояние.
     */
    public void onStateChange(Tree.TreeNode<StateBoxTreeItem> node) {
        Element stateBoxEl = getStateBoxElement(node);
        if (stateBoxEl != null) {
            Element e = DOM.createDiv();
            e.setClassName(stateBoxAppearance.styles().stateBox() + " " + stateBoxAppearance.getStyle(StateBoxState.byOrder(node.getModel().getRealCheckState())));
            getElement(node).getFirstChild().insertBefore(e, stateBoxEl);
            stateBoxEl.removeFromParent();
        }
    }

    @Override
    public void onTextChange(Tree.TreeNode<StateBoxTreeItem> node,
                             SafeHtml text) {
        Element textEl = getTextElement(node);
        if (textEl != null) {
            // Empty text is replaced by a non-breaking space so the text element keeps its height.
            // The colour is cleared when the model has none, so a colour from an earlier render
            // does not stay.
            textEl.setInnerHTML(Util.isEmptyString(text.asString()) ? "&#160;" : text.asString());
            if (node.getModel().getColor() != null) {
                textEl.getStyle().setColor(node.getModel().getColor());
            } else {
                textEl.getStyle().clearColor();
            }
        }
    }
}
