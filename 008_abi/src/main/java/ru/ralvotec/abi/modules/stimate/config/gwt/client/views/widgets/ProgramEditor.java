/*
 * Lets the user browse, edit, compile, run, save and delete server-side programs, and exchange the
 * chosen one as a RecordValue through the SelectableRecordValueView contract. A filterable
 * single-select grid of program headers sits on the west, a code editor in the center and an
 * action toolbar on top. Headers are fetched once in onLoad; a setValue that arrives earlier is
 * parked in selectAfterStoreLoaded and applied when the list arrives. Changing the grid row goes
 * through onSelection, which offers to save the previous row and then loads the new row's text via
 * refreshEditor. A program created but not yet saved is held in newProgram until a save, compile
 * or execute succeeds, or until the user discards it.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.editor.client.Editor;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.IsWidget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.PropertyAccess;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.form.StoreFilterField;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.form.validator.EmptyValidator;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionCommand;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGridInlineEditing;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramCompileErrorInfo;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.programs.model.ProgramContext;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.SelectRecordValueDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.AutoCompletionChoice;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.AutoCompletionResult;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.CodeEditor;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.EditorPosition;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.ProgramRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.ProgramCompileResult;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.ProgramExecuteResult;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.abi.widgets.ErrorMessageBox;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFilesUtils;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Редактор скриптов ABI
 * Состоит из списка доступных скриптов и редактора текста выбранного скрипта
 */
public class ProgramEditor extends CompositeLayout implements SelectRecordValueDialog.SelectableRecordValueView {
    /**
     * Localized texts; the Russian defaults of the I18n interface below are used unless a
     * translation overrides them.
     */
    public static final ProgramEditor.I18n MESSAGES = GWT.create(I18n.class);
    private static final ProgramEditor.ProgramHeaderProperties programHeaderProperties = GWT.create(ProgramEditor.ProgramHeaderProperties.class);
    private final AbiBorderLayoutContainer container;
    private final CompositeGrid<ProgramHeader> grid;
    private final CodeEditor editor;
    /**
     * When set, every setValue replaces newProgramContext with the context derived from the table
     * cell being edited, so createProgram uses that cell's context.
     */
    private NewProgramContextConverter newProgramContextConverter;
    /**
     * Becomes true only after the header list RPC succeeds; until then, select requests from
     * setValue are deferred in selectAfterStoreLoaded.
     */
    protected boolean storeLoaded;
    private RecordValue selectAfterStoreLoaded;
    private ProgramContext newProgramContext;
    /**
     * Program returned by createProgram that the server has not yet saved; createProgram refuses
     * to make another while this is set, so there is at most one. It is recognised by comparing
     * header ids with the selected or previous row.
     */
    protected Program newProgram;
    private AbiGridInlineEditing<ProgramHeader> gridEditing;
    /**
     * Row that was selected before the current selection event; onSelection needs it because by
     * then the selection model already reports the new row.
     */
    private ProgramHeader prevSelected;
    private StoreFilterField<ProgramHeader> filterField;

    /**
     * No context and no converter, so createProgram sends a null context.
     */
    public ProgramEditor() {
        this((ProgramContext) null);
    }

    /**
     * The converter is assigned after delegation, so newProgramContext stays null until the first
     * setValue runs the converter.
     */
    public ProgramEditor(NewProgramContextConverter newProgramContextConverter) {
        this((ProgramContext) null);
        this.newProgramContextConverter = newProgramContextConverter;
    }

