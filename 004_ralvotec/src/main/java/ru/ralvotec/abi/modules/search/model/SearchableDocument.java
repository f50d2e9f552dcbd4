/*
 * Elasticsearch document for the shared search index. It holds a provider type, an external id,
 * analyzed title and content, an unsearchable data payload and a public-access flag. Documents are
 * created through the type-and-id constructor, which derives a type-prefixed id, and setters fill
 * in the rest.
 */
package ru.ralvotec.abi.modules.search.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.springframework.data.annotation.Id;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;
import org.springframework.data.elasticsearch.annotations.Setting;

/**
 * One shard, no replicas, and a refresh interval of -1, which disables periodic refresh, so new
 * documents become searchable only after an explicit refresh.
 */
@Document(indexName = "common", type = "common", shards = 1, replicas = 0, refreshInterval = "-1")
@Setting(settingPath = "/ru/ralvotec/abi/modules/search/model/Document-settings.json")
public class SearchableDocument {

    @Id
    private String id;

    /**
     * Keyword fields are matched as whole values and are not split into terms.
     */
    @Field(store = true, type = FieldType.Keyword)
    private String externalId;

    @Field(store = true, type = FieldType.Keyword)
    private String type;

    /**
     * Indexed with the html_russian analyzer but queried with the russian one.
     */
    @Field(store = true, type = FieldType.Text, analyzer = "html_russian",
                searchAnalyzer = "russian")
    private String title;

    @Field(store = true, type = FieldType.Text, analyzer = "html_russian",
                searchAnalyzer = "russian")
    private String content;

    /**
     * Stored and returned with hits, but not indexed, so it cannot be searched.
     */
    @Field(store = true, type = FieldType.Keyword, index = false)
    private String data;

    @Field(store = true, type = FieldType.Boolean)
    private boolean publicAccessible;

    /**
     * Leaves every field null or false.
     */
    private SearchableDocument() {

    }

    @JsonCreator
    public SearchableDocument(@JsonProperty("id") String id,
            @JsonProperty("type") String type) {
        // Null or empty arguments throw IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type));
        // The index id is prefixed with the type; for example, type "news" and id "42" give
        // "news.42", so equal ids from different providers do not collide. externalId is not set
        // here.
        this.id = type + "." + id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isPublicAccessible() {
        return publicAccessible;
    }

    public void setPublicAccessible(boolean publicAccessible) {
        this.publicAccessible = publicAccessible;
    }

    @Override
    public String toString() {
        return "SearchableDocument [id=" + id + ", externalId=" + externalId + ", type=" + type + ", title=" + title
                + ", publicAccessible=" + publicAccessible + "]";
    }

}
