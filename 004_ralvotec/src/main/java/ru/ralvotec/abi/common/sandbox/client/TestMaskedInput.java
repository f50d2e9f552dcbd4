/*
 * Builds a test view that stacks four demos of the MaskedInput plugin in one vertical container.
 * The first is a masked date field whose value-change and change events are reported in two
 * labels. The second is a property grid whose "MaskedDate" row gets a masked date editor. The
 * third is a grid over string maps with masked and unmasked editors for date and text columns. The
 * last is a text box whose value becomes the mask of a second field, rebuilt on each change. Dates
 * in the map grid are kept as "dd.MM.yyyy" strings and converted through the shared dateFormat by
 * DateMapValueProvider.
 */
package ru.ralvotec.abi.common.sandbox.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.cell.core.client.form.DateCell;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.XTemplates;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.AbstractHtmlLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HtmlLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.DateField;
import com.sencha.gxt.widget.core.client.form.DateTimePropertyEditor;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.grid.CellSelectionModel;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.data.Property;
import ru.ralvotec.abi.common.gwt.client.data.PropertyStore;
import ru.ralvotec.abi.common.gwt.client.data.SimpleProperty;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.PropertyGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.plugins.MaskedInput;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;
import ru.ralvotec.common.shared.util.SafeUtils;

@TestView
public class TestMaskedInput extends Composite {

  private final VerticalLayoutContainer container;
  /**
   * Set by the date field's value-change handler and shown inside the template cell with class
   * tmi-valueChangedResult.
   */
  private final Label valueChangedResult = new Label();
  /**
   * Set by the date field's change handler and placed in the template cell with class
   * tmi-changedResult.
   */
  private final Label changedResult = new Label();
  /**
   * Shared by addTextField and initMaskedField, which relies on it holding exactly three widgets
   * before the masked field.
   */
  private final HorizontalPanel hp = new HorizontalPanel();

  public TestMaskedInput() {
    container = new VerticalLayoutContainer();

    // The order of these calls sets the top-to-bottom order of the rows in the container.
    addDateField();
    addPropertyGrid();
    addSimpleGrid();
    addTextField();

    initWidget(container);
  }

  private void addTextField() {
    hp.setSpacing(5);
    TextField mask = new TextField();
    mask.setValue("aa.99.##");
    // Each committed edit of the mask text rebuilds the masked field with the new mask.
    mask.addValueChangeHandler(e -> initMaskedField(e.getValue()));
    hp.add(new Label("Mask:"));
    hp.add(mask);
    hp.add(new Label("Masked field:"));
    // Builds the first masked field directly, because setValue above fires no value-change event.
    initMaskedField(mask.getCurrentValue());

    container.add(hp);
  }

  // replaces the masked field (after the three leading widgets) with a new one using the given mask
  private void initMaskedField(String mask) {
    // On the first call the panel holds only the two labels and the mask box, so nothing is
    // removed.
    if (hp.getWidgetCount() > 3) { hp.remove(3); }
    TextField text = new TextField();
    MaskedInput maskedInput = new MaskedInput(mask);
    maskedInput.initPlugin(text);
    // Only this field turns rejectInvalid off; every other plugin in the view keeps its default.
    maskedInput.setRejectInvalid(false);
    hp.add(text);
  }

  interface Templates extends XTemplates {
    /**
     * The two class names must match the selectors passed to HtmlData in addDateField, or the
     * labels have no place to go.
     */
    @XTemplate("<table><tbody>"
        + "<tr><td>onValueChanged:</td><td class='tmi-valueChangedResult'></td></tr>"
        + "<tr><td>onChanged:</td><td class='tmi-changedResult'></td></tr>"
        + "</tbody></table>")
    SafeHtml getTemplate();
  }
  /**
   * GWT.create makes the template implementation through deferred binding; it is shared by all
   * instances.
   */
  private static final Templates TEMPLATES = GWT.create(Templates.class);

