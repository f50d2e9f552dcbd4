/*
 * Exposes program editing to the client by passing each call on to ProgramsGateway, adding saving,
 * compiling and running steps on top. Compiling always stores the program first and compiles the
 * stored copy by its id. Running reuses compileProgram and starts the program only when compiling
 * produced no error info. ablDebugFile builds a small text descriptor for the ABL debugger from a
 * configured address and the current Stimate session, and hands it out as a deferred download.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.server;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.client.RpcException;
import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramCompileErrorInfo;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.programs.ProgramsGateway;
import ru.ralvotec.abi.gateway.programs.model.ProgramContext;
import ru.ralvotec.abi.modules.stimate.config.ConfigProperties;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.ProgramRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.ProgramCompileResult;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.ProgramExecuteResult;
import ru.ralvotec.abi.modules.stimate.config.service.ProgramService;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

@Service
@Lazy
public class ProgramRpcImpl implements ProgramRpc {

  private final ProgramsGateway programsGateway;
  private final ProgramService programService;
  private final DeferredFilesManager deferredFilesManager;
  /**
   * Read only by ablDebugFile, which uses its debug connection address both as an on/off switch
   * and as the file content.
   */
  private final ConfigProperties configProperties;

  public ProgramRpcImpl(ProgramsGateway programsGateway, ProgramService programService, DeferredFilesManager deferredFilesManager, ConfigProperties configProperties) {
    this.programsGateway = programsGateway;
    this.programService = programService;
    this.deferredFilesManager = deferredFilesManager;
    this.configProperties = configProperties;
  }

  @Override
  public List<ProgramHeader> getAllProgramHeaders() {
    return programsGateway.getProgramHeaders();
  }

  @Override
  public Program getProgram(int programId) {
    return programsGateway.getProgram(programId);
  }

  /**
   * Rejects a missing program, header or header name with Guava's NullPointerException before
   * anything reaches the gateway.
   */
  @Override
  public Program saveProgram(Program program) {
    Preconditions.checkNotNull(program);
    Preconditions.checkNotNull(program.getHeader());
    Preconditions.checkNotNull(program.getHeader().getName());
    return programsGateway.saveProgram(program);
  }

  /**
   * Compiling needs a stored program, so the program is saved first. The id comes from the copy
   * that saveProgram returns, and that same returned copy goes back to the client together with
   * the compile error info.
   */
  @Override
  public ProgramCompileResult compileProgram(Program program) {
    program = programsGateway.saveProgram(program);
    ProgramCompileErrorInfo errorInfo = programsGateway.compileProgram(program.getHeader().getId());
    ProgramCompileResult programCompileResult = new ProgramCompileResult();
    programCompileResult.setProgram(program);
    programCompileResult.setErrorInfo(errorInfo);
    return programCompileResult;
  }

  /**
   * ProgramService builds a new program from the context and it is saved at once, so the client
   * receives the stored version.
   */
  @Override
  public Program createProgram(ProgramContext context) {
    return programsGateway.saveProgram(programService.createProgram(context));
  }

  @Override
  public String[] getScriptAutoCompletion(String textBefore, String currentWord) {
    return programsGateway.getScriptAutoCompletion(textBefore, currentWord);
  }

  /**
   * The result always carries the compile result, so the client can show errors even when nothing
   * ran.
   */
  @Override
  public ProgramExecuteResult executeProgram(Program program) {
    ProgramExecuteResult result = new ProgramExecuteResult();
    result.setCompileResult(compileProgram(program));//компилируем перед запуском
    // A null error info is the only thing that counts as a clean compile; any error info leaves
    // success false and skips execution.
    if (result.getCompileResult().getErrorInfo() == null) {
      result.setSuccess(true);
      programsGateway.executeProgram(result.getCompileResult().getProgram().getHeader().getId());
    } else {
      result.setSuccess(false);
    }

    return result;
  }

  /**
   * Returns null without building a file when no debug address is configured, whether it is null
   * or empty.
   */
  @Override
  public DeferredFileInfo ablDebugFile(int programId) {
    if (!Strings.isNullOrEmpty(configProperties.getAblDebugConnectionAddress())) {
      // Three CRLF-separated lines in a [Shell] section; for program 42 the last line reads
      // "OpenProgs=42", and Session holds the id of the current Stimate session.
      String fileData = String.format("[Shell]\r\nAddress=%s\r\nSession=%s\r\nOpenProgs=%s",
              configProperties.getAblDebugConnectionAddress(),
              StimateSessionManager.getStimateSession().getId(),
              programId);
      try {
        // The text is encoded as CP1251 before being stored as a deferred file named
        // debug.abldebug; an IOException from storage is rethrown as RpcException.
        return deferredFilesManager.allocateFile("debug.abldebug", fileData.getBytes(Charset.forName("CP1251")), "application/octet-stream");
      } catch (IOException e) {
        throw new RpcException("Ошибка при создании файла отладки abl", e);
      }
    } else {
      return null;
    }
  }
}
