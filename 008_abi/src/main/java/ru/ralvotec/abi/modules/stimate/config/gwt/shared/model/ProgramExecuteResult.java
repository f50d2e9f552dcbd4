/*
 * Serializable outcome of running a program. It holds a success flag, false by default, and the
 * nested compile result that carries the program and any compile errors.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

import java.io.Serializable;

public class ProgramExecuteResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean success;
	private ProgramCompileResult compileResult; 
	
	public boolean isSuccess() {
		return success;
	}
	
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
	public ProgramCompileResult getCompileResult() {
		return compileResult;
	}
	
	public void setCompileResult(ProgramCompileResult compileResult) {
		this.compileResult = compileResult;
	}
}
