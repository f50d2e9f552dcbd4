package ru.ralvotec.abi.modules.error.gwt.server;

import com.google.gwt.core.server.StackTraceDeobfuscator;
import com.google.gwt.core.shared.SerializableThrowable;
import com.google.gwt.user.client.rpc.RpcRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.server.spring.RemoteServiceUtil;
import ru.ralvotec.abi.modules.error.gwt.client.ErrorDeobfuscationRequest;
import ru.ralvotec.abi.modules.error.gwt.client.ErrorsRpc;

/**
 * Восстановление стека исключения клиента по картам символов компиляции GWT: перестановка и модуль берутся из
 * заголовков запроса GWT-RPC, карты - из {@code WEB-INF/deploy/<модуль>/symbolMaps/} приложения или, если
 * клиент указал адрес сервера кода, с него.
 */
@Service
public class ErrorsRpcImpl implements ErrorsRpc {

  @Override
  public SerializableThrowable deobfuscate(ErrorDeobfuscationRequest request) {
    HttpServletRequest httpRequest = RemoteServiceUtil.getThreadLocalRequest();
    String strongName = httpRequest.getHeader(RpcRequestBuilder.STRONG_NAME_HEADER);
    String moduleName = moduleName(httpRequest.getHeader(RpcRequestBuilder.MODULE_BASE_HEADER));

    SerializableThrowable throwable = request.getThrowable();
    StackTraceDeobfuscator deobfuscator = deobfuscator(request.getCodeserver(), moduleName);
    for (Throwable t = throwable; t != null; t = t.getCause()) {
      deobfuscator.deobfuscateStackTrace(t, strongName);
    }
    return throwable;
  }

  private StackTraceDeobfuscator deobfuscator(String codeserver, String moduleName) {
    try {
      URL symbolMaps = codeserver != null && !codeserver.isEmpty()
          ? new URL(codeserver + (codeserver.endsWith("/") ? "" : "/") + moduleName + "/symbolMaps/")
          : RemoteServiceUtil.getThreadLocalContext().getResource("/WEB-INF/deploy/" + moduleName + "/symbolMaps/");
      // Only the servlet-context branch can yield null, when the deploy folder has no symbol maps.
      if (symbolMaps == null) {
        throw new IllegalStateException("Карты символов модуля [" + moduleName + "] не найдены");
      }
      return StackTraceDeobfuscator.fromUrl(symbolMaps);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Неверный адрес сервера кода [" + codeserver + "]", e);
    }
  }

  /**
   * Имя модуля - последний сегмент его базового адреса, например {@code http://host/app/} дает {@code app}.
   */
  private static String moduleName(String moduleBase) {
    if (moduleBase == null) {
      throw new IllegalArgumentException("Запрос не содержит базового адреса модуля GWT");
    }
    // Drops one trailing slash so lastIndexOf finds the separator before the last segment; a base
    // with no slash is returned whole.
    String base = moduleBase.endsWith("/") ? moduleBase.substring(0, moduleBase.length() - 1) : moduleBase;
    return base.substring(base.lastIndexOf('/') + 1);
  }
}
