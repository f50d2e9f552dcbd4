/*
 * Callback twin of ProgramRpc: each method adds an AsyncCallback that later receives the declared
 * return value or the failure, and each call returns at once.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.programs.model.ProgramContext;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.ProgramCompileResult;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.ProgramExecuteResult;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public interface ProgramRpcAsync {
    /**
     * The method order differs from ProgramRpc; GWT pairs methods by name and parameter types, not
     * by position in the file.
     */
    void getProgram(final int programId, final AsyncCallback<Program> callback);

    void getAllProgramHeaders(final AsyncCallback<List<ProgramHeader>> callback);

    void saveProgram(final Program program, final AsyncCallback<Program> callback);

    void compileProgram(final Program program, final AsyncCallback<ProgramCompileResult> callback);

    void createProgram(final ProgramContext context, final AsyncCallback<Program> callback);

    void getScriptAutoCompletion(final String abl, final String query,
                                 final AsyncCallback<String[]> callback);

    void executeProgram(final Program program, final AsyncCallback<ProgramExecuteResult> callback);

    /**
     * The debug file arrives as DeferredFileInfo, not as file contents.
     */
    void ablDebugFile(final int programId, final AsyncCallback<DeferredFileInfo> callback);
}