    /**
     * The grid must exist before the filter field binds to its store, and the editor before it is
     * placed in the center region.
     */
    public ProgramEditor(ProgramContext newProgramContext) {
        this.container = new AbiBorderLayoutContainer();
        this.newProgramContext = newProgramContext;
        this.grid = this.createGrid();
        this.filterField = new StoreFilterField<ProgramHeader>() {
            // Keeps a row when its name contains the filter text, ignoring case: filter "calc"
            // keeps "TotalCalc". Rows with a null or empty name never match.
            protected boolean doSelect(Store<ProgramHeader> store, ProgramHeader parent, ProgramHeader item, String filter) {
                String name = item.getName();
                if (Strings.isNullOrEmpty(name)) {
                    return false;
                } else {
                    name = name.toLowerCase();
                    return name.indexOf(filter.toLowerCase()) != -1;
                }
            }
        };
        this.filterField.bind(this.grid.getStore());
        this.filterField.setEmptyText("Поиск...");
        // West region is 300 pixels wide, can be resized with a splitter and floated.
        BorderLayoutContainer.BorderLayoutData layoutData = new BorderLayoutContainer.BorderLayoutData();
        layoutData.setSize(300.0D);
        layoutData.setFloatable(true);
        layoutData.setSplit(true);
        layoutData.setMargins(new Margins(2));
        // The filter field takes its natural height (-1) and the grid fills the rest of the
        // column.
        this.container.setWestWidget(UI.containers().vertical().add(this.filterField, 1.0D, -1.0D).add(this.grid, 1.0D, 1.0D).build(), layoutData);
        layoutData = new BorderLayoutContainer.BorderLayoutData();
        layoutData.setMargins(new Margins(2));
        this.editor = this.createEditor();
        this.container.setCenterWidget(this.editor, layoutData);
        // Toolbar in a fixed 30 pixel north region.
        this.container.setNorthWidget(this.createToolBar(), new BorderLayoutContainer.BorderLayoutData(30.0D));
        this.initWidget(this.container);
    }

    /**
     * The converter runs first so a program created after this call gets the context of this cell.
     * Selecting must wait for the header list, otherwise the id lookup would find nothing.
     */
    public void setValue(Cell.Context cellContext, RecordValue recordValue) {
        this.initNewProgramContext(cellContext);
        if (this.storeLoaded) {
            this.select(recordValue);
        } else {
            this.selectAfterStoreLoaded = recordValue;
        }

    }

    private void initNewProgramContext(Cell.Context cellContext) {
        if (this.newProgramContextConverter != null) {
            this.newProgramContext = this.newProgramContextConverter.convert(cellContext);
        }

    }

    /**
     * Never returns null: with no selection it returns a RecordValue whose id and text are both
     * null. The id is the header id as a decimal string, matching the lookup in
     * select(RecordValue).
     */
    public RecordValue getValue() {
        ProgramHeader programHeader = this.getSelected();
        String id = null;
        String text = null;
        if (programHeader != null) {
            id = String.valueOf(programHeader.getId());
            text = programHeader.getName();
        }

        return new RecordValue(id, text);
    }

    /**
     * Always reports true, and in the save branch it reports before the asynchronous save has
     * finished. Declining drops an unsaved new program, rolls back inline name edits, empties the
     * editor and clears the selection.
     */
    public void validate(final SelectRecordValueDialog.ValidationCallBack validationCallBack) {
        if (this.hasSelectedChanges()) {
            Application.getWorkspace().confirm(MESSAGES.confirm(), MESSAGES.saveProgramQuestion(this.getSelected().getName()), () -> {
                this.saveSelected();
                validationCallBack.onValidateResult(true);
            }, () -> {
                this.clearNewProgram();
                this.grid.getStore().rejectChanges();
                this.editor.setValue("");
                this.grid.getSelectionModel().deselectAll();
                validationCallBack.onValidateResult(true);
            });
        } else {
            validationCallBack.onValidateResult(true);
        }

    }

    /**
     * Called by the grid on each selection change. The confirm dialog is asynchronous, so
     * prevSelected and refreshEditor below run before the user answers; the dialog actions
     * therefore work from the captured row and text, not from the editor.
     */
    public void onSelection(ProgramHeader selected) {
        // The previous row counts as dirty when the editor text changed, any grid record has
        // uncommitted edits, or that row is the unsaved new program.
        if (this.prevSelected != null && (this.editor.hasChanges() || !Lists.isNullOrEmpty(this.grid.getStore().getModifiedRecords()) || this.newProgram != null && this.prevSelected.getId() == this.newProgram.getHeader().getId())) {
            final ProgramHeader ph = this.prevSelected;
            final String text = this.editor.getValue();
            Application.getWorkspace().confirm(MESSAGES.confirm(), MESSAGES.saveProgramQuestion(this.prevSelected.getName()), () -> {
                this.save(ph, text);
            }, () -> {
                // Declining only drops a new unsaved program; for an existing row the edits are
                // not sent.
                if (this.newProgram != null && ph.getId() == this.newProgram.getHeader().getId()) {
                    this.clearNewProgram();
                }

            });
        }

        this.prevSelected = this.getSelected();
        this.refreshEditor(this.getSelected());
    }

