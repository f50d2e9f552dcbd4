/*
 * Renders HTML-format wiki pages by parsing the stored content with Jsoup, marking its links by
 * their target, and serializing the document back to a string.
 */
package ru.ralvotec.abi.modules.wiki.services;

import com.google.common.base.Strings;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.stereotype.Component;

import ru.ralvotec.abi.modules.wiki.model.WikiPageEntity;
import ru.ralvotec.abi.modules.wiki.model.WikiPageFormat;

@Component
class HtmlWikiRenderer implements WikiRenderer {
    @Override
    public WikiPageFormat getFormat() {
        return WikiPageFormat.Html;
    }

    @Override
    public String render(WikiPageEntity page, WikiRenderingContext wikiContext) {
        // Jsoup.parse builds a full document, so the output has html, head and body elements even
        // when the stored content is only a fragment.
        Document document = Jsoup.parse(page.getContent());

        adaptationLinks(wikiContext, document);

        return document.toString();
    }

    /**
     * Назначает различные свойства ссылкам в тексте wiki, в зависимоти от контекста
     */
    private void adaptationLinks(WikiRenderingContext wikiContext, Document document) {
        Elements elements = document.getElementsByTag("a");

        for (Element element : elements) {
            String href = element.attr("href");
            if (Strings.isNullOrEmpty(href) || href.startsWith("#")) {
                continue; //внутренняя ссылка
            }

            // Checked before "/wiki" because "/wikifiles" links also start with "/wiki" and would
            // otherwise be looked up as pages.
            if (href.startsWith("/wikifiles")) {
                element.attr("target", "_blank");
                continue;
            }

            if (href.startsWith("/wiki")) {
                // A missing page gets a wrapping span and a create marker. A bare "/wiki" href
                // passes an empty path, which getPageByPath rejects with AccessDeniedException for
                // anonymous users.
                WikiPageEntity pageEntity = wikiContext.getWikiService().getPageByPath(href.substring("/wiki".length()));
                if (pageEntity == null) {
                        element.wrap("<span class='wikiCreateLink'></span>");
                        element.attr("data-wiki-action", "create");
                }
                continue;
            }

            //все остальные ссылки - ссылка наружу
            element.attr("target", "_blank");
            element.addClass("wikiExternalLink");
        }
    }
}
