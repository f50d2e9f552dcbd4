/*
 * Spring filter base that skips its own filtering for any request whose URI contains one of a set
 * of configured substrings. setExcludeUrls fills the shared exclusion list from one
 * semicolon-separated string. shouldNotFilter, which OncePerRequestFilter asks before filtering,
 * checks the request URI against that list first and only then falls back to the parent's rule.
 */
package ru.ralvotec.common.web;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UrlPathHelper;

/**
 * Базовый фильтр-класс с возможностью исключения определенных URL.
 *
 */
@SuppressWarnings("WeakerAccess")
public abstract class BaseFilter extends OncePerRequestFilter {

    private final static Logger log = LoggerFactory.getLogger(BaseFilter.class);

    /**
     * Starts empty, so until setExcludeUrls adds entries no request is skipped by this class.
     */
    private List<String> excludeUrls = new ArrayList<>();

    private final UrlPathHelper urlPathHelper = new UrlPathHelper();

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
        String uri = urlPathHelper.getRequestUri(request);
        for (String ex : excludeUrls) {
            // This is a plain substring test, not a prefix or wildcard match: the pattern
            // "/static" also excludes "/app/static/x.css".
            if (uri.contains(ex)) {
                log.trace("Request contains exclude pattern [{}] in URI [{}]. Skiping check", ex, uri);
                return true;
            }
        }
        // No pattern matched, so the parent class decides.
        return super.shouldNotFilter(request);
    }

    /**
     * Задает список URL-шаблонов, проверка доступа к которым игнорируется<br>
     * Каждый шаблон - обычная строка без всяких подстановочных символов
     *
     * @param excludeUrls строка со списком, шаблоны разделены точкой с запятой
     */
    @SuppressWarnings("unused")
    public void setExcludeUrls(String excludeUrls) {
        if (Strings.isNullOrEmpty(excludeUrls)) {
            return;
        }
        String[] exclude = excludeUrls.split(";");
        for (String url : exclude) {
            // Each entry is trimmed and blank entries are dropped, so "a; ;b;" adds [a, b]. Later
            // calls append to the list rather than replace it.
            url = url.trim();
            if (!url.isEmpty()) {
                this.excludeUrls.add(url);
            }
        }
    }



}
