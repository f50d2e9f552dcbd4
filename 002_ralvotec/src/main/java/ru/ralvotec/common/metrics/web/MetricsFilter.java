/*
 * Collects per-thread metrics while the rest of the filter chain runs, then reports them in an
 * X-Metrics response header. A thread-local store is installed first and an interval metric is
 * registered under the gwt-rpc key. After the chain, that interval is stopped and every recorded
 * metric is joined into the header. The finally block flushes the cached body and removes the
 * store whether the chain succeeds or throws.
 */
package ru.ralvotec.common.metrics.web;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingResponseWrapper;

import ru.ralvotec.common.metrics.IntervalMetric;
import ru.ralvotec.common.metrics.Metric;
import ru.ralvotec.common.metrics.ThreadLocalMetrics;

/**
 * Фильтр для установки механизмов сбора метрик и вывода их в http-заголовках ответа сервера.
 */
public class MetricsFilter extends OncePerRequestFilter {

  private static final String METRIC_GWT_RPC = "gwt-rpc";

  @Override
  protected void doFilterInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
                                  FilterChain filterChain) throws ServletException, IOException {
    ThreadLocalMetrics.install();
    if (ThreadLocalMetrics.isAvailable()) {
      ThreadLocalMetrics.put(METRIC_GWT_RPC, new IntervalMetric());
    }
    // GWT-RPC writes its answer with its length, which commits the response: the body is held until
    // the header is set.
    ContentCachingResponseWrapper response = new ContentCachingResponseWrapper(httpServletResponse);
    try {
      filterChain.doFilter(httpServletRequest, response);
      ((IntervalMetric) ThreadLocalMetrics.get(METRIC_GWT_RPC)).stop();
      StringBuilder sb = new StringBuilder();
      for (String name : ThreadLocalMetrics.getNames()) {
        Metric metric = ThreadLocalMetrics.get(name);
        if (sb.length() > 0) {
          // A separator goes only between entries, so metrics a=5 and b=7 give "a:5;b:7".
          sb.append(";");
        }
        sb.append(name + ":" + metric.getValue());
      }
      // With no recorded metrics, no header is sent.
      if (sb.length() > 0) {
        // The header is set on the unwrapped response, which is still uncommitted because the body
        // is held in the wrapper.
        httpServletResponse.setHeader("X-Metrics", sb.toString());
      }
    } finally {
      response.copyBodyToResponse();
      // Removing the store after the body copy leaves no metrics on the thread once the request
      // ends.
      ThreadLocalMetrics.uninstall();
    }
  }
}
