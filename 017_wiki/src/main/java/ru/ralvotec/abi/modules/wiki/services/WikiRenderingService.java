/*
 * Dispatches page rendering to the WikiRenderer registered for the page's format.
 */
package ru.ralvotec.abi.modules.wiki.services;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.modules.wiki.model.WikiPageEntity;
import ru.ralvotec.abi.modules.wiki.model.WikiPageFormat;

@Service
public class WikiRenderingService {
    /**
     * Filled by setRenderers; a later renderer that reports the same format replaces the earlier
     * one.
     */
    private final Map<WikiPageFormat, WikiRenderer> renderersRegistry = new HashMap<>();

    /**
     * Генерирует Html-вид страницы, в одтветствии с полученными параметрами контекста
     */
    public String renderPage(WikiPageEntity page, WikiRenderingContext context) {
        WikiRenderer renderer = renderersRegistry.get(page.getFormat());
        // With no renderer for the format, the lookup gives null and this call throws
        // NullPointerException. This also happens when no WikiRenderer beans exist, since the
        // optional setter is then never called.
        return renderer.render(page, context);
    }

    @Autowired(required = false)
    protected void setRenderers(Collection<WikiRenderer> renderers) {
        for (WikiRenderer renderer : renderers) {
            renderersRegistry.put(renderer.getFormat(), renderer);
        }
    }
}
