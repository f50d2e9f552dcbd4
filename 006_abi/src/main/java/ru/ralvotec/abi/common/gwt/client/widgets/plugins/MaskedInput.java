/*
 * Keeps a ValueBaseField's text in the shape of a fixed mask. initPlugin compiles the mask into a
 * list of RegExp tests, one per position with null for literals, and a buffer of placeholders and
 * literals. It then installs focus, blur or before-finish-editing, paste, key-down and key-press
 * handlers. All edits go through the shared buffer: key handlers write or clear buffer positions
 * and flushMask copies the buffer into the field, while applyMask reads the field text back into
 * the buffer. The pattern, markers, definitions and rejectInvalid must be set before initPlugin,
 * since they are read only there.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.plugins;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyEvent;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.core.client.GXT;
import com.sencha.gxt.widget.core.client.ComponentPlugin;
import com.sencha.gxt.widget.core.client.event.BlurEvent;
import com.sencha.gxt.widget.core.client.event.FocusEvent;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.TriggerField;
import com.sencha.gxt.widget.core.client.form.ValueBaseField;
import com.sencha.gxt.widget.core.client.grid.Grid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.workspace.gwt.client.events.BeforeFinishEditingEvent;
import ru.ralvotec.common.gwt.client.events.PasteEvent;

/**
 * A formatted Field Behaviour (like mask.js jQuery plugin).
 * provides textbox masking based on simple regular expressions.
 * It can only be applied to ValueBaseField
 */
public class MaskedInput implements ComponentPlugin<ValueBaseField> {

    /**
     * The plugin stores itself on the field under this key, and getIfInstalledFor reads it back.
     */
    private static final String PLUGIN_KEY = "plugins.MaskedInput";
    /**
     * A second key code treated as delete alongside KeyCodes.KEY_DELETE.
     */
    private static final int KEY_DELETE_TOO = 127;

    public static MaskedInput getIfInstalledFor(Field<?> field) {
        return field.getData(PLUGIN_KEY);
    }


    // Custom definitions
    // Feel free to add some, f.e. for lat & lng etc.
    private final Map<Character, String> definitions = new HashMap<Character, String>();
    {
        // Each mask character maps to a one-character class: '9' digit or whitespace, '0' digit
        // only, '#' digit, plus, minus or whitespace, 'A' Latin or Cyrillic letter or digit, 'a'
        // the same plus whitespace, 'C' and 'c' any character.
        definitions.put('9', "[0-9\\s]");
        definitions.put('0', "[0-9]");
        definitions.put('#', "[0-9+\\-\\s]"); // Plus and minus, for negative numbers
        definitions.put('A', "[A-Za-z\u0410-\u042F\u0430-\u044f0-9]");
        definitions.put('a', "[A-Za-z\u0410-\u042F\u0430-\u044f0-9\\s]");
        definitions.put('C', "[\\w\\W]");
        definitions.put('c', "[\\w\\W\\s]");
    }

    /**
     * Indexed like buffer: a test for each editable position and null for each literal, so
     * tests.get(i) == null means position i is fixed text.
     */
    private final List<RegExp> tests = new ArrayList<RegExp>();
    /**
     * Buffer positions where optional groups begin, sorted; initPlugin also adds the buffer
     * length, so a fully filled mask counts as a valid end.
     */
    private final Set<Integer> optionals = new TreeSet<Integer>();
    /**
     * The current masked text, one character per mask character other than optional markers.
     */
    private final StringBuilder buffer = new StringBuilder();

    private char optional = '?'; // Character that marks an group of optionals
    private char placeholder = '_'; // Mask placeholder
    /**
     * Read only in initPlugin, where it decides whether tests come from the definitions or from a
     * single "anything but mask characters" test.
     */
    private boolean rejectInvalid = true;

    private String maskPattern = null;
    private String invalidMessage = null; // Text to show if the input is invalid
    /**
     * This and invalidMessage are only stored and returned in this class.
     */
    private boolean emptyTextAsMessage = true;//if input is empty, error is used as emptyText

