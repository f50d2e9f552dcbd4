/*
 * Sandbox view that shows a CodeEditor in SQL mode, filled with a short script of several
 * statements, and puts three error markers on that text once the view is attached.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.CodeEditor;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.EditorPosition;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestCodeEditorSqlMode extends CompositeLayout {

    /**
     * Sample script with well-formed statements first and two broken ones after them, so the
     * markers have both sound and faulty text to sit on.
     */
    private final static String sql = "SELECT 1;\n" +
            "\n" +
            "SELECT 2;\n" +
            "SELECT errorTable\n" +
            "SELECT *\n" +
            "FROM errorTable";

    private final CodeEditor codeEditor;

    public TestCodeEditorSqlMode() {
        codeEditor = createCodeEditor();
        initWidget(UI.containers().vertical()
                .add(codeEditor, 1.0, 1.0)
                .build());
    }

    private CodeEditor createCodeEditor() {
        CodeEditor codeEditor = new CodeEditor("text/x-sql");
        codeEditor.setValue(sql);
        return codeEditor;
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        // Markers are added only after super.onAttach, while the text was already set in the
        // constructor. The second marker's end has a different first value than its start, and the
        // third starts inside that range, so overlapping markers are shown.
        codeEditor.addErrorMarker(new EditorPosition(2, 0), new EditorPosition(2, 8), "Ошибка в запросе");

        codeEditor.addErrorMarker(new EditorPosition(4, 0), new EditorPosition(5, 14), "Ошибка в запросе");

        codeEditor.addErrorMarker(new EditorPosition(5, 0), new EditorPosition(5, 4), "Ошибка в запросе 2");
    }
}
