/*
 * Builds an HTML table that lists the keyboard shortcuts of one group. Calls to key, keyCode,
 * keyCodes, keyDecString and separator push parts onto keyStack, text sets the description, and
 * createHotKey packs both into a shortcut of the current group and resets them. createWidget and
 * createSafeHtml then render the group: a header row with its name, then one row per shortcut with
 * its parts as spans followed by ":" and its description.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.widget.core.client.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.resources.HotKeyResources;

/**
 * Построитель HTML-таблицы с описанием горячих клавиш.
 */
@SuppressWarnings("unused")
public class HotKeyFactory {

  /**
   * GXT component whose element is the same table that createSafeHtml builds, made from the given
   * group.
   */
  public static class HKGComponent extends Component {

    public HKGComponent(HotKeyGroup hkg) {
      SafeHtmlBuilder sb = new SafeHtmlBuilder();

      // первая строка заголовок
      sb.append(template.row(template.text("", HotKeyFactory.css.headerText()), template.text(hkg.getName(), HotKeyFactory.css.headerText())));

      // создание остальных строк
      for (HotKeyItem hk : hkg.hotKeys) {
        SafeHtmlBuilder hkb = new SafeHtmlBuilder();
        // создание сочетания клавиши
        for (Item item : hk.getItems()) {
          hkb.append(template.spanHtml(item.text, item.isKey() ? HotKeyFactory.css.key() : HotKeyFactory.css.separator()));
        }
        hkb.append(template.spanHtml(":", HotKeyFactory.css.separator()));
        sb.append(template.row(template.wrapperHtml(hkb.toSafeHtml(), HotKeyFactory.css.keyWrap()), template.text(hk.getDescription(), HotKeyFactory.css.text())));
      }
      // XDOM.create turns the template markup into the component's DOM element.
      setElement(XDOM.create(template.tbody(sb.toSafeHtml())));
    }
  }

  /**
   * One part of a shortcut: a key name, styled with css.key, or separator text, styled with
   * css.separator.
   */
  class Item {

    private boolean key;
    private String text;

    Item(boolean iskey, String text) {
      this.key = iskey;
      this.text = text;
    }

    public boolean isKey() {
      return key;
    }

    public void setIsKey(boolean key) {
      this.key = key;
    }

    public String getText() {
      return text;
    }

    public void setText(String text) {
      this.text = text;
    }
  }

  /**
   * One shortcut: its description and the ordered parts shown in the left cell.
   */
  class HotKeyItem {

    private String description;
    private List<Item> items;

    HotKeyItem(final String description, final List<Item> items) {
      this.description = description;
      this.items = items;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public List<Item> getItems() {
      return items;
    }

    public void setItems(List<Item> items) {
      this.items = items;
    }
  }

  /**
   * A named list of shortcuts; the one-argument constructor leaves hotKeys null, and the builder
   * methods shown use only the two-argument one.
   */
  class HotKeyGroup {

    private String name;
    private List<HotKeyItem> hotKeys;

    HotKeyGroup(final String name) {
      this.name = name;
    }

    HotKeyGroup(final String name, final List<HotKeyItem> hotKeys) {
      this.name = name;
      this.hotKeys = hotKeys;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public List<HotKeyItem> getHotKeys() {
      return hotKeys;
    }

    public void setHotKeys(List<HotKeyItem> hotKeys) {
      this.hotKeys = hotKeys;
    }

  }

  private static Template template = GWT.create(Template.class);
  private static HotKeyResources.HotKeyStyle css = HotKeyResources.INSTANCE.css();

  /**
   * Parts of the shortcut currently being built; createHotKey empties it.
   */
  private List<Item> keyStack = new ArrayList<Item>();
  private HotKeyGroup hotKeyGroup;
  /**
   * Maps key codes to display names; codes 65 to 90 give the letters A to Z.
   */
  private static final Map<Integer, String> keyCodesMap = new HashMap<Integer, String>();
  private String text;

  static {
    // Буквы
    keyCodesMap.put(65, "A");
    keyCodesMap.put(66, "B");
    keyCodesMap.put(67, "C");
    keyCodesMap.put(68, "D");
    keyCodesMap.put(69, "E");
    keyCodesMap.put(70, "F");
    keyCodesMap.put(71, "G");
    keyCodesMap.put(72, "H");
    keyCodesMap.put(73, "I");
    keyCodesMap.put(74, "J");
    keyCodesMap.put(75, "K");
    keyCodesMap.put(76, "L");
    keyCodesMap.put(77, "M");
    keyCodesMap.put(78, "N");
    keyCodesMap.put(79, "O");
    keyCodesMap.put(80, "P");
    keyCodesMap.put(81, "Q");
    keyCodesMap.put(82, "R");
    keyCodesMap.put(83, "S");
    keyCodesMap.put(84, "T");
    keyCodesMap.put(85, "U");
    keyCodesMap.put(86, "V");
    keyCodesMap.put(87, "W");
    keyCodesMap.put(88, "X");
    keyCodesMap.put(89, "Y");
    keyCodesMap.put(90, "Z");

    keyCodesMap.put(KeyCodes.KEY_ALT, "Alt");
    keyCodesMap.put(KeyCodes.KEY_CTRL, "Ctrl");
    keyCodesMap.put(KeyCodes.KEY_SHIFT, "Shift");
    keyCodesMap.put(KeyCodes.KEY_PAGEDOWN, "PageDown");
    keyCodesMap.put(KeyCodes.KEY_PAGEUP, "PageUp");
    keyCodesMap.put(KeyCodes.KEY_HOME, "Home");
    keyCodesMap.put(KeyCodes.KEY_END, "End");
    keyCodesMap.put(KeyCodes.KEY_INSERT, "Insert");
    keyCodesMap.put(KeyCodes.KEY_DELETE, "Delete");
    keyCodesMap.put(KeyCodes.KEY_ESCAPE, "Esc");
    keyCodesMap.put(KeyCodes.KEY_TAB, "Tab");
    keyCodesMap.put(KeyCodes.KEY_BACKSPACE, "Backspace");
    keyCodesMap.put(KeyCodes.KEY_ENTER, "Enter");

    keyCodesMap.put(KeyCodes.KEY_UP, "\u2191");
    keyCodesMap.put(KeyCodes.KEY_DOWN, "\u2193");
    keyCodesMap.put(KeyCodes.KEY_LEFT, "\u2190");
    keyCodesMap.put(KeyCodes.KEY_RIGHT, "\u2192");

    keyCodesMap.put(109, "-");
    keyCodesMap.put(107, "+");
  }

