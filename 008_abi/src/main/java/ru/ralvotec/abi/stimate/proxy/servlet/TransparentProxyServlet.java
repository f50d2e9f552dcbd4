/*
 * Proxies requests whose URI starts with a configured prefix to the host named by the proxyTo init
 * parameter, by giving Jetty's ProxyServlet a rewritten target URL. An inner delegate does the
 * work: init must run first to fix proxyTo and the full prefix, and then each rewriteTarget call
 * takes one of two paths chosen by the IsWeb header. Web requests keep their raw path and query,
 * while other requests are rebuilt from Jetty's original URI and have their query values
 * normalised and re-encoded in CP1251.
 */
package ru.ralvotec.abi.stimate.proxy.servlet;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.server.Request;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Servlet that makes a webapp transparent by remapping prefixes. Any request for URIs that start with
 * this servlet's configured prefix will be proxied and will receive the exact same content from Web Stimate.
 * 
 */
public class TransparentProxyServlet extends ProxyServlet {
  private static final long serialVersionUID = 1L;

  /** Lower-case percent escape such as "%2f". */
  public static final Pattern LOWER_CASE_ESCAPE = Pattern.compile("%[0-9a-f][0-9a-f]");

  /**
   * Holds the configuration read at init; the fields stay null until then, so calling
   * rewriteTarget before init fails at the prefix check.
   */
  protected class TransparentDelegate {
    private final ProxyServlet proxyServlet;
    private String proxyTo;
    private String prefix;

    public TransparentDelegate(ProxyServlet proxyServlet) {
      this.proxyServlet = proxyServlet;
    }

    protected void init(ServletConfig config) throws ServletException {
      proxyTo = config.getInitParameter("proxyTo");
      if (proxyTo == null) { throw new UnavailableException("Init parameter 'proxyTo' is required."); }

      String prefix = config.getInitParameter("prefix");
      if (prefix == null) {
        // no prefix configured, the context path alone is used
      } else if (prefix.startsWith("/")) {
        this.prefix = prefix;
      } else {
        throw new UnavailableException("Init parameter 'prefix' must start with a '/'.");
      }

      String contextPath = config.getServletContext().getContextPath();
      // The stored prefix has the context path in front, e.g. context "/app" and prefix "/stimate"
      // give "/app/stimate"; with no prefix it is just "/app".
      this.prefix = this.prefix == null ? contextPath : contextPath + this.prefix;
    }

    protected String rewriteTarget(HttpServletRequest request) {
      String path = request.getRequestURI();
      // URIs outside the prefix return null, so no target is produced for them.
      if (!path.startsWith(prefix)) { return null; }

      boolean webStimateRequest = isWebStimateRequest(request);
      UriComponentsBuilder builder = createUriComponentsBuilder(request, webStimateRequest);
      UriComponents uriComponents = builder.build();

      // Lower-case escapes in each query value are decoded before the whole URI is encoded again
      // in CP1251, so that final step decides how those characters are escaped.
      if (!webStimateRequest) {
        LinkedMultiValueMap<String, String> map = new LinkedMultiValueMap<>(uriComponents.getQueryParams().size());

        for (Map.Entry<String, List<String>> paramEntry : uriComponents.getQueryParams().entrySet()) {
          List<String> values = paramEntry.getValue();
          List<String> newValues = new ArrayList<>(values.size());
          for (String oldV : values) {
            String fixed = fixParamValue(oldV);
            newValues.add(fixed);
          }
          map.put(paramEntry.getKey(), newValues);
        }

        builder.replaceQueryParams((MultiValueMap<String, String>) map);

        uriComponents = builder.build();
        return uriComponents.encode(Charset.forName("CP1251")).toUriString();
      } else {
        return uriComponents.toUriString();
      }
    }

    private UriComponentsBuilder createUriComponentsBuilder(HttpServletRequest request, boolean webStimateRequest) {
      UriComponentsBuilder builder;
      if (webStimateRequest) {
        // The request URI, prefix included, is appended to proxyTo's own path, and the raw query
        // string is passed through unchanged.
        builder = UriComponentsBuilder.fromHttpUrl(proxyTo).path(request.getRequestURI())
            .query(request.getQueryString());
      } else {
        // Starts from the full URL the client sent, then swaps in proxyTo's scheme, host and port
        // while keeping the original path and query.
        String uri = getStimateWebRequestUri(request);
        builder = UriComponentsBuilder.fromUriString(uri);

        UriComponentsBuilder proxyToBuilder = UriComponentsBuilder.fromHttpUrl(proxyTo);
        UriComponents proxyToComp = proxyToBuilder.build();
        builder.scheme(proxyToComp.getScheme());
        builder.host(proxyToComp.getHost());
        builder.port(proxyToComp.getPort());
      }
      return builder;
    }

    private String getStimateWebRequestUri(HttpServletRequest request) {
      // The cast requires Jetty's Request; any other HttpServletRequest implementation throws
      // ClassCastException here.
      Request jettyRequest = (Request) request;
      return sanitizeStimateWebRequestUrl(jettyRequest.getRootURL().toString() + jettyRequest.getOriginalURI());
    }

    /** Экранирует '#' как '%23', чтобы он не считался началом фрагмента. */
    private String sanitizeStimateWebRequestUrl(String uriString) {
      uriString=uriString.replace("#", "%23");
      return uriString;
    }
    
    /**
     * Only lower-case escapes are decoded, e.g. "a%2fb" becomes "a/b" while "a%2Fb" is left as it
     * is.
     */
    private String fixParamValue(String val) {
      StringBuffer buffer = new StringBuffer();
     Matcher m = LOWER_CASE_ESCAPE.matcher(val);
     while (m.find()) {
       String hex = val.substring(m.start(), m.end());
       try {
         // quoteReplacement stops a decoded "$" or "\" from being read by appendReplacement as a
         // group reference or an escape.
         m.appendReplacement(buffer, Matcher.quoteReplacement(URIUtil.decode(hex)));
       } catch (URIException e) {
         throw new RuntimeException(e);
       }
     }
     m.appendTail(buffer);
     return buffer.toString();
   }

  }

  private final TransparentDelegate delegate = new TransparentDelegate(this);

  @Override
  public void init(final ServletConfig config) throws ServletException {
    // The parent ProxyServlet is initialised before the delegate reads its own parameters.
    super.init(config);
    delegate.init(config);
  }

  protected String rewriteTarget(HttpServletRequest request) {
    return delegate.rewriteTarget(request);
  }

  private boolean isWebStimateRequest(HttpServletRequest clientRequest) {
    return "1".equals(clientRequest.getHeader("IsWeb"));
  }
}
