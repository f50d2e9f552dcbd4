/*
 * Keeps up to twenty notifications, newest first, as one JSON array in the browser's local storage
 * under a fixed key. An in-memory list caches that array and is loaded on the first read. Mutating
 * methods change a copy of the cached list and write it through persistItems, which also makes the
 * copy the new cache. They then fire a ValueChangeEvent carrying the current list to handlers held
 * by a HandlerManager that is created on first use. Removal also fires an AfterDeleteEvent for the
 * removed notification.
 */
package ru.ralvotec.workspace.notifications.client;

import com.google.common.base.Preconditions;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONException;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.storage.client.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.fusesource.restygwt.client.AbstractJsonEncoderDecoder;
import org.fusesource.restygwt.client.JsonEncoderDecoder;

import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;
import ru.ralvotec.common.gwt.client.events.AfterDeleteEvent;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.workspace.notifications.model.Notification;
import ru.ralvotec.workspace.notifications.model.NotificationStatus;

@Service
public class NotificationsClientStorage implements NotificationsClientService, AfterDeleteEvent.HasAfterDeleteHandlers<Notification>, HasValueChangeHandlers<List<Notification>> {
  /**
   * RestyGWT codec generated from NotificationCodec; it both decodes the stored array in
   * getPersistedItems and encodes it in persistItems.
   */
  private static final AbstractJsonEncoderDecoder<Notification> JsonCodec = GWT.create(NotificationCodec.class);

  interface NotificationCodec extends JsonEncoderDecoder<Notification> {}

  private static final int MAX_SIZE = 20;
  private static final String KEY = "ssk.ws.notifications";

  private HandlerManager handlerManager;
  /**
   * Null until the first getItems call. getItems hands out this list itself, not a copy, so
   * callers see later in-place changes such as clear().
   */
  private List<Notification> cache;

  public List<Notification> getItems() {
    if (cache == null) {
      // The copy makes the cache mutable, because getPersistedItems can return an immutable empty
      // list.
      cache = new ArrayList<>(getPersistedItems());
    }
    return cache;
  }

  public void add(Notification notification) {
    List<Notification> items = new ArrayList<>(getItems());
    // With 20 items stored, this drops the last (oldest) one, leaving 19, so the new entry at
    // index 0 brings the count back to 20.
    while (items.size() >= MAX_SIZE) {
      items.remove(items.size() - 1);
    }
    items.add(0, notification);
    persistItems(items);
    fireValueChangeEvent();
  }

  public void remove(Notification notification) {
    Preconditions.checkArgument(notification.getId() != null, "Notificatio ID cannot be null");
    List<Notification> items = new ArrayList<>(getItems());
    Notification found = Lists.findFirst(items, e -> e.getId().equals(notification.getId()));
    if (found != null) {
      items.remove(found);
      persistItems(items);
    }
    // Both events fire even when no stored notification had this id.
    AfterDeleteEvent.fire(this, notification);
    fireValueChangeEvent();
  }

  public void clear() {
    Storage.getLocalStorageIfSupported().removeItem(KEY);
    if (cache != null) {
      // Cleared in place, so lists already returned by getItems become empty too.
      cache.clear();
    }
    fireValueChangeEvent();
  }

  public void update(Notification notification) {
    Preconditions.checkArgument(notification.getId() != null, "Notificatio ID cannot be null");
    List<Notification> items = new ArrayList<>(getItems());
    // Matching is by id equality, not object identity; the replacement keeps the old entry's
    // position. When no entry matches, nothing is written and no event fires.
    Notification found = Lists.findFirst(items, e -> e.getId().equals(notification.getId()));
    if (found != null) {
      items.set(items.indexOf(found), notification);
      persistItems(items);
      fireValueChangeEvent();
    }
  }

  public void update(List<Notification> toUpdate) {
    // Ids not found are skipped. The list is written and one event fires even if nothing matched.
    // A null id throws before anything is written, because only the discarded copy was changed.
    List<Notification> items = new ArrayList<>(getItems());
    for (Notification notification : toUpdate) {
      Preconditions.checkArgument(notification.getId() != null, "Notificatio ID cannot be null");
      Notification found = Lists.findFirst(items, e -> e.getId().equals(notification.getId()));
      if (found != null) {
        items.set(items.indexOf(found), notification);
      }
    }
    persistItems(items);
    fireValueChangeEvent();
  }

  @Override
  public void fireEvent(GwtEvent<?> event) {
    ensureHandlers().fireEvent(event);
  }

  @Override
  public HandlerRegistration addAfterDeleteHandler(AfterDeleteEvent.AfterDeleteHandler<Notification> handler) {
    return ensureHandlers().addHandler(AfterDeleteEvent.TYPE, handler);
  }

  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<List<Notification>> handler) {
    return ensureHandlers().addHandler(ValueChangeEvent.getType(), handler);
  }

  @Override
  public Optional<Notification> findByPredicate(Predicate<Notification> predicate) {
    return getItems().stream().filter(predicate).findFirst();
  }

  public List<Notification> getUnread() {
    return getItems().stream().filter(e -> e.getStatus() == NotificationStatus.New).collect(Collectors.toList());
  }

  private HandlerManager ensureHandlers() {
    return handlerManager == null ? handlerManager = new HandlerManager(this) : handlerManager;
  }

  private void fireValueChangeEvent() {
    // Sends the cache, which persistItems has just replaced with the written list.
    ValueChangeEvent.fire(this, getItems());
  }

  private List<Notification> getPersistedItems() {
    Storage storage = Storage.getLocalStorageIfSupported();
    String item = storage.getItem(KEY);
    if (item == null) {
      return Collections.emptyList();
    }
    item = item.trim();
    if (item.isEmpty()) {
      return Collections.emptyList();
    }
    try {
      // A stored value that is not strict JSON is logged and treated as empty; the next write
      // overwrites it.
      return AbstractJsonEncoderDecoder.toList(JSONParser.parseStrict(item.trim()), JsonCodec);
    }
    catch (JSONException e) {
      GWT.log("Error occured while parsing persisted notifications list", e);
      return Collections.emptyList();
    }
  }

  private void persistItems(List<Notification> items) {
    // The cache and items are the same list, so quota trimming below also shrinks the in-memory
    // cache.
    cache = items;

    Storage storage = Storage.getLocalStorageIfSupported();
    // On quota overflow the oldest notifications are dropped until the list fits
    while (!items.isEmpty()) {
      try {
        JSONValue json = AbstractJsonEncoderDecoder.toJSON(items, JsonCodec);
        storage.setItem(KEY, json.toString());
        break;
      }
      catch (JavaScriptException e) {
        if ("NS_ERROR_DOM_QUOTA_REACHED".equalsIgnoreCase(e.getName())
            || "QuotaExceededError".equalsIgnoreCase(e.getName())) {
          // The last element is the oldest because add inserts at index 0.
          items.remove(items.size() - 1);
        }
        else {
          // Other browser errors propagate after the cache has already been replaced.
          throw e;
        }
      }
    }
    // Nothing left to keep: drop the stale stored list
    if (items.isEmpty() && storage != null) {
      storage.removeItem(KEY);
    }
  }
}
