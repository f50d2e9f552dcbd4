/*
 * Restricts search results for anonymous users to wiki documents in the same top-level section as
 * the wiki page they came from. Authenticated users get no restriction. The referer from the
 * context data is cut after its first "/wiki" and reduced to its first path segment. That segment
 * becomes a wildcard over each document's data JSON, whose "path" property
 * WikiSearchableDocumentsProvider writes. A referer that yields no segment adds a required exists
 * condition on a field named notexists instead.
 */
package ru.ralvotec.abi.modules.wiki.search;

import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

import ru.ralvotec.abi.modules.search.extensions.points.SearchQueryExtensionContext;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;

/**
 * Обработчик расширения для построения запроса к поиску
 */
public class WikiSearchQueryExtension implements ConsumerExtension<SearchQueryExtensionContext> {
    private final ServerSecurityService securityService;

    public WikiSearchQueryExtension(ServerSecurityService securityService) {
        this.securityService = securityService;
    }

    @Override
    public void consume(SearchQueryExtensionContext context) {
        //для авторизованных пользователей не применяем
        if (securityService.isAuthenticated()) {
            return;
        }

        BoolQueryBuilder queryBuilder = context.getQueryBuilder();
        Map<String, String> data = context.getData();
        String referer = data.get("wiki.referer");
        if (referer == null) {
            queryBuilder.must(QueryBuilders.existsQuery("notexists"));
            return;
        }


        int prefixIndex = referer.indexOf("/wiki");
        if (prefixIndex == -1) {
            queryBuilder.must(QueryBuilders.existsQuery("notexists"));
            return;
        }

        // For ".../wiki/docs/intro" this gives "/docs/intro", whose second slash at index 5 leaves
        // the root "/docs". A referer such as "/wikifiles/a" gives "files/a", which the next check
        // rejects.
        String pagePath = referer.substring(prefixIndex + "/wiki".length(), referer.length());

        //пустой путь, корень или путь не с / запрещаем
        if (pagePath.isEmpty() || pagePath.equals("/") || !pagePath.startsWith("/")) {
            queryBuilder.must(QueryBuilders.existsQuery("notexists"));
            return;
        }

        String rootParentPath = pagePath;
        int nextDelimiter = pagePath.indexOf('/', 1); //ищем следующий разделитель, не уч первый
        if (nextDelimiter != -1) {
            rootParentPath = pagePath.substring(0, nextDelimiter);
        }

        //экранируем спецсимволы wildcard-запроса, пришедшие из referer
        rootParentPath = rootParentPath.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");

        // For root "/docs" the pattern is *\"path\":\"/docs*, which matches data containing
        // "path":"/docs followed by anything, including "/docsArchive".
        queryBuilder.must(QueryBuilders.wildcardQuery("data", "*\\\"path\\\":\\\"" + rootParentPath + "*"));
    }
}