  /**
   * Starts a new group with an empty list, replacing the current one, so shortcuts added before
   * are no longer rendered.
   */
  public HotKeyFactory hotKeyGroup(String name) {
    hotKeyGroup = new HotKeyGroup(name, new ArrayList<HotKeyItem>());
    return this;
  }

  public HotKeyFactory createHotKey() {
    if (hotKeyGroup == null)
      hotKeyGroup("");
    // keyStack is copied because it is cleared next, and storing it directly would empty the saved
    // shortcut. Without text, the description defaults to the Russian text for "no description".
    hotKeyGroup.getHotKeys().add(new HotKeyItem(text != null ? text : "нет описания", new ArrayList<>(keyStack)));
    text = null;
    keyStack.clear();
    return this;
  }

  /**
   * Adds a key shown by the given name, with no key code lookup.
   */
  public HotKeyFactory key(String key) {
    keyStack.add(new Item(true, key));
    return this;
  }

  public HotKeyFactory keyCode(int keyCode) {
    keyStack.add(new Item(true, getTextKeyBy(keyCode)));
    return this;
  }

  /**
   * Joins the keys with "+", so keyCodes(KeyCodes.KEY_CTRL, 83) stacks Ctrl, +, S.
   */
  public HotKeyFactory keyCodes(int... keyCodes) {
    return keyCodes("+", keyCodes);
  }

  public HotKeyFactory keyCodes(String separator, int... keyCodes) {
    // A separator goes only between keys, not after the last one; an empty array adds nothing.
    for (int i = 0; i < keyCodes.length; i++) {
      keyStack.add(new Item(true, getTextKeyBy(keyCodes[i])));
      if (i < keyCodes.length - 1)
        keyStack.add(new Item(false, separator));
    }
    return this;
  }

  /**
   * Takes an HTML decimal entity such as "&#8592;". It strips "&#" and ";", parses the number and
   * stores that single char. A non-numeric rest throws NumberFormatException.
   */
  public HotKeyFactory keyDecString(String keyDecString) {
    keyStack.add(new Item(true, String.valueOf((char) Integer.parseInt(keyDecString.replaceAll("&#|;", "")))));
    return this;
  }

  /**
   * The description may be set before or after the keys, as long as it comes before createHotKey.
   */
  public HotKeyFactory text(String text) {
    this.text = text;
    return this;
  }

  public HotKeyFactory separator(String separator) {
    this.keyStack.add(new Item(false, separator));
    return this;
  }

  /**
   * Both render methods read hotKeyGroup, so hotKeyGroup or createHotKey must have been called
   * first.
   */
  public HKGComponent createWidget() {
    return new HKGComponent(hotKeyGroup);
  }

  public SafeHtml createSafeHtml() {
    SafeHtmlBuilder sb = new SafeHtmlBuilder();

    // первая строка заголовок
    sb.append(template.row(template.text("", css.headerText()), template.text(hotKeyGroup.getName(), css.headerText())));

    // создание остальных строк
    for (HotKeyItem hk : hotKeyGroup.hotKeys) {
      SafeHtmlBuilder hkb = new SafeHtmlBuilder();
      // создание сочетания клавиши
      for (Item item : hk.getItems()) {
        hkb.append(template.spanHtml(item.text, item.isKey() ? css.key() : css.separator()));
      }

      // Every key sequence ends with a ":" span before the description cell.
      hkb.append(template.spanHtml(":", css.separator()));
      sb.append(template.row(template.wrapperHtml(hkb.toSafeHtml(), css.keyWrap()), template.text(hk.getDescription(), css.text())));
    }
    return template.tbody(sb.toSafeHtml());
  }

  /**
   * SafeHtmlTemplates HTML-escapes String arguments such as key text and descriptions, while
   * SafeHtml arguments such as the wrapperHtml content and the row cells are inserted as they are.
   */
  public interface Template extends SafeHtmlTemplates {

    @Template("<span class='{1}'>{0}</span>")
    SafeHtml spanHtml(String text, String styleName);

    @Template("<div class='{1}'>{0}</div>")
    SafeHtml wrapperHtml(SafeHtml text, String styleName);

    @Template("<span class='{1}'>{0}</span>")
    SafeHtml text(String text, String styleName);

    @Template("<tr><td>{0}</td><td>{1}</td></tr>")
    SafeHtml row(SafeHtml tdLeftHtml, SafeHtml tdRightHtml);

    @Template("<table style='max-width: 400px;'><tbody>{0}</tbody></table>")
    SafeHtml tbody(SafeHtml content);
  }

  /**
   * Returns the display name for a key code, or "?" when the code is not in keyCodesMap.
   */
  private String getTextKeyBy(int code) {
    String r = keyCodesMap.get(code);
    return (r != null) ? r : "?";
  }

}