    /**
     * Loads only once per instance; later attaches reuse the store because storeLoaded stays true.
     */
    protected void onLoad() {
        super.onLoad();
        if (!this.storeLoaded) {
            Mask.mask(this.grid, MESSAGES.loadPrograms());
            ProgramRpc.Async.getAllProgramHeaders(new ClientAsyncCallback<List<ProgramHeader>>(this.grid) {
                public void success(List<ProgramHeader> result) {
                    // Clearing before addAll leaves the store holding exactly the server's list.
                    ProgramEditor.this.grid.getStore().clear();
                    ProgramEditor.this.grid.getStore().addAll(result);
                    ProgramEditor.this.storeLoaded = true;
                    if (ProgramEditor.this.selectAfterStoreLoaded != null) {
                        ProgramEditor.this.select(ProgramEditor.this.selectAfterStoreLoaded);
                        ProgramEditor.this.selectAfterStoreLoaded = null;
                    }

                }
            });
        }

    }

    /**
     * Each action works on the current selection. Refresh reloads the text from the server,
     * replacing unsaved editor text, or shows the held text when the new program is selected.
     */
    private IsWidget createToolBar() {
        return UI.toolbar().actions(UI.actions().action("create", MESSAGES.createProgram(), (ActionCommand)(e) -> {
            this.createProgram();
        }).action("refresh", MESSAGES.refreshProgram(), (ActionCommand)(e) -> {
            this.refreshEditor(this.getSelected());
        }).action("compile", MESSAGES.complieProgram(), (ActionCommand)(e) -> {
            this.compile();
        }).action("save", MESSAGES.saveProgram(), (ActionCommand)(e) -> {
            this.saveSelected();
        }).action("remove", MESSAGES.removeProgram(), (ActionCommand)(e) -> {
            this.removeSelected();
        }).action("execute", MESSAGES.executeProgram(), (ActionCommand)(e) -> {
            this.executeSelected();
        }).action("debug", MESSAGES.debug(), (Runnable) this::debug)).build();
    }

    /**
     * Deletion is requested by saving with null text; save's success handler removes the row when
     * the server answers with null. An unsaved new program is only dropped locally, with no
     * request.
     */
    private void removeSelected() {
        final ProgramHeader ph = this.getSelected();
        if (ph == null) {
            return;
        }
        Application.getWorkspace().confirm(MESSAGES.confirm(), MESSAGES.removeProgramQuestion(ph.getName()), () -> {
            if (this.newProgram != null && ph.getId() == this.newProgram.getHeader().getId()) {
                this.clearNewProgram();
                this.refreshEditor((ProgramHeader)null);
            } else {
                this.save(ph, (String)null);
            }

        });
    }

    /**
     * The server builds the program from newProgramContext, which may be null. Selecting the new
     * header runs onSelection, and refreshEditor then shows newProgram's text without fetching it.
     */
    private void createProgram() {
        if (this.newProgram != null) {
            Application.getWorkspace().info(MESSAGES.info(), MESSAGES.needSaveProgram(), null);
        } else {
            ProgramRpc.Async.createProgram(this.newProgramContext, new ClientAsyncCallback<Program>() {
                public void success(Program result) {
                    ProgramEditor.this.newProgram = result;
                    ProgramEditor.this.grid.getStore().add(ProgramEditor.this.newProgram.getHeader());
                    ProgramEditor.this.select(result.getHeader());
                }
            });
        }

    }

