/*
 * A composite that stacks a filter toolbar, a separator from the appearance and an auto-scrolling
 * tree area, and filters the tree's store by the text typed into the field. The constructor first
 * calls the subclass's createTree. It then binds a StoreFilterField to that tree's store. The
 * field's per-item test is routed back to the subclass's doSelect through the nested field class.
 * The padding, the margins and the separator all come from the appearance passed in.
 */
package ru.ralvotec.abi.workspace.gwt.client.abi.widgets;

import com.sencha.gxt.core.client.dom.ScrollSupport.ScrollMode;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.Padding;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer.BoxLayoutData;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer.VerticalLayoutData;
import com.sencha.gxt.widget.core.client.form.StoreFilterField;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;
import com.sencha.gxt.widget.core.client.tree.Tree;

/**
 * Дерево с полем фильтра над ним: строка фильтра ({@link #filterBar}) с полем поиска, разделитель и
 * прокручиваемая область дерева ({@link #container}). Дерево создает наследник ({@link #createTree()}), он
 * же решает, подходит ли элемент под строку фильтра ({@link #doSelect}).
 */
public abstract class SimpleNavigationTree<M, C> extends Composite {

  /**
   * Оформление: разделитель под строкой фильтра, отступы области дерева и отступы строки фильтра.
   */
  public interface SimpleNavigationTreeApperance {

    SeparatorToolItem createSeparator();

    Margins getMargins();

    Padding getPadding();
  }

  /**
   * Keeps a reference to the outer tree so the field's filter test and its input element reach
   * code of the outer class.
   */
  private static final class NavigationFilterField<M> extends StoreFilterField<M> {

    private final SimpleNavigationTree<M, ?> owner;

    private NavigationFilterField(SimpleNavigationTree<M, ?> owner) {
      this.owner = owner;
    }

    @Override
    protected boolean doSelect(Store<M> store, M parent, M item, String filter) {
      return owner.doSelect(store, parent, item, filter);
    }

    private XElement inputElement() {
      return getInputEl();
    }
  }

  protected final ToolBar filterBar;

  protected final VerticalLayoutContainer container;

  protected final XElement inputElement;

  private final Tree<M, C> tree;

  private final NavigationFilterField<M> filterField;

  protected SimpleNavigationTree(SimpleNavigationTreeApperance appearance) {
    // Runs the subclass hook during construction, before the subclass's own field initializers and
    // constructor body, so createTree must not rely on subclass fields. The tree must exist here
    // because the filter field binds to its store two steps below.
    tree = createTree();

    filterField = new NavigationFilterField<>(this);
    filterField.setEmptyText("Поиск...");
    filterField.bind(tree.getStore());
    inputElement = filterField.inputElement();

    filterBar = new ToolBar();
    filterBar.setPadding(appearance.getPadding());
    filterBar.add(filterField, new BoxLayoutData(new Margins(0)));
    // Clips the toolbar's content so the field cannot spill outside the bar.
    filterBar.getElement().getStyle().setProperty("overflow", "hidden");

    container = new VerticalLayoutContainer();
    container.setScrollMode(ScrollMode.AUTO);
    // A width of 1 spans the container, and a height of -1 lets the tree keep its own height, so
    // the AUTO scroll mode scrolls once the tree is taller than the area.
    container.add(tree, new VerticalLayoutData(1, -1, appearance.getMargins()));

    VerticalLayoutContainer root = new VerticalLayoutContainer();
    root.add(filterBar, new VerticalLayoutData(1, -1));
    root.add(appearance.createSeparator(), new VerticalLayoutData(1, -1));
    // Only this child has height 1, so the tree area gets all the height left after the filter bar
    // and separator, which keep their natural heights.
    root.add(container, new VerticalLayoutData(1, 1));
    initWidget(root);
  }

  /**
   * Создает дерево; вызывается один раз из конструктора.
   */
  public abstract Tree<M, C> createTree();

  /**
   * @return true, если элемент подходит под строку фильтра
   */
  public abstract boolean doSelect(Store<M> store, M parent, M item, String filter);

  public Tree<M, C> getTree() {
    return tree;
  }

  public StoreFilterField<M> getFilterField() {
    return filterField;
  }

  /**
   * Focusing the composite puts the cursor in the search field, so the user can type a filter at
   * once.
   */
  @Override
  public void focus() {
    filterField.focus();
  }
}
