/*
 * Keeps the registered errors as one JSON array under a single browser local-storage key, accessed
 * through a single shared instance. Every read decodes the whole array and every write re-encodes
 * the whole list. Newest items sit at index 0, so trimming for the size cap or for a full quota
 * always removes from the end, where the oldest items are.
 */
package ru.ralvotec.abi.modules.error.gwt.client;

import com.google.common.base.Preconditions;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.json.client.JSONException;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.storage.client.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.fusesource.restygwt.client.AbstractJsonEncoderDecoder;
import org.fusesource.restygwt.client.JsonEncoderDecoder;

import ru.ralvotec.common.shared.util.Lists;

/**
 * Storage for information about registered exceptions.
 * <p>
 * Items are kept in the browser local storage, limited to 50 entries.
 * </p>
 */
class ErrorsStorage {

  /**
   * GWT.create turns this interface into the RestyGWT codec used for every encode and decode.
   */
  public static interface ErrorItemCodec extends JsonEncoderDecoder<ErrorItem> {
  }

  private static final AbstractJsonEncoderDecoder<ErrorItem> JsonCodec = GWT.create(ErrorItemCodec.class);

  private static final ErrorsStorage INSTANCE = new ErrorsStorage();
  private static final String KEY = "ssk.ws.errors";
  private static final int MAX_SIZE = 50;

  public static ErrorsStorage get() {
    return INSTANCE;
  }

  /**
   * For example, with 50 items stored the loop removes the last one, leaving 49, and the new item
   * at index 0 brings the count back to 50. The random ID is what update later uses to find the
   * item.
   */
  public void add(ErrorItem errorItem) {
    errorItem.setId(UUID.randomUUID().toString());

    // The list is copied because getItems may return an immutable empty list.
    List<ErrorItem> items = new ArrayList<>(getItems());
    // Try to reserve storage space, if items list is going to be filled-in
    while (items.size() >= MAX_SIZE)
      items.remove(items.size() - 1);

    items.add(0, errorItem);
    setItems(items);
  }

  /**
   * Items are matched by ID. If no stored item matches, for instance after clear, nothing is
   * written. A null ID fails the precondition with IllegalArgumentException.
   */
  public void update(ErrorItem errorItem) {
    Preconditions.checkArgument(errorItem.getId() != null, "ErrorItem ID cannot be null");

    List<ErrorItem> items = new ArrayList<ErrorItem>(getItems());
    ErrorItem found = Lists.findFirst(items, item -> item.getId().equals(errorItem.getId()));
    if (found != null) {
      items.set(items.indexOf(found), errorItem);
      setItems(items);
    }
  }

  /**
   * Each call decodes fresh objects, so changing a returned item has no effect until it is passed
   * to update.
   */
  public List<ErrorItem> getErrors() {
    return Collections.unmodifiableList(getItems());
  }

  public void clear() {
    Storage.getLocalStorageIfSupported().removeItem(KEY);
  }

  /**
   * When the browser reports a full quota, the last (oldest) item is removed from the passed list
   * and the write is retried. Any other JavaScript error is rethrown. An empty list never enters
   * the loop, so nothing is written.
   */
  public void setItems(List<ErrorItem> items) {
    Storage storage = Storage.getLocalStorageIfSupported();
    while (!items.isEmpty()) {
      try {
        storage.setItem(KEY, AbstractJsonEncoderDecoder.toJSON(items, JsonCodec).toString());
        break;
      } catch (JavaScriptException e) {
        if ("NS_ERROR_DOM_QUOTA_REACHED".equalsIgnoreCase(e.getName())
            || "QuotaExceededError".equals(e.getName()))
          items.remove(items.size() - 1);
        else
          throw e;
      }
    }
  }

  public boolean hasUnreadedErrors() {
    return Lists.contains(getErrors(), item -> !item.isReaded());
  }

  /**
   * A missing, blank or unparsable value yields an empty list. Parse failures are only logged, and
   * the stored text is replaced on the next write.
   */
  private List<ErrorItem> getItems() {
    Storage storage = Storage.getLocalStorageIfSupported();
    String item = storage.getItem(KEY);
    if (item == null)
      return Collections.emptyList();
    item = item.trim();
    if (item.isEmpty())
      return Collections.emptyList();
    try {
      return AbstractJsonEncoderDecoder.toList(JSONParser.parseStrict(item.trim()), JsonCodec);
    } catch (JSONException | JsonEncoderDecoder.DecodingException e) {
      GWT.log("Error occured while parsing persisted errors list", e);
    } catch (AssertionError e) {
      GWT.log("Error occured while parsing persisted errors list", e);
    }
    return Collections.emptyList();
  }
}