  private void addDateField() {
    // This local panel shadows the hp field, so the date row never changes the widget count that
    // initMaskedField depends on.
    HorizontalPanel hp = new HorizontalPanel();
    hp.setSpacing(5);

    DateField field = new DateField();
    // The deprecated constructor takes year minus 1900 and a zero-based month: 115 and 1 give 1
    // February 2015.
    field.setValue(new Date(2015-1900, 2-1, 1));
    field.addValueChangeHandler(e -> valueChangedResult.setText(SafeUtils.toString(e.getValue())));
    field.addChangeHandler(e -> changedResult.setText(e.getNativeEvent().getEventTarget().toString()));

    // Six digits in three groups of two, unlike the four-digit year group used by the grid masks.
    MaskedInput maskedInput = new MaskedInput("##.##.##");
    maskedInput.initPlugin(field);

    hp.add(new Label("DateField:"));
    hp.add(field);
    HtmlLayoutContainer c = new HtmlLayoutContainer(TEMPLATES.getTemplate());
    c.add(valueChangedResult, new AbstractHtmlLayoutContainer.HtmlData(".tmi-valueChangedResult"));
    c.add(changedResult, new AbstractHtmlLayoutContainer.HtmlData(".tmi-changedResult"));
    hp.add(c);

    container.add(hp);
  }

  private void addPropertyGrid() {
    PropertyStore<SimpleProperty> store = new PropertyStore<>();
    SimpleProperty p;
    // Both rows start with the same date so the masked and plain editors can be compared side by
    // side.
    p = new SimpleProperty("MaskedDate", new Date(2015-1900, 2-1, 1));
    p.setEditStyle(Property.EditStyle.Date);
    store.add(p);
    p = new SimpleProperty("SimpleDate", new Date(2015-1900, 2-1, 1));
    p.setEditStyle(Property.EditStyle.Date);
    store.add(p);

    PropertyGrid<SimpleProperty> propertyGrid = new PropertyGrid<SimpleProperty>(store) {

      @Override
      protected <N, O> void setupValueEditor(GridInlineEditing<SimpleProperty> editing,
          SimpleProperty prop) {
        // Only "MaskedDate" matches a case; any other name gets no editor from this override,
        // since it does not call super.
        switch (prop.getName()) {
          case "MaskedDate":
            DateCell cell = new DateCell() {
              @Override
              public String getText(XElement parent) {
                String text = super.getText(parent);
                // Text equal to this all-underscore pattern, which has the shape of the ##.##.####
                // mask, becomes an empty string, so the cell treats it as no date instead of text
                // to parse.
                if ("__.__.____".equals(text)) { text = ""; }
                return text;
              }
            };
            DateField editor = new DateField(cell, new DateTimePropertyEditor(dateFormat));
            // Blank is allowed and the field is cleared so an empty masked entry can be committed
            // without a validation error.
            editor.setAllowBlank(true);
            editor.clear();
            editing.addEditor(valueColumn, new DateValueConverter(), editor);
            // The plugin is stored on the editor under "maskedInputPlugin", and a new one is
            // attached only when none is found there.
            MaskedInput maskedInput = editor.getData("maskedInputPlugin");
            if (maskedInput == null) {
              maskedInput = new MaskedInput("##.##.####");
              maskedInput.initPlugin(editor);
              editor.setData("maskedInputPlugin", maskedInput);
            }
        }
      }
    };

    // Fixed size of 300 by 200 pixels inside the vertical container.
    container.add(propertyGrid, new VerticalLayoutContainer.VerticalLayoutData(300, 200));
  }