    private ValueBaseField field;
    /**
     * Text at focus time; Escape restores it and blur compares against it.
     */
    private String focusValue;
    /**
     * Set whenever a key event is suppressed and reset on focus, because suppressed keys would
     * otherwise give no native change event on blur.
     */
    private boolean shouldFireChangeEvent;


    public MaskedInput(String maskPattern) {
        setMaskPattern(maskPattern);
    }

    public String getMaskPattern() {
        return maskPattern;
    }

    public void setMaskPattern(String maskPattern) {
        if (maskPattern == null) {
            throw new IllegalArgumentException("Pattern cannot be null");
        }

        this.maskPattern = maskPattern;
    }

    public String getInvalidMessage() {
        return invalidMessage;
    }

    public void setInvalidMessage(String invalidMessage) {
        this.invalidMessage = invalidMessage;
    }

    public boolean isEmptyTextAsMessage() {
        return emptyTextAsMessage;
    }

    public void setEmptyTextAsMessage(boolean emptyTextAsMessage) {
        this.emptyTextAsMessage = emptyTextAsMessage;
    }

    public char getOptional() {
        return optional;
    }

    public void setOptional(char optional) {
        // The setters check each marker against the other, so the optional marker and placeholder
        // stay distinct.
        if (optional == placeholder) {
            throw new IllegalArgumentException("Optional cannot be the same as Placeholder");
        }

        this.optional = optional;
    }

    public char getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(char placeholder) {
        if (placeholder == optional) {
            throw new IllegalArgumentException("Placeholder cannot be the same as Optional");
        }

        this.placeholder = placeholder;
    }

    public Map<Character, String> getDefinitions() {
        // Callers get a read-only view; addDefinition is the only way to change the map.
        return Collections.unmodifiableMap(definitions);
    }

    public void addDefinition(char ch, String pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("Pattern cannot be null");
        }

        // Each definition is tested against a single character, so it must be a bracket class such
        // as "[0-9]".
        if (!pattern.startsWith("[") || !pattern.endsWith("]")) {
            throw new IllegalArgumentException("Pattern must be a regular expression character set");
        }

        // initPlugin checks for the optional marker before looking up definitions, so a definition
        // for that character would never be used.
        if (ch == optional) {
            throw new IllegalArgumentException("Character cannot be the same as Optional");
        }

        if (ch == placeholder) {
            throw new IllegalArgumentException("Character cannot be the same as Placeholder");
        }

