/*
 * Supplies wiki pages to the search indexer in batches, as SearchableDocument objects of type
 * "wiki". Each call loads one repository page: all pages, or only those modified since the last
 * indexing date stored in the "wiki" state. Each entity maps to a document whose data JSON holds
 * its path, format and timestamps. isOrphan lets the indexer find documents whose page no longer
 * exists.
 */
package ru.ralvotec.abi.modules.wiki.services;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.modules.search.model.DocumentsProviderStateEntity;
import ru.ralvotec.abi.modules.search.model.SearchableDocument;
import ru.ralvotec.abi.modules.search.services.AbstractDocumentsProvider;
import ru.ralvotec.abi.modules.search.services.SearchIndexerContext;
import ru.ralvotec.abi.modules.wiki.dao.WikiPagesRepository;
import ru.ralvotec.abi.modules.wiki.model.WikiPageEntity;
import ru.ralvotec.common.util.DateUtils;

@Service
class WikiSearchableDocumentsProvider extends AbstractDocumentsProvider {
    private WikiPagesRepository pagesRepo;
    private Gson gson = new Gson();

    WikiSearchableDocumentsProvider(WikiPagesRepository pagesRepo) {
        this.pagesRepo = pagesRepo;
    }

    @Override
    public String getType() {
        return "wiki";
    }

    @Override
    public List<SearchableDocument> getDocuments(SearchIndexerContext context, int startIndex, int limit) {
        DocumentsProviderStateEntity state = context.getState(getType());
        Date lastIndexed = state.getLastIndexed();

        // The page number is startIndex divided by limit, rounded down. With limit 100, startIndex
        // 200 loads page 2 (items 200 to 299), while 150 loads page 1. A limit of 0 throws
        // ArithmeticException.
        Pageable loadingPage = new PageRequest(startIndex / limit, limit);
        Page<WikiPageEntity> pages;

        // The comparison is inclusive, so pages modified exactly at lastIndexed are sent again.
        if (lastIndexed != null) {
            //загружаем только те, которые изменены/созданы позже даты последней индексации
            pages = pagesRepo.findByModifiedTimestampGreaterThanEqual(lastIndexed, loadingPage);
        } else { //вся коллекция, первая итерация
            pages = pagesRepo.findAll(loadingPage);
        }

        List<SearchableDocument> result = new ArrayList<>();

        for (WikiPageEntity page : pages) {
            // Both the document id and the external id are the page id as text, which isOrphan
            // parses back into an Integer.
            SearchableDocument doc = new SearchableDocument(String.valueOf(page.getId()), getType());
            doc.setExternalId(String.valueOf(page.getId()));
            doc.setTitle(page.getTitle());
            doc.setContent(page.getContent());
            doc.setPublicAccessible(true);

            JsonObject data = new JsonObject();
            // This "path" value is what WikiSearchQueryExtension matches with its wildcard on the
            // data field.
            data.addProperty("path", page.getFullPath());
            data.addProperty("format", page.getFormat().name());
            // Timestamps keep whole seconds and carry no zone offset.
            data.addProperty("created", DateUtils.format(page.getCreatedTimestamp(), "yyyy-MM-dd'T'HH:mm:ss"));
            data.addProperty("modified", DateUtils.format(page.getModifiedTimestamp(), "yyyy-MM-dd'T'HH:mm:ss"));

            doc.setData(gson.toJson(data));

            result.add(doc);
        }


        return result;
    }

    @Override
    public boolean isOrphan(SearchableDocument document) {
        return !pagesRepo.existsById(Integer.valueOf(document.getExternalId()));
    }
}
