/*
 * Declares program operations keyed by int id: listing headers, loading and saving, running
 * plainly or for a DataSet, compiling with error info, generating a key, creating a program for a
 * field context, and script auto-completion.
 */
package ru.ralvotec.abi.gateway.programs;

import java.util.List;

import ru.ralvotec.abi.gateway.core.model.DataSet;
import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramCompileErrorInfo;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.programs.model.ProgramFieldContext;

public interface ProgramsGateway {
	List<ProgramHeader> getProgramHeaders();
	Program getProgram(int programId);

	Program saveProgram(Program program);
	void executeProgram(int programId);
	DataSet executeGetDatasetProgram(int programId);
	DataSet executeGetDatasetProgramWithParam(int programId, String paramVal);
	ProgramCompileErrorInfo compileProgram(int programId);

	int generateProgramKey();
	Program createProgram(int programId, String fieldName, ProgramFieldContext programFieldContext);

  /**
   * Returns completion candidates for currentWord, with textBefore the script text before it.
   */
  String[] getScriptAutoCompletion(String textBefore, String currentWord);
}
