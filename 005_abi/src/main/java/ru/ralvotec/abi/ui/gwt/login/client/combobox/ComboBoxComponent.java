/*
 * Drives a text input with a drop-down list of strings: typed text filters the list, arrow keys
 * move a highlight, and Enter, a click, Tab, blur or an exact match commits a value. The template
 * renders the rows from autocomplete(list) and calls the @JsMethod handlers, while mounted() adds
 * keydown, keyup and input listeners on the input itself. The key handlers share state: keydown
 * sets callKeyUp and navigationKey, and keyup reads them. markSelected rebuilds nodes from the
 * rendered rows so that highlight indices match the DOM. Commits go through setValue, which
 * records lastValue, validates and emits change.
 */
package ru.ralvotec.abi.ui.gwt.login.client.combobox;

import com.axellience.vuegwt.core.annotations.component.Component;
import com.axellience.vuegwt.core.annotations.component.Data;
import com.axellience.vuegwt.core.annotations.component.Prop;
import com.axellience.vuegwt.core.annotations.component.Ref;
import com.axellience.vuegwt.core.client.Vue;
import com.axellience.vuegwt.core.client.component.IsVueComponent;
import com.axellience.vuegwt.core.client.component.hooks.HasMounted;
import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;

import elemental2.dom.DomGlobal;
import elemental2.dom.Event;
import elemental2.dom.HTMLDivElement;
import elemental2.dom.HTMLInputElement;
import elemental2.dom.InputEvent;
import elemental2.dom.KeyboardEvent;
import elemental2.dom.Node;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import jsinterop.annotations.JsMethod;
import jsinterop.annotations.JsProperty;

@Component(directives = ClickOutsideDirective.class)
public class ComboBoxComponent implements IsVueComponent, HasMounted {
  
  private static final String HIGHLIGHTED = "highlighted";
  private static final String SELECTED = "selected";
  
  private static final String ARROW_DOWN = "ArrowDown";
  private static final String ARROW_UP = "ArrowUp";
  private static final String ENTER = "Enter";
  private static final String TAB = "Tab";
  private static final String ESCAPE = "Escape";
  
  /**
   * Matches enabled text and password inputs that are not taken out of tab order; focusNext sorts
   * them by tabIndex to find the next field.
   */
  private static final String INPUTS_WITH_TABINDEX_SELECTOR = "input[type=text]:not([disabled]):not([tabindex=\"-1\"]), input[type=password]:not([disabled]):not([tabindex=\"-1\"])";

  @Prop
  String placeholder;

  @Prop
  String name;

  @Prop
  String inputAutocomplete;
  
  @Prop
  String inputId;
  
  @Prop
  String inputTabindex;
  
  @Prop
  @JsProperty
  List<String> list;
  
  @Ref
  HTMLInputElement input;
  
  @Ref
  HTMLDivElement listDiv;
  
  @Ref
  HTMLDivElement boxButton;
  
  @Data
  boolean allowBlank = false;

  @Data
  boolean readOnly = false;
  
  @Data
  boolean inputOnly = false;

  @Data
  boolean setOnBlur = false;

  @Data
  boolean visible = true;
  
  @Data
  boolean valid = true;
  
  @Data
  boolean listShown;
  
  /**
   * The template's v-model writes this on each keystroke, and that path calls neither validate nor
   * the change event.
   */
  @Data
  String value;

  /**
   * Set by the arrow button and cleared by the next keydown; while it is set, autocomplete returns
   * the whole list.
   */
  private boolean arrowClicked;
  /**
   * True after ArrowUp or ArrowDown until the keyup of a text key; Enter takes the highlighted row
   * only while it is true.
   */
  private boolean navigationKey;
  private boolean callKeyUp;
  /**
   * Last value passed to setValue; onKeyUp compares the typed text against it so the same entry is
   * not committed again.
   */
  private String lastValue;
  /**
   * Index into nodes of the highlighted row, or -1 for none.
   */
  private int currHighlighted;
  private List<HTMLDivElement> nodes = new ArrayList<>();
  private HTMLDivElement selectedNode;

  @Override
  public void mounted() {
    // Added on the input element, not in the template; for one key, keydown runs before keyup,
    // which the callKeyUp handshake relies on.
    input.addEventListener("keyup", this::onKeyUp);
    input.addEventListener("keydown", this::onKeyDown);
    input.addEventListener("input", this::onInput);
    currHighlighted = -1;
  }
  
  public boolean isValid() {
    validate();
    return valid;
  }

  public void setPlaceholder(String placeholder) {
    this.placeholder = placeholder;
  }
  
  public String getPlaceholder() {
    return this.placeholder;
  }
  
