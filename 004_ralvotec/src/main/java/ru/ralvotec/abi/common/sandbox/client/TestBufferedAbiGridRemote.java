/*
 * Builds a sandbox screen with a tree grid of TestModel rows whose keys and field values arrive
 * from a remote service in two stages. Reload installs a TreeLoader that asks for a
 * comma-separated key list for a parent, with the count taken from the input fields, and fills the
 * store with models that hold only an id. The buffered view then uses ModelLoaderImpl to fetch
 * full records for models without a name and merges them into the stored objects. Buttons remove,
 * clear and select rows by key, and two labels track the selection.
 */
package ru.ralvotec.abi.common.sandbox.client;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.core.client.Callback;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.data.shared.loader.TreeLoader;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.Resizable;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.form.IntegerField;
import com.sencha.gxt.widget.core.client.form.NumberField;
import com.sencha.gxt.widget.core.client.form.NumberPropertyEditor;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.editing.ClicksToEdit;
import com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiMultiCellSelectionModel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.BufferedAbiGridView2;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridHighliterPlugin;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.ModelLoader;
import ru.ralvotec.abi.common.sandbox.client.common.TestModel;
import ru.ralvotec.abi.common.sandbox.client.common.TestModelProperties;
import ru.ralvotec.abi.common.sandbox.client.rpc.TestModelRpc;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestBufferedAbiGridRemote extends Composite {
	
	/**
	 * Adapter the buffered view uses to fill in rows. It reports whether a row is complete,
	 * fetches full records for a batch in one RPC, and copies fetched values into the stored
	 * instance.
	 */
	private static class ModelLoaderImpl implements ModelLoader<TestModel> {

		@Override
		public String getModelId(TestModel model) {
			// The id is a string, as loadData's setId shows, so this returns the store key itself.
			// A model with a null id would throw here.
			return model.getId().toString();
		}

		@Override
		public void loadModels(List<TestModel> models, final AsyncCallback<List<TestModel>> callback) {
			// The list is sent as an array, and the returned array is handed back through
			// Arrays.asList, which gives a fixed-size list view rather than a growable copy.
			TestModelRpc.Async.loadModels(models.toArray(new TestModel[0]) , new AsyncCallback<TestModel[]>() {

						@Override
						public void onFailure(Throwable caught) {
							callback.onFailure(caught);
						}

						@Override
						public void onSuccess(TestModel[] result) {
							callback.onSuccess(Arrays.asList(result));
						}

					});
		}
		
		@Override
		public boolean isModelLoaded(TestModel model) {
			// A null or empty name means the row is still a key-only placeholder from loadData, so
			// the view treats it as not yet loaded.
			return !Strings.isNullOrEmpty(model.getName());
		}
		
		@Override
		public TestModel merge(TestModel to, TestModel from) {
			// Every field except the id is copied into the existing object and that same object is
			// returned, so the store's key and identity never change during a merge.
			to.setName(from.getName());
			to.setFirstName(from.getFirstName());
			to.setAge(from.getAge());
			to.setBirthDay(from.getBirthDay());
			to.setEmail(from.getEmail());
			to.setLastName(from.getLastName());
			to.setMiddleName(from.getMiddleName());
			to.setUrl(from.getUrl());
			return to;
		}
	}

	  private static final TestModelProperties properties = TestModelProperties.INSTANCE;
	  private final VerticalLayoutContainer container = new VerticalLayoutContainer();
	  private final TreeStore<TestModel> myStore;
	  private final AbiGrid<TestModel> grid;
	  /**
	   * These are static defaults shared by every instance. They are the fields' initial values
	   * and the fallback when a field is blank.
	   */
	  private static int rootsCount =1000;
	  private static int childsCount = 100;
	  private IntegerField rootsField;
	  private IntegerField childsField;
	  private IntegerField selectRecordKeyField;
	  private TextField toSelectField;
	  
	  public TestBufferedAbiGridRemote() {
	    initWidget(container);
	    
	    // The order of additions here is the column order on screen; cc1, cc2 and cc3 are kept so
	    // editors can be attached to them later.
	    List<ColumnConfig<TestModel, ?>> l = new ArrayList<ColumnConfig<TestModel, ?>>();
	    int columnWidth = 120;
	    ColumnConfig<TestModel, String> cc1 = new ColumnConfig<TestModel, String>(properties.name(), columnWidth, "Name");
		l.add(cc1);
	    {
		    // test renderer

	    	SafeHtmlRenderer<String> shr = new SafeHtmlRenderer<String>() {
				// Only this one-argument render produces markup: the text is HTML-escaped and
				// wrapped in a bold div, and String.valueOf turns a null value into the text
				// "null". The builder overload below appends nothing.
				@Override
				public SafeHtml render(final String object) {
					SafeHtml sh = new SafeHtml() {
						private static final long serialVersionUID = 1L;
						@Override
						public String asString() {
							return "<div style='font-weight: bold;'>"+SafeHtmlUtils.htmlEscape(String.valueOf(object))+"</div>";
						}
					};
					return sh;
				}
				@Override
				public void render(String object, SafeHtmlBuilder builder) {
				}
			};
		    cc1.setCell(new TextCell(shr));
	    }
		ColumnConfig<TestModel, Integer> cc2 = new ColumnConfig<TestModel, Integer>(properties.age(), columnWidth, "Age");
		l.add(cc2 );
		ColumnConfig<TestModel, String> cc3 = new ColumnConfig<TestModel, String>(properties.firstName(), columnWidth, "First Name");
		l.add(cc3);
		l.add(new ColumnConfig<TestModel, String>(properties.lastName(), columnWidth, "Last Name"));
		l.add(new ColumnConfig<TestModel, String>(properties.middleName(), columnWidth, "Midle Name"));
		l.add(new ColumnConfig<TestModel, String>(properties.email(), columnWidth, "Email"));
		l.add(new ColumnConfig<TestModel, String>(properties.url(), columnWidth, "Url"));
		l.add(new ColumnConfig<TestModel, String>(properties.birthDay(), columnWidth, "Birth Day"));
	    
	    ColumnModel<TestModel> cm = new ColumnModel<TestModel>(l);
	    
 	    
	    // The loader is built without a data proxy and overrides loadData to call the RPC itself,
	    // so every level is fetched through TestModelRpc.
	    TreeLoader<TestModel> loader = new TreeLoader<TestModel>(null) {

			@Override
			public boolean hasChildren(TestModel parent) {
				// Any non-null TestModel passes the instanceof check, so every row, child rows
				// included, is reported as having children and can be expanded. Only a null parent
				// returns false.
				return parent instanceof TestModel;
			}

			@Override
			public void loadData(final TestModel tm, final Callback<List<TestModel>, Throwable> callback) {
				String parentId = null;
				// A null parent means the root level and uses the roots count; a non-null parent
				// uses the children count. getValue returns null when the field is blank, and
				// the static default is used then.
				int count = rootsField.getValue() != null ? rootsField.getValue() : rootsCount;
				if (tm != null) {
					parentId = tm.getId();
					count = childsField.getValue() != null ? childsField.getValue() : childsCount;
				}
				// The service answers with one string of comma-separated keys, for example "3,7"
				// for two children.
				TestModelRpc.Async.loadKeys(parentId, count, new AsyncCallback<String>() {

					@Override
					public void onFailure(Throwable caught) {
						callback.onFailure(caught);
					}

					@Override
					public void onSuccess(String result) {
						List<TestModel> models = new ArrayList<>();
						// A null or empty answer leaves the list empty, so replaceChildren removes
						// any existing children of this parent. With "3,7", two models with ids
						// "3" and "7" and no name are built; split does not trim, so a key sent as
						// " 7" keeps its space.
						if (!Strings.isNullOrEmpty(result)) {
							String[] ids = result.split(",");
							for (String id : ids) {
								TestModel model = new TestModel();
								model.setId(id);
								models.add(model);
							}
						}
						// The store is updated here directly, with a null tm meaning the root
						// level, and then the callback gets the same list.
						myStore.replaceChildren(tm, models);
						callback.onSuccess(models);
					}
				});
			}
	    	
	    };
	    
	    // The id property is the store key, and every findModelWithKey lookup below matches
	    // against it.
	    myStore = new TreeStore<TestModel>(properties.id());
	    
	    grid = new AbiGrid<TestModel>(myStore, cm, cc1);
	    grid.setSelectionModel(new AbiMultiCellSelectionModel<TestModel>());
	    grid.getSelectionModel().setSelectionMode(Style.SelectionMode.MULTI);
	    grid.setView(new BufferedAbiGridView2<TestModel>(new ModelLoaderImpl(), grid.getAppearance()));
	    grid.setWidth(1200);
	    grid.setHeight(410);
	    grid.setTreeIconsVisible(true);
	    grid.setBorders(true);
	    
	    new GridHighliterPlugin(grid);
		Button remove = new Button("Remove", new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				for(TestModel item: grid.getSelectionModel().getSelectedItems()) {
					myStore.remove(item);
				}
			}
		});
	    
	    Button reload = new Button("Reload", new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// The loader is attached on each click, and load starts from the root level, so a
				// reload replaces the roots with a fresh set of key-only models.
				grid.setTreeLoader(loader);
				loader.load();
			}
		});
	    
	    Button clear = new Button("Clear", new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
                grid.getTreeStore().clear();
			}
		});
	    
	    Button select = new Button("selectRow", new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Store keys are strings, so the integer is converted first. A missing key gives
				// null to select, and an empty field does nothing.
				Integer key = selectRecordKeyField.getValue();
				if (key == null) {
					return;
				}
				// For example, 42 in the field is looked up as key "42". Passing false as
				// keepExisting replaces the current selection instead of adding to it.
				grid.getSelectionModel().select(grid.getTreeStore().findModelWithKey(key.toString()), false);
			}
		});
	    
	    GridInlineEditing<TestModel> editing = new GridInlineEditing<TestModel>(grid);
	    editing.addEditor(cc1, new TextField());
	    editing.addEditor(cc2, new NumberField<Integer>(new NumberPropertyEditor.IntegerPropertyEditor()));
	    editing.addEditor(cc3, new TextField());
	    // Editing starts on a double click, and only the name, age and first name columns have
	    // editors.
	    editing.setClicksToEdit(ClicksToEdit.TWO);
	    
	    // The grid can be resized by dragging its east edge, its south-east corner or its south
	    // edge.
	    Resizable resizable = new Resizable(grid, Resizable.Dir.E, Resizable.Dir.SE, Resizable.Dir.S);
	    resizable.setEnabled(true);
	    
	    HorizontalLayoutContainer hc = new HorizontalLayoutContainer();
	    // Width 1 makes the toolbar row span the full width, and its height is 30 pixels.
	    container.add(hc, new VerticalLayoutContainer.VerticalLayoutData(1, 30));
	    hc.add(new Label("Рутов:"));
	    rootsField = new IntegerField();
	    rootsField.setValue(rootsCount);
	    hc.add(rootsField );
	    hc.add(new Label("Чилдов:"));
	    childsField = new IntegerField();
	    childsField.setValue(childsCount);
	    hc.add(childsField );
	    hc.add(remove);
	    hc.add(reload);
	    hc.add(clear);
	    selectRecordKeyField = new IntegerField();
	    selectRecordKeyField.setValue(0);
	    hc.add(selectRecordKeyField);
	    hc.add(select);
	    
	    CheckBox checkBox = new CheckBox();
	    checkBox.setBoxLabel("isMultySelect");
	    checkBox.setValue(true);
	    checkBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				 grid.getSelectionModel().deselectAll();
				 // Everything is deselected before the mode changes, so switching from MULTI to
				 // SINGLE never leaves several rows selected.
				 grid.getSelectionModel().setSelectionMode(event.getValue()?Style.SelectionMode.MULTI:Style.SelectionMode.SINGLE);
			}
		});
	    hc.add(checkBox);
	    
	    final Label lastSelectedId = new Label();
	    hc.add(lastSelectedId);
	    
	    hc = new HorizontalLayoutContainer();
	    container.add(hc, new VerticalLayoutContainer.VerticalLayoutData(1, 30));
	    hc.add(new TextButton("Select", e-> {
	    	String toSelectValue = toSelectField.getValue();
	    	if (Strings.isNullOrEmpty(toSelectValue)) {
	    		return; 
	    	}
	    	// Each piece is trimmed before the lookup, and keys not in the store are skipped. For
	    	// example, "1, 5,x" looks up "1" and "5", and "x" is dropped when no row has that key;
	    	// an empty piece from "1,,2" is dropped the same way.
	    	List<String> ids = Splitter.on(",").splitToList(toSelectValue);
	    	List<TestModel> selection = new ArrayList<>();
	    	for(String id: ids) {
	    		TestModel model = grid.getStore().findModelWithKey(id.trim());
	    		if (model != null) {
	    			selection.add(model);
	    		}
	    	}
	    	// Passing false replaces the current selection with the rows that were found.
	    	grid.getSelectionModel().select(selection, false);
	    	
	    }));
	    toSelectField = new TextField();
	    hc.add(toSelectField );
	    hc.add(new Label("Selection:"));
	    Label selectionLabel = new Label();
	    hc.add(selectionLabel);
	    
	    container.add(grid);

 	    grid.getSelectionModel().addSelectionHandler(new SelectionHandler<TestModel>() {
			@Override
			public void onSelection(SelectionEvent<TestModel> event) {
				// This fires for a single selected item and shows that item's store key.
				lastSelectedId.setText("selected model id is "+grid.getTreeStore().getKeyProvider().getKey(event.getSelectedItem()));
			}
		});

 	    grid.getSelectionModel().addSelectionChangedHandler(ev-> {
 	    	ModelKeyProvider<? super TestModel> keyProvider = grid.getTreeStore().getKeyProvider();
 	    	// The keys of all selected rows are copied into a list and joined with ", ". For
 	    	// example, selecting rows 3 and 7 shows "3, 7".
 	    	List<String> selectedIds = new ArrayList<>(Collections2.transform(grid.getSelectionModel().getSelection(), item-> keyProvider.getKey(item)));
 	    	selectionLabel.setText(Joiner.on(", ").join(selectedIds));
 	    });
	  }
}
