/*
 * Writes a Content-Security-Policy header with fixed directive text, or the report-only variant
 * when reportOnly is set. writeHeaders leaves alone any header of that name already on the
 * response. When a content-type list is configured, it writes the header only if the response type
 * starts with a listed prefix, ignoring case.
 */
package ru.ralvotec.abi.modules.security.filters;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.header.HeaderWriter;

/**
 * Заголовок Content-Security-Policy (или Content-Security-Policy-Report-Only) только для ответов с
 * перечисленными типами содержимого (например {@code text/html}); при пустом списке - для всех ответов.
 */
public class WorkspaceContentSecurityPolicyHeaderWriter implements HeaderWriter {

  private static final String CSP_HEADER = "Content-Security-Policy";

  private static final String CSP_REPORT_ONLY_HEADER = "Content-Security-Policy-Report-Only";

  private final String policyDirectives;

  private boolean reportOnly;

  private List<String> includedContentTypes = new ArrayList<>();

  public WorkspaceContentSecurityPolicyHeaderWriter(String policyDirectives) {
    this.policyDirectives = policyDirectives;
  }

  public void setReportOnly(boolean reportOnly) {
    this.reportOnly = reportOnly;
  }

  public void setIncludedContentTypes(List<String> includedContentTypes) {
    // Copies the list, so later changes to the caller's list do not affect matching; a null
    // argument throws.
    this.includedContentTypes = new ArrayList<>(includedContentTypes);
  }

  @Override
  public void writeHeaders(HttpServletRequest request, HttpServletResponse response) {
    String header = reportOnly ? CSP_REPORT_ONLY_HEADER : CSP_HEADER;
    // The content type must already be set on the response; a null type with a non-empty list
    // means no header is written.
    if (!response.containsHeader(header)
        && (includedContentTypes.isEmpty() || isIncluded(response.getContentType()))) {
      response.setHeader(header, policyDirectives);
    }
  }

  private boolean isIncluded(String contentType) {
    if (contentType == null) {
      return false;
    }
    String type = contentType.toLowerCase();
    for (String included : includedContentTypes) {
      // Prefix match, so text/html also covers text/html;charset=UTF-8.
      if (type.startsWith(included.toLowerCase())) {
        return true;
      }
    }
    return false;
  }
}