  private void addSimpleGrid() {
    // Rows are keyed by their "id" entry; a map without it yields a null key.
    ModelKeyProvider<Map<String, String>> keyProvider = new ModelKeyProvider<Map<String, String>>() {
      @Override
      public String getKey(Map<String, String> item) {
        return item.get("id");
      }
    };

    ListStore<Map<String, String>> store = new ListStore<>(keyProvider);

    List<ColumnConfig<Map<String, String>, ?>> columns = new ArrayList<>();
    // The date columns read string entries and parse them, so each stored date must be in
    // dd.MM.yyyy form.
    ColumnConfig<Map<String, String>, Date> maskedColumn = new ColumnConfig<>(new DateMapValueProvider("maskedDate"), 200, "MaskedDate");
    columns.add(maskedColumn);
    ColumnConfig<Map<String, String>, Date> simpleColumn = new ColumnConfig<>(new DateMapValueProvider("simpleDate"), 200, "SimpleDate");
    columns.add(simpleColumn);

    ColumnConfig<Map<String, String>, String> maskedTextColumn = new ColumnConfig<>(new StringMapValueProvider("maskedText"), 50, "MaskedText");
    columns.add(maskedTextColumn);
    ColumnConfig<Map<String, String>, String> simpleTextColumn = new ColumnConfig<>(new StringMapValueProvider("simpleText"), 50, "SimpleText");
    columns.add(simpleTextColumn);

    ColumnModel<Map<String, String>> cm = new ColumnModel<>(columns);

    final Grid<Map<String, String>> grid = new Grid<>(store, cm);
    Map<String, String> item = new HashMap<>();
    item.put("id", "1");
    // Matches dateFormat; text in another form would make DateMapValueProvider.getValue throw when
    // parsing.
    item.put("maskedDate", "01.01.2015");
    item.put("simpleDate", "01.01.2015");
    item.put("maskedText", "123");
    item.put("simpleText", "123");
    store.add(item);
    // Cell selection lets inline editing start on a single cell rather than a whole row.
    grid.setSelectionModel(new CellSelectionModel<>());

    GridInlineEditing<Map<String, String>> editing = new GridInlineEditing(grid);
    // The editors come in pairs, masked and plain, so each masked column has an unmasked twin for
    // comparison.
    DateField maskedEditor = new DateField(new DateTimePropertyEditor(dateFormat));
    MaskedInput maskedInput = new MaskedInput("##.##.####");
    maskedInput.initPlugin(maskedEditor);
    editing.addEditor(maskedColumn, maskedEditor);
    DateField simpleEditor = new DateField(new DateTimePropertyEditor(dateFormat));
    editing.addEditor(simpleColumn, simpleEditor);

    TextField maskedTextEditor = new TextField();
    // Three-digit mask for the text column, against the free text editor next to it.
    MaskedInput maskedTextInput = new MaskedInput("###");
    maskedTextInput.initPlugin(maskedTextEditor);
    editing.addEditor(maskedTextColumn, maskedTextEditor);
    TextField simpleTextEditor = new TextField();
    editing.addEditor(simpleTextColumn, simpleTextEditor);
    container.add(grid, new VerticalLayoutContainer.VerticalLayoutData(550, 100));
  }

  /**
   * Shared by the map value providers and the date editors, so displayed and stored dates use one
   * pattern.
   */
  private static final DateTimeFormat dateFormat = DateTimeFormat.getFormat("dd.MM.yyyy");

  private static final class DateMapValueProvider implements ValueProvider<Map<String, String>, Date> {
    private final String key;

    private DateMapValueProvider(String key) {this.key = key;}

    @Override
    public void setValue(Map<String, String> object, Date value) {
      // Writes the edited date back as a dd.MM.yyyy string, so the map only ever holds text.
      object.put(key, dateFormat.format(value));
    }

    @Override
    public Date getValue(Map<String, String> object) {
      // DateTimeFormat.parse throws IllegalArgumentException when the stored text does not fit the
      // pattern.
      return dateFormat.parse(object.get(key));
    }

    @Override
    public String getPath() {
      // The map key doubles as the column path.
      return key;
    }
  }
  /**
   * Passes map strings through unchanged in both directions.
   */
  private static final class StringMapValueProvider implements ValueProvider<Map<String, String>, String> {
    private final String key;

    private StringMapValueProvider(String key) {this.key = key;}

    @Override
    public void setValue(Map<String, String> object, String value) {
      object.put(key, value);
    }

    @Override
    public String getValue(Map<String, String> object) {
      return object.get(key);
    }

    @Override
    public String getPath() {
      return key;
    }
  }
}
