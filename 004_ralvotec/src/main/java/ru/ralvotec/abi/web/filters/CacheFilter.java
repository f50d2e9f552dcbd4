/*
 * Marks responses for GWT *.cache.* resources as publicly cacheable for a year, through both
 * Cache-Control and Expires. The chain then always continues.
 */
package ru.ralvotec.abi.web.filters;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ru.ralvotec.common.web.BaseFilter;

/**
 * Разрешает долгое кеширование файлов GWT вида {@code *.cache.*}: их имена меняются при каждой
 * компиляции.
 */
public class CacheFilter extends BaseFilter {

  /**
   * 365 days is 31,536,000 seconds. Expires multiplies this by 1000 because setDateHeader takes
   * epoch milliseconds.
   */
  private static final long ONE_YEAR_SECONDS = TimeUnit.DAYS.toSeconds(365);

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
      throws ServletException, IOException {
    // A plain substring test, so the marker anywhere in the URI matches.
    if (request.getRequestURI().contains(".cache.")) {
      response.setHeader("Cache-Control", "public, max-age=" + ONE_YEAR_SECONDS);
      response.setDateHeader("Expires", System.currentTimeMillis() + ONE_YEAR_SECONDS * 1000);
    }
    filterChain.doFilter(request, response);
  }
}
