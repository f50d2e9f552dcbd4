/*
 * Wraps one configured Gson instance and passes each serialization, parsing and adapter lookup to
 * it unchanged, so callers depend on this class rather than on Gson directly. The one added
 * operation is read, which checks that a com-server response is JSON and turns it into a
 * StimateJsonResponseReader bound to this same wrapper. That reader then parses with the same
 * registered adapters. The delegate is fixed at construction and is never replaced, so every
 * method sees one configuration.
 */
package ru.ralvotec.abi.gateway.impl.com.refbook.gson;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.Reader;
import java.lang.reflect.Type;

import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.json.StimateJsonResponseReader;

public class GsonBean {
    /**
     * Final and checked for null in the constructor, so no forwarding method needs its own null
     * guard.
     */
    private final Gson delegate;

    public GsonBean(Gson delegate) {
        super();
        // Guava's checkNotNull throws NullPointerException here on a null delegate, so a bad
        // wrapper fails at construction rather than on first use.
        Preconditions.checkNotNull(delegate);
        this.delegate = delegate;
    }

    /**
     * @see Gson#getAdapter(TypeToken)
     */
    public <T> TypeAdapter<T> getAdapter(TypeToken<T> type) {
        return delegate.getAdapter(type);
    }

    /**
     * @see Gson#getDelegateAdapter(TypeAdapterFactory, TypeToken)
     */
    public <T> TypeAdapter<T> getDelegateAdapter(TypeAdapterFactory skipPast, TypeToken<T> type) {
        // Gson returns the adapter it would pick if skipPast were not registered; a factory passes
        // itself here to wrap the default adapter without recursing into its own.
        return delegate.getDelegateAdapter(skipPast, type);
    }

    /**
     * @see Gson#getAdapter(Class)
     */
    public <T> TypeAdapter<T> getAdapter(Class<T> type) {
        return delegate.getAdapter(type);
    }

    /**
     * @see Gson#toJsonTree(Object)
     */
    public JsonElement toJsonTree(Object src) {
        return delegate.toJsonTree(src);
    }

    /**
     * @see Gson#toJsonTree(Object, Type)
     */
    public JsonElement toJsonTree(Object src, Type typeOfSrc) {
        return delegate.toJsonTree(src, typeOfSrc);
    }

    /**
     * @see Gson#toJson(Object)
     */
    public String toJson(Object src) {
        return delegate.toJson(src);
    }

    /**
     * @see Gson#toJson(Object, Type)
     */
    public String toJson(Object src, Type typeOfSrc) {
        return delegate.toJson(src, typeOfSrc);
    }

    /**
     * @see Gson#toJson(Object, Appendable)
     */
    public void toJson(Object src, Appendable writer) throws JsonIOException {
        // Gson wraps any IOException thrown by the caller's Appendable in JsonIOException.
        delegate.toJson(src, writer);
    }

    /**
     * @see Gson#toJson(Object, Type, Appendable)
     */
    public void toJson(Object src, Type typeOfSrc, Appendable writer) throws JsonIOException {
        delegate.toJson(src, typeOfSrc, writer);
    }

    /**
     * @see Gson#toJson(Object, Type, JsonWriter)
     */
    public void toJson(Object src, Type typeOfSrc, JsonWriter writer) throws JsonIOException {
        delegate.toJson(src, typeOfSrc, writer);
    }

    /**
     * @see Gson#toJson(JsonElement)
     */
    public String toJson(JsonElement jsonElement) {
        return delegate.toJson(jsonElement);
    }

    /**
     * @see Gson#toJson(JsonElement, Appendable)
     */
    public void toJson(JsonElement jsonElement, Appendable writer) throws JsonIOException {
        delegate.toJson(jsonElement, writer);
    }

    /**
     * @see Gson#toJson(JsonElement, JsonWriter)
     */
    public void toJson(JsonElement jsonElement, JsonWriter writer) throws JsonIOException {
        delegate.toJson(jsonElement, writer);
    }

    /**
     * @see Gson#fromJson(String, Class)
     */
    @SuppressWarnings("unchecked")
    public <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        return (T) delegate.fromJson(json, classOfT);
    }

    /**
     * @see Gson#fromJson(String, Type)
     */
    @SuppressWarnings("unchecked")
    public <T> T fromJson(String json, Type typeOfT) throws JsonSyntaxException {
        // With a Type, T is only inferred from the call site, so if typeOfT does not match T the
        // unchecked cast lets a ClassCastException surface where the caller uses the result.
        return (T) delegate.fromJson(json, typeOfT);
    }

    /**
     * @see Gson#fromJson(Reader, Class)
     */
    @SuppressWarnings("unchecked")
    public <T> T fromJson(Reader json, Class<T> classOfT) throws JsonSyntaxException, JsonIOException {
        return (T) delegate.fromJson(json, classOfT);
    }

    /**
     * @see Gson#fromJson(Reader, Type)
     */
    @SuppressWarnings("unchecked")
    public <T> T fromJson(Reader json, Type typeOfT) throws JsonIOException, JsonSyntaxException {
        return (T) delegate.fromJson(json, typeOfT);
    }

    /**
     * @see Gson#fromJson(JsonReader, Type)
     */
    @SuppressWarnings("unchecked")
    public <T> T fromJson(JsonReader reader, Type typeOfT) throws JsonIOException, JsonSyntaxException {
        // Reads one value from the reader's current position and leaves the reader open after it,
        // so the caller can keep reading the same stream.
        return (T) delegate.fromJson(reader, typeOfT);
    }

    /**
     * @see Gson#fromJson(JsonElement, Class)
     */
    @SuppressWarnings("unchecked")
    public <T> T fromJson(JsonElement json, Class<T> classOfT) throws JsonSyntaxException {
        return (T) delegate.fromJson(json, classOfT);
    }

    /**
     * @see Gson#fromJson(JsonElement, Type)
     */
    @SuppressWarnings("unchecked")
    public <T> T fromJson(JsonElement json, Type typeOfT) throws JsonSyntaxException {
        return (T) delegate.fromJson(json, typeOfT);
    }


    public StimateJsonResponseReader read(StimateResponse response) {
        // Only JSON responses can be parsed; any other format is rejected with
        // IllegalArgumentException before getJson is called.
        if (!response.isJson())
            throw new IllegalArgumentException("Попытка распарсить JSON для ответа com-сервера не в JSON-формате");
        // Passing this gives the reader the same adapters and settings for any nested values it
        // parses later.
        return new StimateJsonResponseReader(this, response.getJson());
    }

    /**
     * @see Gson#toString()
     */
    @Override
    public String toString() {
        // Gson's own description lists its settings and factories, so log output shows which
        // configuration is wrapped.
        return delegate.toString();
    }

}
