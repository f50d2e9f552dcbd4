/*
 * Per-run state passed to every DocumentsProvider hook: the run's start time, the saved provider
 * states keyed by type, and a shared key/value map that providers can use between hooks within one
 * run.
 */
package ru.ralvotec.abi.modules.search.services;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.ralvotec.abi.modules.search.model.DocumentsProviderStateEntity;

public class SearchIndexerContext {

  private final Map<String, DocumentsProviderStateEntity> states;

  private final Map<String, Object> data = new HashMap<>();

  private Date started;

  SearchIndexerContext(List<DocumentsProviderStateEntity> providersStates) {
    // Collectors.toMap throws IllegalStateException if two saved states share a type.
    states = providersStates.stream().collect(Collectors.toMap(s -> s.getType(), Function.identity()));
  }

  public Date getStarted() {
    return started;
  }

  public DocumentsProviderStateEntity getState(String providerType) {
    return states.get(providerType);
  }

  /**
   * The cast is unchecked: a wrong T fails with ClassCastException where the caller assigns the
   * result, not here.
   */
  public <T> T getData(String key) {
    return (T) data.get(key);
  }

  public <T> T setData(String key, T value) {
    return (T) data.put(key, value);
  }

  public <T> T removeData(String key) {
    return (T) data.remove(key);
  }

  void setStarted(Date started) {
    this.started = started;
  }

  void addState(DocumentsProviderStateEntity state) {
    states.put(state.getType(), state);
  }
}
