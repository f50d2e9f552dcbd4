/*
 * Declares listing programs as a RecordValue array, looking up a title by int id, and building a
 * Program from a ProgramContext.
 */
package ru.ralvotec.abi.modules.stimate.config.service;

import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.programs.model.ProgramContext;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public interface ProgramService {
    RecordValue[] getPrograms();

    String getProgramTitle(int programId);

    Program createProgram(ProgramContext program);
}
