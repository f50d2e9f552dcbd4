/*
 * Builds a change-log filter panel as a property grid in which each row is one filter field. Each
 * row's setValue override writes the edited value straight into a single shared search-criteria
 * object. The grid chooses an editor per row: a combo box for action type, a numeric-validated
 * text field for entity id, masked date fields for date rows, and the inherited editor for
 * everything else. The Apply button or Ctrl+Enter only invokes the FilterHandler callback, which
 * is expected to read the current criteria through getSearchCriteria().
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.log.filter;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.editor.client.Editor;
import com.google.gwt.editor.client.EditorError;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.datepicker.client.CalendarUtil;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.core.client.resources.ThemeStyles;
import com.sencha.gxt.core.client.util.KeyNav;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.data.shared.Converter;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.StringLabelProvider;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.form.DateField;
import com.sencha.gxt.widget.core.client.form.DateTimePropertyEditor;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.form.Validator;
import com.sencha.gxt.widget.core.client.form.error.DefaultEditorError;
import com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.data.Property;
import ru.ralvotec.abi.common.gwt.client.data.Property.EditStyle;
import ru.ralvotec.abi.common.gwt.client.data.PropertyStore;
import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiComboBoxCell;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.PropertyGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.plugins.MaskedInput;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.enums.EntityActionType;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class StimateChangesLogFilterPanel extends AbiContentPanel {
  /**
   * Besides labelling the grid, these messages act as row keys: setupValueEditor picks an editor
   * by comparing a row's name with these same strings, so two rows sharing one text would get the
   * same editor.
   */
  public interface I18n extends Messages {
    public final static I18n MESSAGES = GWT.create(I18n.class);

    @DefaultMessage("Панель фильтрации")
    String headingText();

    @DefaultMessage("Применить")
    String applyFilters();

    @DefaultMessage("Необходимо ввести числовое значение")
    String entityIdError();

    @DefaultMessage("Идентификатор записи")
    String entityIdProperty();

    @DefaultMessage("Наименование записи")
    String entityNameProperty();

    @DefaultMessage("Тип действия")
    String actionTypeProperty();

    @DefaultMessage("Имя пользователя")
    String userNameProperty();

    @DefaultMessage("Конфигурация")
    String configNameProperty();

    @DefaultMessage("IP-адрес")
    String ipAddressProperty();

    @DefaultMessage("Начальная дата")
    String eventDateFromProperty();

    @DefaultMessage("Конечная дата")
    String eventDateToProperty();

    @DefaultMessage("Предыдущее состояние")
    String oldStateProperty();

    @DefaultMessage("Текущее состояние")
    String newStateProperty();
  }

  /**
   * Created once in the constructor and changed in place by the row setters; no other code writes
   * to it.
   */
  private final StimateChangesLogFilterPanelSearchCriteria searchCriteria;


  /**
   * One grid row, holding a name, an edit style, a current value and an optional list of choices.
   * State-box support is switched off: rows have no state, no allowed states, no state box and are
   * never read-only.
   */
  private class StimateChangesLogFilterPanelProperty implements Property {
    private String name;

    private EditStyle editStyle;

    private Object value;
    /**
     * Only the action-type row fills this, through setValues; every other row leaves it null.
     */
    private Object[] values;

    StimateChangesLogFilterPanelProperty(String name, final EditStyle editStyle) {
      this.name = name;
      this.editStyle = editStyle;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public Object getValue() {
      return value;
    }

    @Override
    public void setValue(Object value) {
      // The base setter only stores the value. The rows built in initStore override it to also
      // copy the value into searchCriteria.
      this.value = value;

    }

    @Override
    public Object[] getValues() {
      return values;
    }

    @Override
    public EditStyle getEditStyle() {
      return editStyle;
    }

    @Override
    public boolean isReadOnly() {
      return false;
    }

    @Override
    public StateBoxState getStateValue() {
      return null;
    }

    @Override
    public void setStateValue(StateBoxState value) {

    }

    @Override
    public List<StateBoxState> getAllowedStates() {
      return null;
    }

    @Override
    public boolean hasStateBox() {
      return false;
    }

    public void setValues(Object[] values) {
      this.values = values;
    }
  }

  private class StimateChangesLogFilterGrid extends PropertyGrid<StimateChangesLogFilterPanelProperty> {
    StimateChangesLogFilterGrid(final PropertyStore<StimateChangesLogFilterPanelProperty> store) {
      super(store);
    }

    @Override
    protected <N, O> void setupValueEditor(GridInlineEditing<StimateChangesLogFilterPanelProperty> editing, StimateChangesLogFilterPanelProperty prop) {
       // The action-type row gets a combo box whose choices come from the row's values array
       // rather than from the grid's default editor.
       if (I18n.MESSAGES.actionTypeProperty().equals(prop.getName())) {
        ListStore<EntityActionType> store = new ListStore<>(new ModelKeyProvider<EntityActionType>() {
          @Override
          public String getKey(EntityActionType item) {
            // The combo store keys items by their numeric value, so each EntityActionType must
            // have a distinct value.
            return String.valueOf(item.getValue());
          }
        });
        AbiComboBoxCell<EntityActionType> cell = new AbiComboBoxCell<>(store, new StringLabelProvider<EntityActionType>());
        ComboBox<EntityActionType> comboBox = new ComboBox<>(cell);

        if (prop.getValues() != null) {
          for (Object obj : prop.getValues()) {
            // Null entries in the choice array are skipped rather than added to the store.
            if (obj != null) {
              store.add((EntityActionType) obj);
            }
          }
        }
        // With TriggerAction.ALL, clicking the trigger lists every choice, whatever text is
        // already typed.
        comboBox.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
        editing.addEditor(valueColumn,
                new Converter<Object, EntityActionType>() {
                  @Override
                  public Object convertFieldValue(EntityActionType object) {
                    return object;
                  }

                  @Override
                  public EntityActionType convertModelValue(Object object) {
                    return (EntityActionType) object;
                  }
                }, comboBox);

      } else if (I18n.MESSAGES.entityIdProperty().equals(prop.getName())) {
        TextField field = new TextField();
        field.addValidator(new Validator<String>() {
          @Override
          public List<EditorError> validate(Editor<String> editor, String value) {
            // Returning null means valid. A null value passes, so the field may be left blank. For
            // example, "42" passes, while "12a" and "3000000000" (beyond int range) each yield one
            // error.
            List<EditorError> errors = null;
            if (value != null) {
              try {
                Integer.valueOf(value);
              } catch (NumberFormatException e) {
                errors = Arrays.asList(new DefaultEditorError(editor, I18n.MESSAGES.entityIdError(), value));
              }
            }
            return errors;
          }
        });

        editing.addEditor(valueColumn, new TextValueConverter(), field);
      } else if (EditStyle.Date.equals(prop.getEditStyle())) {
        // Date rows share the grid's dateFormat, start empty and may stay blank.
        DateField dateField = new DateField(new DateTimePropertyEditor(dateFormat));
        dateField.setAllowBlank(true);
        dateField.clear();

        // The mask limits typing to two digits, two digits and four digits separated by dots.
        MaskedInput maskedInput = new MaskedInput("##.##.####");
        maskedInput.initPlugin(dateField);

        editing.addEditor(valueColumn, new DateValueConverter(), dateField);
      } else {
         // Every other row, including the plain text rows, uses the grid's inherited editor.
         super.setupValueEditor(editing, prop);
      }

    }
  }

  /**
   * Set only in the constructor and not checked for null, so a null handler fails only when the
   * filter is applied.
   */
  private FilterHandler applyFilterListener;

  @FunctionalInterface
  public interface FilterHandler {
    void applyFilter();
  }

  public StimateChangesLogFilterPanel(FilterHandler applyFilterListener) {
    this.applyFilterListener = applyFilterListener;
    // This has to happen before initStore, because the date-from row calls setValue during setup,
    // and that call writes into searchCriteria right away.
    this.searchCriteria = new StimateChangesLogFilterPanelSearchCriteria();
    setHeadingText(I18n.MESSAGES.headingText());

    final PropertyStore<StimateChangesLogFilterPanelProperty> store = new PropertyStore<>();
    // Auto-commit writes grid edits to the row objects as they are made. That is what fires the
    // setValue overrides and keeps the criteria current.
    store.setAutoCommit(true);
    initStore(store);

    VerticalLayoutContainer verticalLayoutContainer = new VerticalLayoutContainer();

    StimateChangesLogFilterGrid grid = new StimateChangesLogFilterGrid(store);
    grid.setNameColumnWidth(120);
    // The toolbar takes full width and its own height (-1), and the grid fills the remaining
    // height (1).
    verticalLayoutContainer.add(createToolBar(), new VerticalLayoutContainer.VerticalLayoutData(1, -1));
    verticalLayoutContainer.add(grid, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
    add(verticalLayoutContainer);
  }

  private ToolBar createToolBar() {
    ToolBar toolBar = new ToolBar();
    toolBar.addStyleName(ThemeStyles.get().style().borderBottom());
    toolBar.addStyleName(AbiCommonResources.CSS.toolbarBackground());
    // END packing pushes the Apply button to the right-hand end of the toolbar.
    toolBar.setPack(BoxLayoutContainer.BoxLayoutPack.END);

    TextButton applyButton = new TextButton(I18n.MESSAGES.applyFilters(), e -> applyFilter());
    applyButton.setToolTip("Ctrl+Enter");
    toolBar.add(applyButton, new BoxLayoutContainer.BoxLayoutData(new Margins(3)));

    // Ctrl+Enter anywhere in the panel applies the filter
    new KeyNav(this) {
      @Override
      public void onEnter(NativeEvent evt) {
        // Plain Enter does nothing here, which leaves it free for the grid's editors.
        if (evt.getCtrlKey()) {
          applyFilter();
        }
      }
    };
    return toolBar;
  }

  /**
   * Only notifies the owner; the panel itself neither reads nor validates the criteria.
   */
  private void applyFilter() {
    applyFilterListener.applyFilter();
  }

  private void initStore(final PropertyStore<StimateChangesLogFilterPanelProperty> store) {
    // Entity-id row: blank input sets null. A non-numeric string such as "abc" sets -1, so it
    // stays distinct from "no filter".
    store.add(new StimateChangesLogFilterPanelProperty(I18n.MESSAGES.entityIdProperty(), EditStyle.Text) {
      @Override
      public void setValue(Object value) {
        super.setValue(value);
        if (value != null) {
          try {
            // The cast assumes the text editor hands back a String.
            searchCriteria.setEntityId(Integer.valueOf((String) value));
          } catch (NumberFormatException e) {
            searchCriteria.setEntityId(-1);
          }
        } else {
          searchCriteria.setEntityId(null);
        }
      }
    });

    store.add(new StimateChangesLogFilterPanelProperty(I18n.MESSAGES.entityNameProperty(), EditStyle.Text) {
      @Override
      public void setValue(Object value) {
        super.setValue(value);
        searchCriteria.setEntityName((String) value);
      }
    });

    // Action-type row: its combo editor is built from the values array set just below.
    StimateChangesLogFilterPanelProperty actionTypeProperty = new StimateChangesLogFilterPanelProperty(I18n.MESSAGES.actionTypeProperty(), EditStyle.ComboBox) {
      @Override
      public void setValue(Object value) {
        super.setValue(value);
        searchCriteria.setActionType((EntityActionType) value);
      }
    };
    // Every EntityActionType constant becomes a choice, in declaration order.
    actionTypeProperty.setValues(EntityActionType.values());

    store.add(actionTypeProperty);
    store.add(new StimateChangesLogFilterPanelProperty(I18n.MESSAGES.userNameProperty(), EditStyle.Text) {
      @Override
      public void setValue(Object value) {
        super.setValue(value);
        searchCriteria.setUserName((String) value);
      }
    });

    store.add(new StimateChangesLogFilterPanelProperty(I18n.MESSAGES.configNameProperty(), EditStyle.Text) {
      @Override
      public void setValue(Object value) {
        super.setValue(value);
        searchCriteria.setConfigName((String) value);
      }
    });

    store.add(new StimateChangesLogFilterPanelProperty(I18n.MESSAGES.ipAddressProperty(), EditStyle.Text) {
      @Override
      public void setValue(Object value) {
        super.setValue(value);
        searchCriteria.setIpAddress((String) value);
      }
    });

    // Date-from row. It is the only row with a default value.
    StimateChangesLogFilterPanelProperty dateFromProperty = new StimateChangesLogFilterPanelProperty(I18n.MESSAGES.eventDateFromProperty(), EditStyle.Date) {
      @Override
      public void setValue(Object value) {
        super.setValue(value);
        searchCriteria.setDateFrom((Date) value);
      }
    };

    // Example: at 15:40 today, resetTime turns now into 00:00:00 today. setValue then stores that
    // date in both the row and searchCriteria before the row is added, so the first apply already
    // filters from the start of today.
    Date now = new Date();
    CalendarUtil.resetTime(now);
    dateFromProperty.setValue(now);

    store.add(dateFromProperty);

    // Date-to row: it has no default, so it starts null in both the row and the criteria.
    store.add(new StimateChangesLogFilterPanelProperty(I18n.MESSAGES.eventDateToProperty(), EditStyle.Date) {
      @Override
      public void setValue(Object value) {
        super.setValue(value);
        searchCriteria.setDateTo((Date) value);
      }
    });

    store.add(new StimateChangesLogFilterPanelProperty(I18n.MESSAGES.oldStateProperty(), EditStyle.Text) {
      @Override
      public void setValue(Object value) {
        super.setValue(value);
        // The previous state goes to setOldState, while the current-state row below goes to
        // setState.
        searchCriteria.setOldState((String) value);
      }
    });
    store.add(new StimateChangesLogFilterPanelProperty(I18n.MESSAGES.newStateProperty(), EditStyle.Text) {
      @Override
      public void setValue(Object value) {
        super.setValue(value);
        searchCriteria.setState((String) value);
      }
    });
  }

  /**
   * Returns the live object. The caller sees every edit made so far, but changes the caller makes
   * to this object are not shown back in the grid.
   */
  public StimateChangesLogFilterPanelSearchCriteria getSearchCriteria() {
    return searchCriteria;
  }

}
