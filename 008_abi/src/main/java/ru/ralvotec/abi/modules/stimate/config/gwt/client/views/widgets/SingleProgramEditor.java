/*
 * Edits the text of one program in a code editor under a toolbar of actions, sending the program
 * to the server through ProgramRpc to load, compile, save, execute or fetch a debug file. The
 * header held in currentProgram is shared by every action, and each action does nothing while it
 * is null. Server calls send a Program built from that header and the editor's current text.
 * Successful compile, execute and save calls put the server's returned text back into the editor.
 * The editor's autocompletion asks the server for candidates and filters them by the word under
 * the caret.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramCompileErrorInfo;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.AutoCompletionChoice;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.AutoCompletionResult;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.CodeEditor;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.EditorPosition;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.ProgramRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.ProgramCompileResult;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.ProgramExecuteResult;
import ru.ralvotec.abi.modules.stimate.programs.gwt.client.widgets.ProgramDiffPreview;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFilesUtils;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

/**
 * A composite widget with the toolbar on top and the editor filling the rest of the vertical
 * space.
 */
public class SingleProgramEditor extends CompositeLayout {

    public static final I18n MESSAGES = GWT.create(I18n.class);

    interface I18n extends Messages {
        @DefaultMessage("Обновить")
        String refreshProgram();

        @DefaultMessage("Компилировать")
        String complieProgram();

        @DefaultMessage("Выполнить")
        String executeProgram();

        @DefaultMessage("Сохранить")
        String saveProgram();

        @DefaultMessage("Сохранение программы и компиляция")
        String saveAndCompileProgram();

        @DefaultMessage("Выполнение программы")
        String programExecution();

        @DefaultMessage("Ошибка компиляции")
        String compileError();

        @DefaultMessage("Предупреждение")
        String warning();

        @DefaultMessage("Не задано имя программы")
        String programNameNotSet();

        @DefaultMessage("Сохранение")
        String saveAction();

        @DefaultMessage("Загрузка текста программы")
        String loadProgramText();

        @DefaultMessage("Наименование программы")
        SafeHtml nameColumnName();

        @DefaultMessage("Форматировать код")
        String formatProgram();

        @DefaultMessage("При сохранении программы с пустым текстом произойдет ее удаление")
        String emptyTextProgramSave();

        @DefaultMessage("Открыть отладчик")
        String debug();
    }

    /**
     * Действие "Скомпилировать"
     */
    public static final String ACTION_COMPILE = "compile";
    /**
     * Действие "Выполнить"
     */
    public static final String ACTION_EXECUTE = "execute";
    /**
     * Действие "Показать изменения"
     */
    public static final String ACTIOON_SHOW_DIFF = "diff";

    /**
     * Header of the program being edited; every action reads this field when it runs, not when the
     * action was built.
     */
    private ProgramHeader currentProgram;

    /**
     * Assigned inside the constructor's layout chain so that the final field is set before the
     * actions that use it are built.
     */
    private final CodeEditor editor;

    /**
     * Holds the built-in actions plus any passed to the constructor; setReadOnly looks actions up
     * here by id.
     */
    private final ActionsList actions;

    public SingleProgramEditor(boolean enableDiffPreview, Action... additionalActions) {
        ToolBar toolbar = UI.toolbar().build();

        initWidget(UI.containers().vertical()
                .add(toolbar, 1d, -1d)
                .add(editor = createEditor(), 1d, 1d)
                .build());

        // The lambdas read currentProgram when clicked, so actions built here follow later calls
        // to setCurrentProgram.
        ActionsBuilder actionsBuilder = UI.actions()
                .action("refresh", MESSAGES.refreshProgram(), () -> refreshEditor(currentProgram))
                .action(ACTION_COMPILE, MESSAGES.complieProgram(), () -> compile())
                .save(() -> saveSelected())
                .action(ACTION_EXECUTE, MESSAGES.executeProgram(), () -> executeSelected())
                .action("debug", MESSAGES.debug(), () -> debug());

        // The diff action exists only when requested, so ACTIOON_SHOW_DIFF cannot be looked up in
        // actions otherwise.
        if (enableDiffPreview) {
            actionsBuilder.action(ACTIOON_SHOW_DIFF, "Посмотреть изменения", () -> ProgramDiffPreview.show(currentProgram));
        }

        actions = actionsBuilder.buildActionsList();

        // Extra actions are added after the built-in ones, and their ids share the same list.
        actions.add(additionalActions);

        // Keyboard shortcuts of the actions fire while focus is in the editor.
        actions.setKeyboardEventsTargets(editor);
        actions.addTo(toolbar);
    }

    /**
     * Only save, compile and execute are switched; refresh, debug, the diff action and the
     * editor's own editability are left as they are.
     */
    public void setReadOnly(boolean readOnly) {
        actions.get("save").setEnabled(!readOnly);
        actions.get(ACTION_COMPILE).setEnabled(!readOnly);
        actions.get(ACTION_EXECUTE).setEnabled(!readOnly);
    }

