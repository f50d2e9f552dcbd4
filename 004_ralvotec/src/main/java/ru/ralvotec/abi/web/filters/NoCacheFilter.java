package ru.ralvotec.abi.web.filters;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ru.ralvotec.common.web.BaseFilter;

/**
 * Запрещает кеширование файлов GWT вида {@code *.nocache.*} (загрузчики модулей), чтобы браузер
 * всегда получал актуальную перестановку.
 */
public class NoCacheFilter extends BaseFilter {

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
      throws ServletException, IOException {
    if (request.getRequestURI().contains(".nocache.")) {
      response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
      response.setHeader("Pragma", "no-cache");
      // Epoch 0 is a date long past, so a cache that reads only Expires still treats its copy as
      // stale.
      response.setDateHeader("Expires", 0);
    }
    filterChain.doFilter(request, response);
  }
}
