/*
 * Serializable result of compiling a program. It pairs the compiled Program with the error details
 * from compilation. Both start null and are set independently through setters.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

import java.io.Serializable;

import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramCompileErrorInfo;

public class ProgramCompileResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private Program program;
	private ProgramCompileErrorInfo errorInfo;
	
	public Program getProgram() {
		return program;
	}
	
	public void setProgram(Program program) {
		this.program = program;
	}
	
	public ProgramCompileErrorInfo getErrorInfo() {
		return errorInfo;
	}
	
	public void setErrorInfo(ProgramCompileErrorInfo errorInfo) {
		this.errorInfo = errorInfo;
	}
}