    /**
     * Accepts a RecordValue from setValue; a null value or null id clears the selection, and a
     * value that matches no row leaves the selection as it is.
     */
    private void select(RecordValue rv) {
        // The filter is cleared first so the target row is in the store's visible items when it is
        // looked up and focused.
        this.filterField.clear();
        if (rv != null && rv.getId() != null) {
            ProgramHeader ph = this.grid.getStore().findModelWithKey(rv.getId());
            // Fallback by display text when the id is not found: one leading "(" and one trailing
            // ")" are stripped, so "(Totals)" becomes "Totals", and the first header with exactly
            // that name is used.
            if (ph == null && rv.getText() != null) {
                String name = rv.getText();
                if (name.startsWith("(")) {
                    name = name.substring(1, name.length());
                }

                if (name.endsWith(")")) {
                    name = name.substring(0, name.length() - 1);
                }

                final String progName = name;
                ph = FluentIterable.from(this.grid.getStore().getAll()).firstMatch((header) -> {
                    return progName.equals(header.getName());
                }).orNull();
            }

            if (ph != null) {
                this.select(ph);
            }
        } else {
            this.select((ProgramHeader)null);
        }

    }

    /**
     * Selecting a row replaces the current selection and raises onSelection, which loads the
     * program text.
     */
    private void select(final ProgramHeader newSelected) {
        if (newSelected != null) {
            this.grid.getSelectionModel().select(newSelected, false);
            final int index = this.grid.getStore().indexOf(newSelected);
            // Focusing is deferred so the grid view has finished reacting to the selection; the
            // row index is computed beforehand.
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                public void execute() {
                    ProgramEditor.this.grid.getView().focusRow(index);
                }
            });
        } else {
            // prevSelected is cleared first so that any selection handling raised by deselectAll
            // finds no previous row to offer for saving.
            this.prevSelected = null;
            this.grid.getSelectionModel().deselectAll();
            this.refreshEditor((ProgramHeader)null);
        }

    }

    /**
     * Same dirtiness test as onSelection, applied to the current row; false when nothing is
     * selected.
     */
    private boolean hasSelectedChanges() {
        return this.getSelected() != null && (this.editor.hasChanges() || !Lists.isNullOrEmpty(this.grid.getStore().getModifiedRecords()) || this.newProgram != null && this.getSelected().getId() == this.newProgram.getHeader().getId());
    }

    /**
     * Sends the header with the current editor text. On success the server's header and text
     * replace the row and the editor, and any pending new program is forgotten because it now
     * exists on the server.
     */
    private void compile() {
        ProgramHeader ph = this.getSelected();
        if (ph != null) {
            Mask.mask(this, MESSAGES.saveAndCompileProgram());
            Program program = new Program(ph, this.editor.getValue());
            ProgramRpc.Async.compileProgram(program, new ClientAsyncCallback<ProgramCompileResult>(this) {
                public void success(ProgramCompileResult result) {
                    if (result.getErrorInfo() == null) {
                        ProgramEditor.this.grid.getStore().update(result.getProgram().getHeader());
                        ProgramEditor.this.editor.setValue(result.getProgram().getText());
                        ProgramEditor.this.resetNewProgram();
                    } else {
                        ProgramEditor.this.showErrorInfo(result.getErrorInfo());
                    }

                }
            });
        }

    }

    /**
     * Same flow as compile, but the execute result wraps a compile result; a success additionally
     * shows a confirmation box.
     */
    private void executeSelected() {
        ProgramHeader ph = this.getSelected();
        if (ph != null) {
            Mask.mask(this, MESSAGES.programExecution());
            Program program = new Program(ph, this.editor.getValue());
            ProgramRpc.Async.executeProgram(program, new ClientAsyncCallback<ProgramExecuteResult>(this) {
                public void success(ProgramExecuteResult result) {
                    if (result.getCompileResult().getErrorInfo() == null) {
                        ProgramEditor.this.grid.getStore().update(result.getCompileResult().getProgram().getHeader());
                        ProgramEditor.this.editor.setValue(result.getCompileResult().getProgram().getText());
                        ProgramEditor.this.resetNewProgram();
                        Application.getWorkspace().info("Информация", "Выполнено", null);
                    } else {
                        ProgramEditor.this.showErrorInfo(result.getCompileResult().getErrorInfo());
                    }

                }
            });
        }

    }

    /**
     * Only forgets the reference; the row stays in the grid, unlike clearNewProgram, which also
     * removes it.
     */
    private void resetNewProgram() {
        if (this.newProgram != null) {
            this.newProgram = null;
        }

    }

    /**
     * Shows the server message, then marks the failing range in the editor using the start and end
     * line/position pairs from the error info.
     */
    private void showErrorInfo(ProgramCompileErrorInfo errorInfo) {
        (new ErrorMessageBox(MESSAGES.compileError(), errorInfo.getMessage())).show();
        this.editor.replaceErrorSelection(new EditorPosition(errorInfo.getStartPos().getLine(), errorInfo.getStartPos().getPos()), new EditorPosition(errorInfo.getEndPos().getLine(), errorInfo.getEndPos().getPos()));
    }

    private void saveSelected() {
        this.save(this.getSelected(), this.editor.getValue());
    }

    /**
     * commitChanges runs first so a name typed in the grid is written into the header before it is
     * checked and sent. A null header or an empty name sends nothing. Passing null text is how
     * removeSelected requests deletion.
     */
    private void save(final ProgramHeader ph, String text) {
        this.grid.getStore().commitChanges();
        if (ph != null) {
            if (Strings.isNullOrEmpty(ph.getName())) {
                Application.getWorkspace().info(MESSAGES.warning(), MESSAGES.programNameNotSet(), null);
            } else {
                Mask.mask(this, MESSAGES.saveAction());
                Program program = new Program(ph, text);
                ProgramRpc.Async.saveProgram(program, new ClientAsyncCallback<Program>(this) {
                    public void success(Program result) {
                        int id;
                        // A null result means the program no longer exists: its row is removed and
                        // the editor emptied.
                        if (result == null) {
                            ProgramEditor.this.removeFromStore(ph);
                            id = ph.getId();
                            ProgramEditor.this.refreshEditor((ProgramHeader)null);
                        } else {
                            ProgramEditor.this.grid.getStore().update(result.getHeader());
                            id = result.getHeader().getId();
                            // The editor is refreshed only when the saved program is still
                            // selected, since onSelection saves the previous row after the user
                            // has already moved on.
                            if (result.getHeader().equals(ProgramEditor.this.getSelected())) {
                                ProgramEditor.this.editor.setValue(result.getText());
                            }
                        }

                        // The saved program stops being the unsaved new one only when its id
                        // matches.
                        if (ProgramEditor.this.newProgram != null && id == ProgramEditor.this.newProgram.getHeader().getId()) {
                            ProgramEditor.this.resetNewProgram();
                        }

                    }
                });
            }

        }
    }

    /**
     * If the removed row is the selected one, prevSelected is forgotten so the next selection does
     * not offer to save a row that has left the grid.
     */
    protected void removeFromStore(ProgramHeader ph) {
        if (this.getSelected() != null && ph.getId() == this.getSelected().getId()) {
            this.prevSelected = null;
        }

        this.grid.getStore().remove(ph);
    }

    private CodeEditor createEditor() {
        final CodeEditor codeEditor = new CodeEditor();
        // Stays disabled until refreshEditor receives a selected program.
        codeEditor.setEnabled(false);
        codeEditor.setAutoCompletionHandler((text, caretPosition, caretIndex, callback) -> {
            // Collect the part of the word before the caret, back to the nearest delimiter
            String varPartTmp = "";
            // Walks left from the character before the caret until a newline, space or dot, or the
            // start of the text; letters and digits are collected and other characters are
            // skipped. For "abc.de" with caret index 6 the walk reads 'e' and 'd', stops at '.'
            // with i = 3, and the typed part is "de".
            int i = caretIndex - 1;

            for(; i >= 0; --i) {
                char c = text.charAt(i);
                if (c == '\n' || c == ' ' || c == '.') {
                    break;
                }

                if (this.isLetterOrDigit(c)) {
                    varPartTmp = String.valueOf(c) + varPartTmp;
                }
            }

            // textBefore runs up to and including the delimiter ("abc." in the example), and the
            // delimiter itself (".") is sent as the request word. When the walk reached the start,
            // i is -1 and no request is made.
            String textBefore = text.substring(0, i + 1);
            String currentWordForRequest = i >= 0 ? String.valueOf(text.charAt(i)) : null;

            // Start column of the word: the caret column minus the characters walked, here 6 - 1 -
            // 3 = 2 columns back.
            int fromColTmp = caretPosition.getColumnNumber() - (caretIndex - 1 - i);

            // Extend the word after the caret while it consists of letters or digits
            String varTmp = varPartTmp;
            int toColTmp = caretPosition.getColumnNumber();

            // For "abc.dex" with the caret before 'x', 'x' is appended, giving "dex", and toCol
            // becomes one past the caret column.
            for(int j = caretIndex; j < text.length(); ++j) {
                char c = text.charAt(j);
                if (!this.isLetterOrDigit(c)) {
                    break;
                }

                ++toColTmp;
                varTmp = varTmp + c;
            }

            String varPart = varPartTmp;
            final String var = varTmp;
            final int fromCol = fromColTmp;
            final int toCol = toColTmp;
            if (textBefore != null && currentWordForRequest != null) {
                // Each returned suggestion replaces the columns fromCol to toCol on the caret
                // line.
                ProgramRpc.Async.getScriptAutoCompletion(textBefore, currentWordForRequest, new ClientAsyncCallback<String[]>() {
                    protected void success(String[] result) {
                        List<AutoCompletionChoice> choices = new ArrayList<>(result.length);

                        for (String s : result) {
                            boolean equal = false;
                            // With a typed part, only suggestions starting with it are kept
                            // (case-sensitive), and one equal to the whole word around the caret
                            // is moved to the front. With nothing typed, every suggestion is kept
                            // in server order.
                            if (!Strings.isNullOrEmpty(varPart)) {
                                if (!s.startsWith(varPart)) {
                                    continue;
                                }

                                if (s.equals(var)) {
                                    equal = true;
                                }
                            }

                            AutoCompletionChoice autoCompletionChoice = new AutoCompletionChoice(s, s, "", new EditorPosition(caretPosition.getLineNumber(), fromCol), new EditorPosition(caretPosition.getLineNumber(), toCol));
                            if (equal) {
                                choices.add(0, autoCompletionChoice);
                            } else {
                                choices.add(autoCompletionChoice);
                            }
                        }

                        callback.completionsReady(new AutoCompletionResult(choices, new EditorPosition(caretPosition.getLineNumber(), fromCol)));
                    }
                });
            }
        });
        return codeEditor;
    }

    /**
     * Accepts ASCII letters, digits and the Cyrillic ranges А–Я and а–я; Ё and ё lie outside those
     * ranges. Anything else counts as a non-word character.
     */
    private boolean isLetterOrDigit(char c) {
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= 'А' && c <= 'Я' || c >= 'а' && c <= 'я' || c >= '0' && c <= '9';
    }

    /**
     * Rows are keyed by header id, and the name column uses a text field whose EmptyValidator
     * rejects blank input as its editor. Grid selection events are routed to onSelection.
     */
    private CompositeGrid<ProgramHeader> createGrid() {
        TextField field = new TextField();
        field.addValidator(new EmptyValidator());
        CompositeGrid<ProgramHeader> grid = UI.grid(ProgramHeader.class).key(ProgramHeader::getId).column("Id", ProgramHeader::getId, 50).column("Наименование", ProgramHeader::getName, ProgramHeader::setName, field).onSelected(this::onSelection).build();
        ((ColumnConfig)FluentIterable.from(grid.getColumnModel().getColumns()).filter((column) -> {
            return ((ColumnConfig) column).getHeader().asString().equals("Id");
        }).last().orNull()).setHidden(true);
        // Single selection keeps getSelectedItem the one row every action works on.
        grid.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
        return grid;
    }

    /**
     * Commits pending inline grid edits into the models, then disables and empties the editor when
     * there is no program.
     */
    private void refreshEditor(ProgramHeader programHeader) {
        this.grid.getStore().commitChanges();
        boolean enabled = programHeader != null;
        this.editor.setEnabled(enabled);
        if (!enabled) {
            this.editor.setValue("");
        }

        // The unsaved new program has no server text yet, so its held text is shown without a
        // request; this test reads the current selection, not the argument.
        if (this.newProgram != null && this.getSelected() != null && this.newProgram.getHeader().getId() == this.getSelected().getId()) {
            this.editor.setValue(this.newProgram.getText());
            this.editor.setEnabled(true);
        } else if (enabled) {
            Mask.mask(this.editor, MESSAGES.loadProgramText());
            ProgramRpc.Async.getProgram(programHeader.getId(), new ClientAsyncCallback<Program>(this.editor) {
                public void success(Program result) {
                    ProgramHeader selected = ProgramEditor.this.getSelected();
                    // The reply is applied only if the same row is still selected, so a slow
                    // answer for an earlier row cannot overwrite the editor.
                    if (selected != null && selected.getId() == programHeader.getId()) {
                        ProgramEditor.this.editor.setValue(result.getText());
                    }
                }
            });
        }

    }

    /**
     * Null when nothing is selected.
     */
    private ProgramHeader getSelected() {
        return this.grid.getSelectionModel().getSelectedItem();
    }

    /**
     * Removes the unsaved program's row from the grid and forgets it; does nothing when there is
     * none.
     */
    private void clearNewProgram() {
        if (this.newProgram != null) {
            this.removeFromStore(this.newProgram.getHeader());
            this.resetNewProgram();
        }

    }

    /**
     * Asks the server for a debug file for the selected program's id, not the editor text, and
     * starts a download when a file is returned; a null answer does nothing.
     */
    private void debug() {
        ProgramHeader ph = this.getSelected();
        if (ph == null) {
            return;
        }
        ProgramRpc.Async.ablDebugFile(ph.getId(), new ClientAsyncCallback<DeferredFileInfo>(this) {
            public void success(DeferredFileInfo result) {
                if (result != null) {
                    DeferredFilesUtils.download(result.getId());
                }

            }
        });
    }

    /**
     * Maps the table cell being edited to the context used when creating a new program.
     */
    public interface NewProgramContextConverter {
        ProgramContext convert(Cell.Context context);
    }

    /**
     * Russian default texts; "{0}" placeholders are filled with the program name.
     */
    interface I18n extends Messages {
        @Messages.DefaultMessage("Настройки виджетов")
        String configTitle();

        @Messages.DefaultMessage("Рабочий стол")
        String interfaceTitle();

        @Messages.DefaultMessage("Подтверждение")
        String confirm();

        @Messages.DefaultMessage("Программа \"{0}\" имеет несохраненные данные. Сохранить?")
        String saveProgramQuestion(String programName);

        @Messages.DefaultMessage("Загрузка программ")
        String loadPrograms();

        @Messages.DefaultMessage("Создать")
        String createProgram();

        @Messages.DefaultMessage("Обновить")
        String refreshProgram();

        @Messages.DefaultMessage("Компилировать")
        String complieProgram();

        @Messages.DefaultMessage("Выполнить")
        String executeProgram();

        @Messages.DefaultMessage("Сохранить")
        String saveProgram();

        @Messages.DefaultMessage("Удалить")
        String removeProgram();

        @Messages.DefaultMessage("Удалить программу \"{0}\"?")
        String removeProgramQuestion(String programName);

        @Messages.DefaultMessage("Информация")
        String info();

        @Messages.DefaultMessage("Сохраните текущую программу, прежде чем создавать новую")
        String needSaveProgram();

        @Messages.DefaultMessage("Сохранение программы и компиляция")
        String saveAndCompileProgram();

        @Messages.DefaultMessage("Выполнение программы")
        String programExecution();

        @Messages.DefaultMessage("Ошибка компиляции")
        String compileError();

        @Messages.DefaultMessage("Предупреждение")
        String warning();

        @Messages.DefaultMessage("Не задано имя программы")
        String programNameNotSet();

        @Messages.DefaultMessage("Сохранение")
        String saveAction();

        @Messages.DefaultMessage("Загрузка текста программы")
        String loadProgramText();

        @Messages.DefaultMessage("Наименование программы")
        SafeHtml nameColumnName();

        @Messages.DefaultMessage("Форматировать код")
        String formatProgram();

        @Messages.DefaultMessage("Отладка программы")
        String debug();
    }

    /**
     * GXT generates these accessors from the Editor paths; key and id both read the header's id.
     */
    interface ProgramHeaderProperties extends PropertyAccess<ProgramHeader> {
        @Editor.Path("id")
        ModelKeyProvider<ProgramHeader> key();

        @Editor.Path("name")
        ValueProvider<ProgramHeader, String> name();

        @Editor.Path("id")
        ValueProvider<ProgramHeader, Integer> id();
    }
}
