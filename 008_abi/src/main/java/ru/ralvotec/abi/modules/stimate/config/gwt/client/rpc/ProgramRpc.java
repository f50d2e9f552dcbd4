/*
 * Remote service for programs. It lists headers, loads a program by id, creates one from a
 * context, saves, compiles and executes, gives script auto-completion, and returns a program's
 * debug file as deferred file info. Compile and execute take the whole Program rather than an id,
 * so the edited state travels with the request.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.programs.model.ProgramContext;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.ProgramCompileResult;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.ProgramExecuteResult;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

@RemoteServiceRelativePath("ProgramRpc.rpc")
public interface ProgramRpc extends RemoteService {
    ProgramRpcAsync Async = GWT.isClient() ? GWT.create(ProgramRpc.class) : null;

    List<ProgramHeader> getAllProgramHeaders();

    Program getProgram(final int programId);

    Program saveProgram(final Program program);

    ProgramCompileResult compileProgram(final Program program);

    Program createProgram(final ProgramContext context);

    String[] getScriptAutoCompletion(final String abl, final String query);

    /**
     * The run's outcome comes back as a ProgramExecuteResult rather than as a modified Program.
     */
    ProgramExecuteResult executeProgram(final Program program);

    DeferredFileInfo ablDebugFile(final int programId);
}
