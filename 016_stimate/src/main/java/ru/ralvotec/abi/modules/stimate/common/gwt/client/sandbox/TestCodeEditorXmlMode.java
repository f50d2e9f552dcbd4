/*
 * Sandbox view that shows a CodeEditor in XML mode over a long sample document and, once attached,
 * decorates it with three kinds of error call: a range marker, line errors and line widget errors.
 * The constructor builds the editor, sets its text and wraps it as the only child of a vertical
 * container. onAttach adds the decorations after the superclass attach has run. The view follows
 * the same pattern as the SQL sandbox, so the two differ only in mode string, text and which error
 * calls they make.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.CodeEditor;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.EditorPosition;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestCodeEditorXmlMode extends CompositeLayout {

    /**
     * Sample document with an XML declaration, a root element carrying two namespace declarations,
     * nesting several levels deep, one element whose text is a single very long line, and an empty
     * element marked with xsi:nil. The mix of line lengths and depths gives the error decorations
     * lines of different shape to attach to.
     */
    private final static String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
            "<ns2:createControlAuditingRequest xmlns=\"https://portal.audit.gov.ru/data/v1\" xmlns:ns2=\"https://portal.audit.gov.ru/data/v1/service\">\n" +
            "    <controlAuditing>\n" +
            "        <id>fd2d4ba0-d999-4712-b65b-74bb76831dcb</id>\n" +
            "        <name>Проверка законности и результативности использования денежных средств, выделенных Управлению по обеспечению              деятельности противопожарно-спасательной службы Московской области и Государственному казенному учреждению              Московской области «Московская областная противопожарно-спасательная служба» в 2017 году на реализацию              государственной программы Московской области «Безопасность Подмосковья» на 2017-2021 годы              (с предложениями по совершенствованию осуществления внутреннего финансового контроля и внутреннего финансового              аудита, с элементами аудита в сфере закупок)</name>\n" +
            "        <planItemId>94025a02-d068-4686-8dfb-939842d3d880</planItemId>\n" +
            "        <restricted>false</restricted>\n" +
            "        <timing>\n" +
            "            <startsOn>2018-01-09+03:00</startsOn>\n" +
            "            <endsOn>2018-05-31+03:00</endsOn>\n" +
            "        </timing>\n" +
            "        <auditResult>\n" +
            "            <id>de39a19a-ed75-4efa-af91-20ab7218225c</id>\n" +
            "            <checkedSum>0</checkedSum>\n" +
            "            <auditedPeriod>\n" +
            "                <startsOn>2017-01-01+03:00</startsOn>\n" +
            "                <endsOn>2017-12-31+03:00</endsOn>\n" +
            "            </auditedPeriod>\n" +
            "            <auditee>\n" +
            "                <organizationId>0</organizationId>\n" +
            "            </auditee>\n" +
            "            <checkedLawId>149756535</checkedLawId>\n" +
            "            <responsible>\n" +
            "                <employeeId>921596a2-1565-4a9e-887f-8698868259d4</employeeId>\n" +
            "                <divisionId>362b12be-b261-4b44-8f83-4066d91ce522</divisionId>\n" +
            "            </responsible>\n" +
            "            <violation>\n" +
            "                <id>5fb29bd0-1fb4-44b7-a61d-470d71d899dc</id>\n" +
            "                <description>Тест описания нарушения</description>\n" +
            "                <violationTypeId>130182</violationTypeId>\n" +
            "                <violationPeriod>\n" +
            "                    <startsOn>2017-01-01+03:00</startsOn>\n" +
            "                    <endsOn>2017-12-31+03:00</endsOn>\n" +
            "                </violationPeriod>\n" +
            "                <violationSumInfo>\n" +
            "                    <violationSum>999</violationSum>\n" +
            "                    <financeSourceId>0</financeSourceId>\n" +
            "                    <refundSum>0</refundSum>\n" +
            "                    <hasDisagreements>false</hasDisagreements>\n" +
            "                </violationSumInfo>\n" +
            "                <violatedLawId>149756535</violatedLawId>\n" +
            "                <responsible>\n" +
            "                    <employeeId>921596a2-1565-4a9e-887f-8698868259d4</employeeId>\n" +
            "                    <divisionId>362b12be-b261-4b44-8f83-4066d91ce522</divisionId>\n" +
            "                </responsible>\n" +
            "                <budgetaryMeasuresNotification>\n" +
            "                    <id>9db767aa-37a7-4107-bc6f-24ae8d068d0f</id>\n" +
            "                    <details>\n" +
            "                        <date>2018-03-30+03:00</date>\n" +
            "                        <number>УБМП№1</number>\n" +
            "                    </details>\n" +
            "                    <attachedFileId>29de483d-1764-4856-90f3-88d603336c36</attachedFileId>\n" +
            "                    <supervisorDivisionId>362b12be-b261-4b44-8f83-4066d91ce522</supervisorDivisionId>\n" +
            "                    <kind>budgetRefund</kind>\n" +
            "                    <violationKind>misuseBudgetaryFundsUsage</violationKind>\n" +
            "                </budgetaryMeasuresNotification>\n" +
            "                <approvedOn xsi:nil=\"true\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>\n" +
            "            </violation>\n" +
            "        </auditResult>\n" +
            "    </controlAuditing>\n" +
            "</ns2:createControlAuditingRequest>\n";


    /**
     * Kept as a field so that onAttach decorates the same editor that the constructor put into the
     * layout.
     */
    private final CodeEditor codeEditor;

    public TestCodeEditorXmlMode() {
        codeEditor = createCodeEditor();
        // The editor is the container's only child, and the built container becomes this
        // composite's widget through initWidget.
        initWidget(UI.containers().vertical()
                .add(codeEditor, 1.0, 1.0)
                .build());
    }

    private CodeEditor createCodeEditor() {
        // The mode string "text/xml" is passed to CodeEditor, and setValue loads the sample before
        // the widget is attached.
        CodeEditor codeEditor = new CodeEditor("text/xml");
        codeEditor.setValue(xml);
        return codeEditor;
    }

    @Override
    protected void onAttach() {
        // super.onAttach is called first, so the decorations are added only after the superclass
        // attach logic has run.
        super.onAttach();
        // Range marker whose start and end share the same first value, unlike the SQL sandbox's
        // second marker.
        codeEditor.addErrorMarker(new EditorPosition(1, 0), new EditorPosition(1, 20), "Текст ошибки 1");

        codeEditor.addLineError(5, "Текст ошибки 5");

        // Two messages are added to the same line, to show how line errors behave when more than
        // one falls on a single line.
        codeEditor.addLineError(8, "Текст ошибки 8");
        codeEditor.addLineError(8, "Текст ошибки 8.1");

        // The same line and text are used twice, differing only in the boolean flag, so both
        // settings of that flag can be compared side by side.
        codeEditor.addLineWidgetError(9, "Ошибка после 9й строки", true);
        codeEditor.addLineWidgetError(9, "Ошибка после 9й строки", false);
    }
}
