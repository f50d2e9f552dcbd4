package ru.ralvotec.abi.modules.security.filters;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.header.writers.ContentSecurityPolicyHeaderWriter;

/**
 * Заголовок Content-Security-Policy только для ответов с перечисленными типами содержимого (например
 * {@code text/html}); при пустом списке - для всех ответов.
 */
public class WorkspaceContentSecurityPolicyHeaderWriter extends ContentSecurityPolicyHeaderWriter {

  private List<String> includedContentTypes = new ArrayList<>();

  public WorkspaceContentSecurityPolicyHeaderWriter(String policyDirectives) {
    super(policyDirectives);
  }

  public void setIncludedContentTypes(List<String> includedContentTypes) {
    this.includedContentTypes = new ArrayList<>(includedContentTypes);
  }

  @Override
  public void writeHeaders(HttpServletRequest request, HttpServletResponse response) {
    if (includedContentTypes.isEmpty() || isIncluded(response.getContentType())) {
      super.writeHeaders(request, response);
    }
  }

  private boolean isIncluded(String contentType) {
    if (contentType == null) {
      return false;
    }
    String type = contentType.toLowerCase();
    for (String included : includedContentTypes) {
      if (type.startsWith(included.toLowerCase())) {
        return true;
      }
    }
    return false;
  }
}