        // Compiling first makes an invalid pattern throw before it is stored.
        RegExp.compile(pattern); // Make sure the pattern is valid
        definitions.put(ch, pattern);
    }

    /**
     * Returns true if invalid characters are rejected.
     *
     * @return true if invalid characters are rejected
     */
    public boolean isRejectInvalid() {
        return rejectInvalid;
    }

    /**
     * Set to false to allow invalid characters, so that they can
     * later be removed programmatically.
     *
     * @param rejectInvalid
     */
    public void setRejectInvalid(boolean rejectInvalid) {
        this.rejectInvalid = rejectInvalid;
    }

    /**
     * Returns the text field.
     *
     * @return the text field
     */
    public ValueBaseField getField() {
        return field;
    }


    @Override
    public void initPlugin(final ValueBaseField component) {
        if (component == null) {
            throw new IllegalArgumentException("Component cannot be null");
        }

        if (!(component instanceof ValueBaseField)) {
            throw new IllegalArgumentException("Component " + component.getClass().getName() + " must be an instance of " + ValueBaseField.class.getName());
        }

        component.setData(PLUGIN_KEY, this);
        // Paste is sunk so the PasteEvent handler below receives it.
        component.sinkEvents(Event.ONPASTE);

        field = component;
        focusValue = field.getText();

        Set<Character> maskSet = new HashSet<Character>();
        StringBuilder fieldRegex = new StringBuilder();

        // For mask "99?-99": '9','9' give buffer "__"; '?' adds optional 2 and opens a group; '-'
        // adds a literal; two more '9's give "__-__", optionals {2, 5}, tests [d, d, null, d, d].
        for (int i = 0; i < maskPattern.length(); i++) {
            char c = maskPattern.charAt(i);

            if (c == optional) {
                // Optional markers take no buffer slot, so subtracting the markers seen so far
                // turns the mask index into a buffer index.
                optionals.add(i - optionals.size());
                fieldRegex.append("(?:"); // Uses a non-capture group so we can count the number of optionals
            } else {
                String d = definitions.get(c);

                if (rejectInvalid) {
                    // Literals still add a null, keeping tests aligned with buffer.
                    tests.add(d != null ? RegExp.compile(d) : null);
                }

                if (d != null) {
                    maskSet.add(placeholder);
                    buffer.append(placeholder);
                    fieldRegex.append(d);
                } else {
                    maskSet.add(c);
                    buffer.append(c);

                    if (!isAlphaNumeric(c)) {
                        // Non-alphanumeric literals are escaped so they match themselves in the
                        // regex.
                        fieldRegex.append("\\");
                    }

                    fieldRegex.append(c);
                }
            }
        }

        // One closing ")?" per opened group, so each optional group runs to the end of the mask.
        for (int i = 0; i < optionals.size(); i++) {
            fieldRegex.append(")?");
        }

        optionals.add(buffer.length());

        if (!rejectInvalid) {
            // Without rejection each placeholder position accepts any character that is not a
            // literal or the placeholder; for "99-99" the test is "[^_\-]" in HashSet order.
            StringBuilder keepRegex = new StringBuilder();
            keepRegex.append("[^");

            for (char c : maskSet) {
                if (!isAlphaNumeric(c)) {
                    keepRegex.append("\\");
                }

                keepRegex.append(c);
            }

            keepRegex.append(']');

            RegExp keepTest = RegExp.compile(keepRegex.toString());

            for (int i = 0; i < buffer.length(); i++) {
                tests.add(buffer.charAt(i) == placeholder ? keepTest : null);
            }
        }

        field.addFocusHandler(new FocusEvent.FocusHandler() {
            @Override
            public void onFocus(FocusEvent event) {
                // The value and change flag are reset on each focus; the work is deferred so the
                // cursor is set after the browser's own focus handling.
                focusValue = field.getText();
                shouldFireChangeEvent = false;

                Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                    @Override
                    public void execute() {
                        field.setCursorPos(nextPlaceholder(applyMask(true)));

                        if (field.isSelectOnFocus()) {
                            field.selectAll();
                        }

                    }
                });
            }
        });

        // Inside cell editing the mask is trimmed before editing finishes; in that case no blur
        // handler is added, so there is no validation or native change event here.
        if (field.getCell() instanceof BeforeFinishEditingEvent.HasBeforeFinishEditingEventHandlers) {
            ((BeforeFinishEditingEvent.HasBeforeFinishEditingEventHandlers)field.getCell()).addBeforeFinishEditingEventHandler(new BeforeFinishEditingEvent.BeforeFinishEditingEventHandler() {
                @Override
                public void onBeforeFinishEditingEvent(BeforeFinishEditingEvent event) {
                    applyMask(false);
                }
            });
        } else field.addBlurHandler(new BlurEvent.BlurHandler() {
            @Override
            public void onBlur(BlurEvent event) {
                // Trims the text to the last match, or clears it when required input is missing.
                applyMask(false);

                if (field.getValidateOnBlur()) {
                    field.validate();
                }

                String newValue = field.getText();

                // fire native change event if necessary
                if (!GXT.isIE8() && shouldFireChangeEvent) {
                    // The native change event is dispatched only if a key was handled since focus
                    // and the text differs from the focus-time value.
                    if (focusValue != newValue && (focusValue == null || !focusValue.equals(newValue))) {
                        // Fire the native event so that listeners added directly to the input element are notified
                        if (field.isAttached()) {
                            field.getElement().dispatchEvent(Document.get().createChangeEvent());
                        }
                    }
                }
            }
        });

        field.addDomHandler(new PasteEvent.PasteEventHandler() {
            @Override
            public void onPasteEvent(PasteEvent event) {
                // Deferred so the pasted text is already in the field when it is re-masked.
                Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                    @Override
                    public void execute() {
                        field.setCursorPos(nextPlaceholder(applyMask(true)));
                    }
                });
            }
        }, PasteEvent.TYPE);

        field.addKeyDownHandler(new KeyDownHandler() {
            @Override
            public void onKeyDown(KeyDownEvent event) {
                // Read-only fields get no masking, so keys behave natively.
                if (WidgetUtils.isFieldReadonly(field)) return;

                int k = event.getNativeKeyCode();

                // Key code 13 skips masking; a trigger field placed directly in a grid also stops
                // propagation.
                if (k == 13) {
                    if (field instanceof TriggerField) {
                        if (field.getParent() instanceof Grid) {
                            event.stopPropagation();
                        }
                    }
                    return;
                }

                boolean isBackspace = k == KeyCodes.KEY_BACKSPACE;
                boolean isDelete = (k == KeyCodes.KEY_DELETE || k == KEY_DELETE_TOO);
                boolean isEscape = k == KeyCodes.KEY_ESCAPE;
                boolean isRight = k == KeyCodes.KEY_RIGHT;

                // With no selection, backspace clears the editable position before the cursor: in
                // "12-34" with the cursor at 3, prevPlaceholder skips '-' to 1, giving "1_-34"
                // with the cursor at 1. Delete clears the one at or after it: cursor 0 gives
                // "_2-34".
                if(isBackspace || isDelete) {
                    int begin = field.getCursorPos();
                    int end = field.getCursorPos() + field.getSelectionLength();

                    if (end - begin == 0) {
                        begin = isBackspace ? prevPlaceholder(begin) : (end = nextPlaceholder(begin - 1));
                        end = isDelete ? nextPlaceholder(end) : end;
                    }

                    replaceMask(begin, end);
                    deleteMask(begin, end - 1);
                    // Suppressed so the browser doesn't also delete a character and break the mask
                    // shape.
                    suppressKeyEvent(event);
                } else if (isEscape) {
                    // The focus-time text is restored, then re-masked after the browser's default
                    // Escape handling.
                    field.setText(focusValue);

                    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                        @Override
                        public void execute() {
                            field.setCursorPos(nextPlaceholder(applyMask(true)));

                            if (field.isSelectOnFocus()) {
                                field.selectAll();
                            }
                        }
                    });
                } else if (isRight) {
                    // Whole mask selected: move the cursor to the first free placeholder
                    if (buffer.toString().equals(field.getSelectedText())) {
                        field.setCursorPos(nextPlaceholder(applyMask(true)));
                        suppressKeyEvent(event);
                    }
                }
            }
        });

        field.addKeyPressHandler(new KeyPressHandler() {
            @Override
            public void onKeyPress(KeyPressEvent event) {
                if (WidgetUtils.isFieldReadonly(field)) return;

                int k = event.getUnicodeCharCode();

                // Control, Alt and characters below 32 are left to the browser, so shortcuts and
                // navigation work.
                if (event.isControlKeyDown() || event.isAltKeyDown() || k < 32) {// Ignore
                } else {
                    int begin = field.getCursorPos();
                    int end = field.getCursorPos() + field.getSelectionLength();

                    // A selection is cleared first, so the typed character replaces it.
                    if (end - begin != 0) {
                        replaceMask(begin, end);
                        deleteMask(begin, end - 1);
                    }

                    // Finds the first editable position at or after the cursor, skipping literals:
                    // in "12-__" with the cursor at 2, p is 3.
                    int p = nextPlaceholder(begin - 1);

                    if (p < buffer.length()) {
                        char c = (char) k;
                        final RegExp test = tests.get(p);

                        if (test != null) {
                            String s = String.valueOf(c);
                            // A character failing the test leaves the buffer unchanged; the key is
                            // still suppressed, so nothing appears.
                            if (test.test(s)) {
                                buffer.setCharAt(p, c);
                                flushMask();
                                int next = nextPlaceholder(p);
                                field.setCursorPos(next);
                            }
                        }
                    }

                    // Always suppressed, so the browser never inserts characters itself, even when
                    // the mask is full.
                    suppressKeyEvent(event);
                }
            }
        });
    }

    public boolean isInputIncomplete() {
        // Any placeholder left in the text means at least one editable position is unfilled.
        return field.getText().indexOf(placeholder) != -1;
    }

    private boolean isAlphaNumeric(char ch) {
        return (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= 'а' && ch <= 'я') || (ch >= 'А' && ch <= 'Я');
    }

    /**
     * Resets all editable positions, then walks buffer and text together: an editable position
     * takes the next text character that passes its test, skipping those that fail, and a literal
     * consumes an equal text character. For "99-99" and text "1a2-3", 'a' is skipped, the buffer
     * becomes "12-3_" and the method returns 3; -1 means nothing matched.
     */
    private int applyMask(boolean preserve) {
        String raw = field.getText();
        int rawLen = raw.length();

        replaceMask(0, buffer.length());

        int lastMatch = -1;
        int pos = 0;

        nextLoop:
        for (int i = 0; i < buffer.length() && pos < rawLen; i++) {
            RegExp test = tests.get(i);

            if (test != null) {
                char c;
                String s;

                do {
                    // When the text runs out mid-search, the outer loop condition then ends the
                    // walk.
                    if (pos >= rawLen) continue nextLoop;

                    c = raw.charAt(pos++);
                    s = String.valueOf(c);
                }
                while (!test.test(s));

                buffer.setCharAt(i, c);
                lastMatch = i;
            } else if (buffer.charAt(i) == raw.charAt(pos) && !optionals.contains(i)) {
                pos++;
                lastMatch = i;
            }
        }

        if (!preserve) {
            // Text is kept only if the match ends where an optional group begins or at full
            // length: with "99-99", "12-3" has lastMatch 3 and is cleared, while "12-34" has 4 and
            // is kept.
            if (rejectInvalid && !optionals.contains(lastMatch + 1)) {
                // If invalid input is rejected, reset the field text if there's not enough valid input,
                // i.e. if a non-optional match is not found. Otherwise trim the mask by trimming
                // the text to the last match.
                field.setText("");
                // The buffer is reset too, so the next focus starts from placeholders.
                replaceMask(0, buffer.length());
            } else {
                flushMask();
                // The text is cut after the last match, e.g. "12-3_" becomes "12-3"; with
                // lastMatch -1 it becomes "".
                field.setText(field.getText().substring(0, lastMatch + 1));
            }
        } else if (preserve) {
            // Keeps the full mask with placeholders visible while editing.
            flushMask();
        }

        return lastMatch;
    }

    private void replaceMask(int begin, int end) {
        // Only editable positions in [begin, end) are reset; literals stay and the range is
        // clamped to the buffer.
        for (int i = begin; i < end && i < buffer.length(); i++) {
            RegExp test = tests.get(i);

            if (test != null) {
                buffer.setCharAt(i, placeholder);
            }
        }
    }

    private void deleteMask(int begin, int end) {
        flushMask();
        // The cursor goes to begin, but never before the first editable position.
        field.setCursorPos(Math.max(begin, nextPlaceholder(-1)));
    }

    private void flushMask() {
        field.setText(buffer.toString());
    }

    private int nextPlaceholder(int begin) {
        // Returns the first editable index strictly after begin, or the buffer length if none;
        // callers pass -1 to get the first editable position.
        do {
            begin++;
        } while (begin < buffer.length() && tests.get(begin) == null);

        return Math.min(begin, buffer.length());
    }

    private int prevPlaceholder(int begin) {
        // Returns the nearest editable index before begin; index 0 is returned without checking
        // its test, and never below 0.
        while (--begin > 0 && tests.get(begin) == null) {}
        return Math.max(begin, 0);
    }

    private void suppressKeyEvent(KeyEvent<?> event) {
        // Both calls stop the browser and other handlers from acting on the key.
        event.stopPropagation();
        event.preventDefault();
        shouldFireChangeEvent = true;
    }
}
