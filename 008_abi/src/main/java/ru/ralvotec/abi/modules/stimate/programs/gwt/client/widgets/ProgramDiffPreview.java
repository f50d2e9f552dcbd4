/*
 * Shows a closable dialog that fetches a program's diff from the programs REST service and
 * displays it in a code editor set to the text/x-diff mode. Both static show methods build the
 * dialog, show it and return it. The tree-item variant turns the item into a ProgramHeader first,
 * so the header constructor does all the setup.
 */
package ru.ralvotec.abi.modules.stimate.programs.gwt.client.widgets;

import com.sencha.gxt.widget.core.client.Dialog;

import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.codeeditor.CodeEditor;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramTreeItem;
import ru.ralvotec.abi.modules.stimate.programs.gwt.client.rest.ProgramsRest;

public class ProgramDiffPreview extends Dialog {

	private ProgramDiffPreview(ProgramTreeItem program) {
		this(new ProgramHeader(program.getProgramId(), program.getName()));
	}

	private ProgramDiffPreview(ProgramHeader program) {
		CodeEditor code = new CodeEditor("text/x-diff");
		
		setWidget(code);
		setSize("1000px", "600px");
		setClosable(true);
		// Any button click hides the dialog, so the buttons need no handlers of their own.
		setHideOnButtonClick(true);
		
		setHeadingText(program.getName());
		// The dialog stays masked while the request runs, and on success the returned text becomes
		// the editor's content.
		ProgramsRest.$.getDiff(program.getId())
	 	.mask(this)
	 	.success(code::setValue);
	}
	
	public static ProgramDiffPreview show(ProgramTreeItem program) {
		ProgramDiffPreview startProgramDialog = new ProgramDiffPreview(program);
		startProgramDialog.show();
		return startProgramDialog;
	}
	
	public static ProgramDiffPreview show(ProgramHeader program) {
		ProgramDiffPreview startProgramDialog = new ProgramDiffPreview(program);
		startProgramDialog.show();
		return startProgramDialog;
	}
	
}
