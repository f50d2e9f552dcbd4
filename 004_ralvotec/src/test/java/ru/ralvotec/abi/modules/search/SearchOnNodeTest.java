package ru.ralvotec.abi.modules.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentType;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.data.elasticsearch.ElasticsearchProperties;
import org.springframework.data.elasticsearch.core.ElasticsearchTemplate;
import org.springframework.data.elasticsearch.core.convert.MappingElasticsearchConverter;
import org.springframework.data.elasticsearch.core.mapping.SimpleElasticsearchMappingContext;
import org.springframework.data.elasticsearch.core.query.IndexQueryBuilder;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;

import ru.ralvotec.abi.modules.logging.rest.LogRequest;
import ru.ralvotec.abi.modules.logging.rest.LogResponse;
import ru.ralvotec.abi.modules.logging.rest.LogRestImpl;
import ru.ralvotec.abi.modules.search.elasticsearch.ConfigurableNode;
import ru.ralvotec.abi.modules.search.extensions.SearchServerExtensions;
import ru.ralvotec.abi.modules.search.model.SearchResults;
import ru.ralvotec.abi.modules.search.model.SearchableDocument;
import ru.ralvotec.abi.modules.search.services.SearchService;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.workspace.extensions.Extensions;

class SearchOnNodeTest {

  /** The program's search configuration for an embedded node at home, in a cluster of its own. */
  private static SearchConfig nodeConfig(Path home, String clusterPrefix) {
    ElasticsearchProperties properties = new ElasticsearchProperties();
    // a cluster of its own, so the node joins no other node on the machine
    properties.setClusterName(clusterPrefix + "-" + UUID.randomUUID());
    properties.getProperties().put("path.home", home.toString());
    properties.getProperties().put("discovery.type", "single-node");
    return new SearchConfig(properties, new SearchConfigurationProperties());
  }

  /**
   * The search box's query on the program's own embedded node, with the index's settings (analyzer html_russian) and
   * mapping: a word of an indexed page finds it, also with a '/' typed after it, a word on no page finds nothing, and
   * a page without content gives none.
   */
  @Test
  void wordOfIndexedPageFindsIt() throws Exception {
    Path home = Files.createTempDirectory("search-test");
    SearchConfig config = nodeConfig(home, "search-test");
    try (ConfigurableNode node = config.elasticsearchConfigurableNode()) {
      ElasticsearchTemplate template = config.elasticsearchTemplate(node.client());
      template.createIndex(SearchableDocument.class);
      template.putMapping(SearchableDocument.class);
      SearchableDocument page = new SearchableDocument("1", "wiki");
      page.setTitle("Главная страница");
      page.setContent("<p>Справочник банков и платёжные поручения</p>");
      page.setPublicAccessible(true);
      template.index(new IndexQueryBuilder().withObject(page).build());
      SearchableDocument titleOnly = new SearchableDocument("2", "wiki");
      titleOnly.setTitle("Штатное расписание");
      titleOnly.setPublicAccessible(true);
      template.index(new IndexQueryBuilder().withObject(titleOnly).build());
      template.refresh(SearchableDocument.class);
      ServerSecurityService security = mock(ServerSecurityService.class);
      when(security.isAuthenticated()).thenReturn(true);
      Extensions extensions = mock(Extensions.class);
      when(extensions.group(SearchServerExtensions.class)).thenReturn(mock(SearchServerExtensions.class));
      SearchService search = new SearchService(template,
          new MappingElasticsearchConverter(new SimpleElasticsearchMappingContext()), security, extensions, null);

      SearchResults found = search.searchByQuery("банков", 0, 10, new ArrayList<>());
      assertEquals(1, found.getTotal());
      assertEquals("Главная страница", found.getItems().get(0).getTitle());
      assertEquals(0, search.searchByQuery("налоги", 0, 10, new ArrayList<>()).getTotal());
      // a '/' typed with the word is searched as text, not refused as query syntax
      assertEquals(1, search.searchByQuery("банков/", 0, 10, new ArrayList<>()).getTotal());
      // a page stored without content, found by its title, gives no content, not the text "null"
      SearchResults byTitle = search.searchByQuery("расписание", 0, 10, new ArrayList<>());
      assertEquals(1, byTitle.getTotal());
      assertNull(byTitle.getItems().get(0).getContent());
    } finally {
      FileSystemUtils.deleteRecursively(home);
    }
  }

  /**
   * The server-log viewer's search field on the same embedded node, with the log events' mapping: a path written as
   * it stands in a message finds that message.
   */
  @Test
  void pathInLogSearchFindsItsMessage() throws Exception {
    Path home = Files.createTempDirectory("log-search-test");
    SearchConfig config = nodeConfig(home, "log-search-test");
    try (ConfigurableNode node = config.elasticsearchConfigurableNode()) {
      Client client = node.client();
      client.admin().indices().prepareCreate("logs-1")
          .addMapping("event", new String(Files.readAllBytes(Path.of(getClass()
              .getResource("/ru/ralvotec/logging/elasticsearch/event-type.json").toURI())), "UTF-8"), XContentType.JSON)
          .addAlias(new Alias("search-logs"))
          .get();
      client.prepareIndex("logs-1", "event", "1")
          .setSource("{\"timestamp\":1700000000000,\"level\":20000,\"logger\":\"ru.ralvotec.Updater\","
              + "\"thread\":\"main\",\"message\":\"Нет папки /opt/abi/updates\"}", XContentType.JSON)
          .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
          .get();
      LogRestImpl rest = new LogRestImpl();
      ReflectionTestUtils.setField(rest, "client", client);
      LogRequest request = new LogRequest();
      request.setLimit(50);
      request.setSortInfoList(new ArrayList<>());
      request.setSearchQuery("/opt/abi/updates");

      LogResponse response = rest.getLog(request).get();

      assertEquals(1, response.getTotalLength());
      assertEquals("Нет папки /opt/abi/updates", response.getData().get(0).getMessage());
    } finally {
      FileSystemUtils.deleteRecursively(home);
    }
  }
}