    public ProgramHeader getCurrentProgram() {
        return currentProgram;
    }

    /**
     * Setting a header reloads the text from the server, or clears and disables the editor when
     * the header is null.
     */
    public void setCurrentProgram(ProgramHeader currentProgram) {
        this.currentProgram = currentProgram;
        refreshEditor(currentProgram);
    }

    /**
     * Takes the text from the given program without a server call; with null only the header is
     * cleared and the editor keeps its text and enabled state.
     */
    public void setCurrentProgram(Program program) {
        if (program != null) {
            currentProgram = program.getHeader();
            editor.setValue(program.getText());
        } else {
            currentProgram = null;
        }
    }

    /**
     * The server compiles the program built from the header and the unsaved editor text; on
     * success the editor gets the text the server returns.
     */
    private void compile() {
        if (currentProgram != null) {
            Mask.mask(this, MESSAGES.saveAndCompileProgram());
            Program program = new Program(currentProgram, editor.getValue());
            ProgramRpc.Async.compileProgram(program, new ClientAsyncCallback<ProgramCompileResult>(this) {
                @Override
                public void success(ProgramCompileResult result) {
                    // A null error info marks a successful compile; otherwise the editor text is
                    // left unchanged so the user's code is not lost.
                    if (result.getErrorInfo() == null) {
                        editor.setValue(result.getProgram().getText());
                    } else {
                        showErrorInfo(result.getErrorInfo());
                    }
                }
            });
        }
    }

    /**
     * Runs the same way as compile, but the compile outcome is read from the execute result and a
     * short notice is shown after a run without compile errors.
     */
    private void executeSelected() {
        if (currentProgram != null) {
            Mask.mask(this, MESSAGES.programExecution());
            Program program = new Program(currentProgram, editor.getValue());
            ProgramRpc.Async.executeProgram(program, new ClientAsyncCallback<ProgramExecuteResult>(this) {
                @Override
                public void success(ProgramExecuteResult result) {
                    if (result.getCompileResult().getErrorInfo() == null) {
                        editor.setValue(result.getCompileResult().getProgram().getText());
                        Application.getWorkspace().info("Информация", "Выполнено", null);
                    } else {
                        showErrorInfo(result.getCompileResult().getErrorInfo());
                    }
                }
            });
        }
    }

    private void showErrorInfo(ProgramCompileErrorInfo errorInfo) {
        Application.getWorkspace().error(MESSAGES.compileError(), errorInfo.getMessage(), () -> {
            // Both ends are needed to build a range; if either is missing, only the message is
            // shown.
            if (errorInfo.getStartPos() != null && errorInfo.getEndPos() != null) {
                editor.replaceErrorSelection(
                        new EditorPosition(errorInfo.getStartPos().getLine(), errorInfo.getStartPos().getPos()),
                        new EditorPosition(errorInfo.getEndPos().getLine(), errorInfo.getEndPos().getPos())
                );
            }
        });
    }

    /**
     * Saving empty or null text first asks the user to confirm, because the warning text states
     * that an empty program is deleted on save.
     */
    private void saveSelected() {
        if (Strings.isNullOrEmpty(editor.getValue())) {
            Application.getWorkspace().confirm(MESSAGES.warning(), MESSAGES.emptyTextProgramSave(), () -> save(currentProgram, editor.getValue()));
        } else {
            save(currentProgram, editor.getValue());
        }
    }

