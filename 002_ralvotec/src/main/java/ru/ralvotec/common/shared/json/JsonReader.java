package ru.ralvotec.common.shared.json;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

/**
 * Читатель JSON.
 */
public class JsonReader {

  /**
   * Внутренний объект для хранения состояния.
   */
  private JSONValue jsonObject;

  /**
   * Закрытый конструктор.
   *
   * @param jsonObject Внутренний объект
   */
  private JsonReader(JSONValue jsonObject) {
    this.jsonObject = jsonObject;
  }

  /**
   * Пытаеться распарсить JSON из стринга.
   *
   * @param json json строка
   *
   * @return json ридер
   */
  public static JsonReader read(String json) {
    // The top-level value must be a JSON object; an array or primitive fails the cast with
    // ClassCastException.
    JSONObject jsonObject = (JSONObject) JSONParser.parseStrict(json);
    return new JsonReader(jsonObject);
  }

  /**
   * Пытаеться распарсить JSON из уже готового JSON типа.
   *
   * @param jsonValue json объект
   *
   * @return json ридер
   */
  public static JsonReader read(JSONValue jsonValue) {
    return new JsonReader(jsonValue);
  }

  /**
   * Возвращает значение.
   *
   * @param name имя поля, которое нужно получить
   *
   * @return значение
   */
  public boolean bool(String name) {
    return bool(name, false);
  }

  /**
   * Возвращает значение.
   *
   * @param name         имя поля, которое нужно получить
   * @param defaultValue значение по умолчанию
   *
   * @return значение
   */
  public Boolean bool(String name, Boolean defaultValue) {
    // A reader over a missing object returns defaults instead of failing, so lookups can be
    // chained through absent fields.
    if (jsonObject == null) {
      return defaultValue;
    }

    // A field of another JSON type, including JSON null, fails the cast.
    JSONBoolean value = (JSONBoolean) val(name);
    return value != null ? value.booleanValue() : defaultValue;
  }

  /**
   * Возвращает значение.
   *
   * @param name имя поля, которое нужно получить
   *
   * @return значение
   */
  public double number(String name) {
    return number(name, 0d);
  }

  /**
   * Возвращает значение.
   *
   * @param name         имя поля, которое нужно получить
   * @param defaultValue значение по умолчанию
   *
   * @return значение
   */
  public Double number(String name, Double defaultValue) {
    if (jsonObject == null) {
      return defaultValue;
    }

    JSONNumber value = (JSONNumber) val(name);
    return value != null ? value.doubleValue() : defaultValue;
  }

  /**
   * Возвращает значение.
   *
   * @param name имя поля, которое нужно получить
   *
   * @return значение или null, если поле не найдено
   */
  public String string(String name) {
    if (jsonObject == null) {
      return null;
    }

    JSONString value = (JSONString) val(name);
    return value != null ? value.stringValue() : null;
  }

  /**
   * Возвращает значение поля.
   *
   * @param name имя поля, которое нужно получить
   *
   * @return значение или null, если внутренний объект не является JSON-объектом
   */
  public <T extends JSONValue> T val(String name) {
    // Readers wrapping an array or a primitive return null for every field.
    if (!(jsonObject instanceof JSONObject)) {
      return null;
    }

    // Unchecked cast: a wrong type only shows up where the caller assigns the result.
    return (T) ((JSONObject) jsonObject).get(name);
  }

  /**
   * Получить новый ридер для внутреннего объекта.
   *
   * @param name имя поля, которое нужно получить
   *
   * @return новый ридер
   */
  public JsonReader object(String name) {
    if (jsonObject == null) {
      // An empty reader is returned instead of null, so reader.object("a").string("b") gives null
      // when "a" is absent.
      return new JsonReader(null);
    }

    JSONObject value = (JSONObject) val(name);
    return value != null ? new JsonReader(value) : new JsonReader(null);

  }

  /**
   * Возвращает лист json объектов.
   *
   * @param name имя поля
   *
   * @return json массив
   */
  public JSONArray array(String name) {

    if (jsonObject == null) {
      return null;
    }

    return (JSONArray) val(name);
  }

  public boolean contains(String name) {
    // False for readers that do not wrap a JSON object.
    if (!(jsonObject instanceof JSONObject)) {
      return false;
    }

    return ((JSONObject) jsonObject).containsKey(name);
  }

  /**
   * Получить целочисленное значение.
   * @param name имя поля
   * @param defaultValue значение по умолчанию
   * @return целое значение.
   */
  public Integer integer(String name, Integer defaultValue) {
    if (jsonObject == null) {
      return defaultValue;
    }
    JSONNumber value = (JSONNumber) val(name);
    // The fraction is truncated toward zero: 2.9 gives 2, -2.9 gives -2.
    return (int) (value != null ? value.doubleValue() : defaultValue);
  }

  /**
   * Получить целочисленное значение.
   * @param name имя поля
   * @return целое значение.
   */
  public int integer(String name) {
    return integer(name, 0);
  }

}
