/*
 * Client contract for creating a program from a context with a header callback, and for opening a
 * program by id.
 */
package ru.ralvotec.abi.modules.stimate.programs.gwt.client.service;

import java.util.function.Consumer;

import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.programs.model.ProgramContext;

public interface ProgramsService {

    void createProgram(ProgramContext newProgramContext, Consumer<ProgramHeader> callback);

    void openProgram(int id);
}