    /**
     * Nothing happens when no program is selected, and a header without a name is refused with a
     * warning before any server call.
     */
    private void save(ProgramHeader header, String text) {
        if (header != null) {
            if (Strings.isNullOrEmpty(header.getName())) {
                Application.getWorkspace().info(MESSAGES.warning(), MESSAGES.programNameNotSet(), null);
            } else {
                Mask.mask(this, MESSAGES.saveAction());
                Program program = new Program(header, text);
                ProgramRpc.Async.saveProgram(program, new ClientAsyncCallback<Program>(this) {
                    @Override
                    public void success(Program result) {
                        // A null reply clears and disables the editor through refreshEditor, but
                        // does not reset currentProgram.
                        if (result == null) {
                            // program has been deleted
                            refreshEditor(null);
                        } else {
                            editor.setValue(result.getText());
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the editor and registers an autocompletion handler that derives a word, its column
     * range and a request from the text around the caret.
     */
    private CodeEditor createEditor() {
        CodeEditor ablCodeEditor = new CodeEditor();
        ablCodeEditor.setAutoCompletionHandler((text, caretPosition, caretIndex, callback) -> {
            String varPartTmp = "";
            // Scans left from the character before the caret to the nearest newline, space or dot;
            // letters and digits are collected into varPartTmp, other characters are passed over
            // but not collected.
            int i = caretIndex - 1;
            for (; i >= 0; i--) {
                char c = text.charAt(i);
                if (c == '\n' || c == ' ' || c == '.') {
                    break;
                }
                if (isLetterOrDigit(c)) {
                    varPartTmp = c + varPartTmp;
                }
            }
            // Text up to and including the stop character; for "x.de" with the caret after "e"
            // (caretIndex 4) the scan stops at i = 1, giving textBefore "x." and varPart "de".
            String textBefore = text.substring(0, i + 1);
            // The stop character itself is sent as the request word. When the scan ran off the
            // start, i is -1 and no completion request is made.
            String currentWordForRequest = i >= 0 ? String.valueOf(text.charAt(i)) : null;

            // Start column of the replaced range: caretIndex - 1 - i characters were scanned, so
            // in the "x.de" example fromCol is two columns left of the caret, the column of "d".
            int fromColTmp = caretPosition.getColumnNumber() - (caretIndex - 1 - i);
            String varTmp = varPartTmp;
            int toColTmp = caretPosition.getColumnNumber();
            // Extends the word to the right of the caret while letters or digits follow; for
            // "x.de|fg" var becomes "defg" and toCol is the caret column plus 2.
            for (int j = caretIndex; j < text.length(); j++) {
                char c = text.charAt(j);
                if (!isLetterOrDigit(c)) {
                    break;
                }
                toColTmp++;
                varTmp += c;
            }

            final String varPart = varPartTmp;
            final String var = varTmp;
            final int fromCol = fromColTmp;
            final int toCol = toColTmp;

            // When no stop character was found the handler returns without calling the callback,
            // so no completions are shown.
            if (textBefore != null && currentWordForRequest != null) {
                ProgramRpc.Async.getScriptAutoCompletion(textBefore, currentWordForRequest, new ClientAsyncCallback<String[]>() {
                    @Override
                    protected void success(String[] result) {
                        // Each kept choice replaces the whole word from fromCol to toCol on the
                        // caret's line.
                        List<AutoCompletionChoice> choices = new ArrayList<>(result.length);
                        for (String s : result) {
                            boolean equal = false;
                            // With a typed prefix, candidates not starting with it are dropped;
                            // with no prefix every candidate is kept and none is marked equal.
                            if (!Strings.isNullOrEmpty(varPart)) {
                                if (s.startsWith(varPart)) {
                                    if (s.equals(var)) {
                                        equal = true;
                                    }
                                } else {
                                    continue;
                                }
                            }
                            AutoCompletionChoice autoCompletionChoice = new AutoCompletionChoice(
                                    s,
                                    s,
                                    "",
                                    new EditorPosition(caretPosition.getLineNumber(), fromCol),
                                    new EditorPosition(caretPosition.getLineNumber(), toCol)
                            );
                            // A candidate equal to the full word around the caret is put first, so
                            // "defg" would lead the list when the server offers it.
                            if (equal) {
                                choices.add(0, autoCompletionChoice);
                            } else {
                                choices.add(autoCompletionChoice);
                            }
                        }
                        callback.completionsReady(
                                new AutoCompletionResult(choices, new EditorPosition(caretPosition.getLineNumber(), fromCol))
                        );
                    }
                });
            }
        });
        return ablCodeEditor;
    }

    /**
     * Accepts ASCII letters, digits and Cyrillic letters within the contiguous А–Я and а–я ranges;
     * characters such as underscore count as separators only in the right-hand scan.
     */
    private boolean isLetterOrDigit(char c) {
        return (c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || (c >= 'А' && c <= 'Я')
                || (c >= 'а' && c <= 'я')
                || (c >= '0' && c <= '9');
    }

    /**
     * Only delegates to the superclass layout.
     */
    @Override
    public void forceLayout() {
        super.forceLayout();
    }

    /**
     * A null header disables and empties the editor; otherwise the text is loaded by header id
     * while only the editor is masked.
     */
    private void refreshEditor(ProgramHeader programHeader) {
        boolean enabled = programHeader != null;
        editor.setEnabled(enabled);
        if (!enabled) {
            editor.setValue("");
        }
        if (enabled) {
            Mask.mask(editor, MESSAGES.loadProgramText());
            // If the server returns no program, the editor keeps whatever text it had.
            ProgramRpc.Async.getProgram(programHeader.getId(), new ClientAsyncCallback<Program>(editor) {
                @Override
                public void success(Program result) {
                    if (result != null) {
                        editor.setValue(result.getText());
                    }
                }
            });
        }
    }

    /**
     * Requests a debug file for the current program and downloads it through the deferred files
     * utility.
     */
    private void debug() {
        if (currentProgram == null) {
            return;
        }
        // A null result means no file was produced, and an error notice is shown instead of a
        // download.
        ProgramRpc.Async.ablDebugFile(currentProgram.getId(),
                new ClientAsyncCallback<DeferredFileInfo>(this) {
            @Override
            public void success(DeferredFileInfo result) {
                if (result != null) {
                    DeferredFilesUtils.download(result.getId());
                } else {
                    Application.getWorkspace().error("Отладка недоступна");
                }
            }
        });
    }
}