  public void setAutocomplete(String autocomplete) {
    input.autocomplete = autocomplete;
  }
  
  public String getValue() {
    return value;
  }

  /**
   * Emits change on every call, even when the value is unchanged.
   */
  public void setValue(String value) {
    this.value = value;
    lastValue = value;
    validate();
    vue().$emit("change");
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isInputOnly() {
    return inputOnly;
  }

  public void setInputOnly(boolean inputOnly) {
    this.inputOnly = inputOnly;
  }
  
  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public boolean isSetOnBlur() {
    return setOnBlur;
  }

  public void setSetOnBlur(boolean setOnBlur) {
    this.setOnBlur = setOnBlur;
  }

  public boolean isAllowBlank() {
    return allowBlank;
  }

  public void setAllowBlank(boolean allowBlank) {
    this.allowBlank = allowBlank;
  }

  /**
   * Called from the template on each render; the nextTick call marks rows again after Vue has
   * rendered the returned list. Example with list [Alpha, Beta, Alphabet]: value alp gives [Alpha,
   * Alphabet]. Value beta matches an entry, so the full list comes back, as it also does after an
   * arrow click or with an empty value.
   */
  @JsMethod
  List<String> autocomplete(List<String> fullList) {
    Vue.nextTick(() -> {
      markSelected();
    });
    String value = getValue();
    if(Strings.isNullOrEmpty(value) || arrowClicked || isInList(value)){
      return fullList;
    }
    String valueInLowerCase = value.toLowerCase();
    return fullList.stream().filter(s -> s.toLowerCase().contains(valueInLowerCase)).collect(Collectors.toList());
  }

  @JsMethod
  void hideList(){
    // Resetting the index makes the next arrow key start again from the selected row.
    currHighlighted = -1;
    listShown = false;
  }

  @JsMethod
  void onBlur(Event event){
    if(listShown && input != event.target && !boxButton.contains((Node) event.target)){
      hideList();
      if(isSetOnBlur()){
        setValue(input.value);
      }
    }
  }

  @JsMethod
  void selectValue(Event event){
    setValue(((HTMLDivElement) event.target).textContent);
    hideList();
    focusNext();
  }

  @JsMethod
  void showList(){
    markSelected();
    listShown = true;
    input.focus();
  }

  @JsMethod
  void toggleList(Event event){
    // Makes the next render show the full list even when the text would filter it.
    arrowClicked = true;
    if(listShown){
      hideList();
    } else {
      showList();
    }
  }

  @JsMethod
  void toggleListInput(Event event){
    if(readOnly && input == event.target){
      toggleList(event);
    }
    input.select();
  }

  /**
   * If the input is missing from the sorted list, indexOf gives -1 and the first input gets focus;
   * after the last input, focus wraps to index 0. Example: with three inputs and this one at index
   * 2, nextIndex is 3, which equals the size, so index 0 is focused.
   */
  private void focusNext(){
    List<HTMLInputElement> inputList = (List) DomGlobal.document.querySelectorAll(INPUTS_WITH_TABINDEX_SELECTOR).asList();   
    List<HTMLInputElement> inputListSorted = inputList.stream().sorted(Comparator.comparingInt(e -> e.tabIndex)).collect(Collectors.toList());
    int nextIndex = inputListSorted.indexOf(input) + 1;
    inputListSorted.get(nextIndex == inputListSorted.size() ? 0 : nextIndex).focus();
  }

  /**
   * Returns the list's own spelling of a case-insensitive match, or the argument when nothing
   * matches.
   */
  private String getValueFromList(String valueIgnoreCase){
    List<String> values = list.stream().filter(v -> v.equalsIgnoreCase(valueIgnoreCase)).collect(Collectors.toList());
    return values.isEmpty() ? valueIgnoreCase : values.get(0);
  }

  private boolean isInList(String valueIgnoreCase){
    return list.stream().anyMatch(s -> s.equalsIgnoreCase(valueIgnoreCase));
  }

  /**
   * Rebuilds nodes from the rendered rows, clears both marks and puts the highlight back by index.
   * It marks as selected the first row whose text equals the value, ignoring case. Rows change
   * with filtering, so an old index may be at or past nodes.size(), and it is then left unmarked.
   */
  private void markSelected(){
    nodes = (List) listDiv.childNodes.asList();
    nodes.stream().forEach(n -> {
      n.classList.remove(SELECTED, HIGHLIGHTED);
    });
    if(currHighlighted > -1 && currHighlighted < nodes.size()){
      nodes.get(currHighlighted).classList.add(HIGHLIGHTED);
    }
    String value = getValue();
    List<HTMLDivElement> selectedList = nodes.stream().filter(n -> n.textContent.equalsIgnoreCase(value)).collect(Collectors.toList());
    if(!Strings.isNullOrEmpty(value) && !selectedList.isEmpty()){
      selectedNode = selectedList.get(0);
      selectedNode.classList.add(SELECTED);
    }
  }

  private void onInput(Event event) {
    // Reacts only to input that is not a plain InputEvent or is a replacement by the browser;
    // ordinary typing is left to the key handlers.
    if (!(event instanceof InputEvent) || "insertReplacementText".equals(((InputEvent) event).inputType)) {
        // Take the field's value once the browser has finished updating it
        Scheduler.get().scheduleDeferred(() -> {
            setValue(input.value);
            hideList();
        });
    }
  }

  /**
   * Tab commits when setOnBlur is on. Escape closes the list, or leaves the field if the list is
   * already closed. While the list is hidden, any other key only opens it, unless the component is
   * input-only.
   */
  private void onKeyDown(Event event) {
    // Any key ends arrow-click mode, so autocomplete filters again.
    arrowClicked = false;
    String inputValue = input.value;
    if(!(event instanceof KeyboardEvent)){
      return;
    }
    String code = ((KeyboardEvent) event).code;
    if(TAB.equals(code)){
      hideList();
      if(isSetOnBlur()){
        setValue(input.value);
      }
      return;
    }
    if(ESCAPE.equals(code)){
      if(listShown){
        hideList();
      } else {
        input.blur();
      }
      return;
    }
    // Returning here means a first ArrowDown or Enter on a closed list only opens it.
    if(!listShown && !inputOnly){
      showList();
      return;
    }

    switch (code) {
      case ARROW_DOWN:
        // With no highlight, start below the selected row. Example: a selected row at index 2 of 5
        // gives min(3, 4) = 3. With no selected row, indexOf is -1 and the highlight lands on 0.
        if((currHighlighted == -1 || currHighlighted >= nodes.size()) && !nodes.isEmpty()){
          currHighlighted = Math.min(nodes.indexOf(selectedNode) + 1, nodes.size()-1);
          nodes.get(currHighlighted).classList.add(HIGHLIGHTED);
        } else if (currHighlighted < nodes.size() - 1){
          nodes.get(currHighlighted).classList.remove(HIGHLIGHTED);
          nodes.get(currHighlighted+1).classList.add(HIGHLIGHTED);
          currHighlighted++;
        }
        navigationKey = true;
        break;
        
      case ARROW_UP:
        // Mirrors ArrowDown: a selected row at index 2 gives 1, and no selected row gives max(-2,
        // 0) = 0.
        if((currHighlighted == -1 || currHighlighted >= nodes.size()) && !nodes.isEmpty()){
          currHighlighted = Math.max(nodes.indexOf(selectedNode) - 1, 0);
          nodes.get(currHighlighted).classList.add(HIGHLIGHTED);
        } else if (currHighlighted > 0 && currHighlighted < nodes.size()){
          nodes.get(currHighlighted).classList.remove(HIGHLIGHTED);
          nodes.get(currHighlighted-1).classList.add(HIGHLIGHTED);
          currHighlighted--;
        }
        navigationKey = true;
        break;
        
      case ENTER:
        // Keeps Enter from reaching outer handlers and from triggering the browser's default
        // action.
        event.stopPropagation();
        event.preventDefault();
        // A highlighted row wins only after arrow navigation. Otherwise, text that matches no
        // entry is replaced by the first visible row, which after filtering is the first partial
        // match.
        if(currHighlighted > -1 && currHighlighted < nodes.size() && navigationKey){
          setValue(nodes.get(currHighlighted).textContent);
        } else if (!isInList(inputValue) && nodes.size() > 0){
          setValue(nodes.get(0).textContent);
        }
        hideList();
        break;
      default:
        // Only keys that may have changed the text ask onKeyUp to check for an exact match.
        callKeyUp = true;
      break;
    }
  }

  private void onKeyUp(Event event){
    if(callKeyUp){
      navigationKey = false;
      String inputValue = input.value;
      // Example: the list holds Admin and the typed admin differs from lastValue and matches, so
      // Admin is committed in the list's spelling.
      if(!inputValue.equalsIgnoreCase(lastValue) && isInList(inputValue)){
        setValue(getValueFromList(inputValue));
        event.stopPropagation();
        event.preventDefault();
      } 
      callKeyUp = false;
    }
  }

  private void validate() {
    // Hidden fields and allowBlank fields are always valid; otherwise a null or empty value is
    // invalid.
    this.valid = (this.isAllowBlank() ? true : !visible || !Strings.isNullOrEmpty(this.value));
  }
}
