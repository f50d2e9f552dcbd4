/*
 * Converts stiml Node trees to and from other forms: lenient JSON text into a tree, and binary
 * stiml bytes or streams through StimlParser and StimlWriter. In JSON, primitive object members
 * become attributes, arrays become child nodes carrying FLAG_ARRAY, and other objects become named
 * child nodes. Objects holding only text, or text and id, collapse into raw attributes instead. A
 * primitive named RCDATA, in any case, is Base64-decoded into the node's data.
 */
package ru.ralvotec.abi.gateway.protocol.stiml;

import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nonnull;

import ru.ralvotec.common.util.Base64;

public final class NodeConverters {
  private static final JsonParser jsonParser = new JsonParser();

  private NodeConverters() {

  }

  /**
   * Разбирает JSON-строку в дерево узлов.
   *
   * @param jsonString
   *          - json-строка запроса
   * @return объект Node верхнего уровня, разобранный из json-строки
   */
  @Nonnull
  public static Node fromJson(@Nonnull String jsonString) {
    Preconditions.checkNotNull(jsonString);
    JsonReader reader = new JsonReader(new StringReader(jsonString));
    // Lenient mode lets Gson accept relaxed JSON, such as unquoted names or single-quoted strings.
    reader.setLenient(true);
    JsonElement jsonElement = jsonParser.parse(reader);

    if (jsonElement.isJsonObject())
      return createObjectNode(null, jsonElement.getAsJsonObject());

    // A top-level array is wrapped in an unnamed root with one array child named items. For
    // example, [1,2] gives items with attributes 1 and 2, each without a value.
    if (jsonElement.isJsonArray()) {
      final Node node = new Node();
      handleProperty(node, "items", jsonElement);
      return node;
    }

    // Top-level primitives and JSON null end here.
    throw new IllegalArgumentException("Только объект или массив могут являться элементами верхнего уровня в JSON");
  }

  public static byte[] toBytes(Node contentNode) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    StimlWriter stimlWriter = new StimlWriter(out);
    try {
      // An IOException is rethrown unchecked, so callers need no throws clause.
      stimlWriter.write(contentNode);
    } catch (IOException e) {
      throw new RuntimeException("Error while writing node to bytes array", e);
    }
    return out.toByteArray();
  }

  public static Node fromBytes(byte[] bytes) {

    try {
      return fromInputStream(new ByteArrayInputStream(bytes));
    } catch (IOException e) {
      throw new RuntimeException("Error while reading node from bytes array", e);
    }
  }

  public static Node fromInputStream(InputStream in) throws IOException {
    return new StimlParser().parse(in);
  }

  /**
   * Members go through handleProperty in the object's entry order, and the top-level node has a
   * null name.
   */
  private static Node createObjectNode(String name, JsonObject jsonObject) {
    Node node = new Node(name);
    for (Entry<String, JsonElement> entry : jsonObject.entrySet()) {
      String key = entry.getKey();
      JsonElement value = entry.getValue();
      handleProperty(node, key, value);
    }
    return node;
  }

  /**
   * A JSON null member matches no branch and is dropped.
   */
  private static void handleProperty(Node node, String propertyName, JsonElement propertyValue) {
    if (propertyValue.isJsonObject())
      handleObjectProperty(node, propertyName, propertyValue.getAsJsonObject());
    else if (propertyValue.isJsonArray())
      handleArrayProperty(node, propertyName, propertyValue.getAsJsonArray());
    else if (propertyValue.isJsonPrimitive())
      handlePrimitiveProperty(node, propertyName, propertyValue.getAsJsonPrimitive());
  }

  private static void handlePrimitiveProperty(Node node, String propertyName, JsonPrimitive propertyValue) {
    // Numbers and booleans become attributes holding their string form. For example, {"n":5} gives
    // attribute n=5.
    if ("RCDATA".equalsIgnoreCase(propertyName))
      node.setData(Base64.decode(propertyValue.getAsString()));
    else
      node.addAttribute(propertyName, propertyValue.getAsString());
  }

  private static void handleArrayProperty(Node node, String propertyName, JsonArray jsonArray) {
    Node arrayNode = new Node(propertyName);
    node.addNode(arrayNode);
    // The node is attached before it is filled, and FLAG_ARRAY is ORed in so any other bits stay.
    arrayNode.setFlags(arrayNode.getFlags() | Node.FLAG_ARRAY);
    for (JsonElement jsonElement : jsonArray) {
      if (jsonElement.isJsonObject()) {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        Set<Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
        // An object holding only a primitive "text", or exactly that and "id", shrinks to a raw attribute
        // named by the text with the id as its value (0 if missing). For example
        // {"text":"A","id":5} gives raw attribute "A" with value 5.
        if (((entrySet.size() == 1 && jsonObject.has("text"))
            || (entrySet.size() == 2 && jsonObject.has("text") && jsonObject.has("id")))
            && jsonObject.get("text").isJsonPrimitive()) {
          String attributeName = jsonObject.get("text").getAsString();
          long attributeValue = 0;
          if (entrySet.size() == 2 && jsonObject.has("id"))
            attributeValue = jsonObject.get("id").getAsLong();
          arrayNode.addRawAttribute(attributeName, attributeValue);
        } else {
          // Other objects go through handleObjectProperty, which makes them child nodes named
          // item.
          handleProperty(arrayNode, "item", jsonElement);
        }
      } else if (jsonElement.isJsonArray()) {
        // A nested array becomes a child array node named items, under the same rules.
        handleProperty(arrayNode, "items", jsonElement);
      } else if (jsonElement.isJsonPrimitive()) {
        // A primitive element becomes a valueless attribute named by its string.
        arrayNode.addAttribute(jsonElement.getAsString(), null);
      } else {
        // JSON null adds an empty-named entry that addRawAttribute keeps only as a raw attribute,
        // since empty strings are not split into name and value.
        arrayNode.addAttribute("", null);
      }
    }
  }

  private static void handleObjectProperty(Node node, String propertyName, JsonObject jsonObject) {
    Set<Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
    // As in arrays, only a primitive "text" alone or with "id" shrinks to a raw attribute named by
    // the text (the property name is not kept); any other object becomes a child node.
    if (jsonObject.has("text") && jsonObject.get("text").isJsonPrimitive()
        && (entrySet.size() == 1 || (entrySet.size() == 2 && jsonObject.has("id")))) {
      String attributeName = jsonObject.get("text").getAsString();
      long attributeValue = 0;
      if (entrySet.size() == 2 && jsonObject.has("id"))
        attributeValue = jsonObject.get("id").getAsLong();
      node.addRawAttribute(attributeName, attributeValue);
    } else {
      // The child takes the property name. For example, {"a":{"x":1}} gives child a with attribute
      // x=1.
      node.addNode(createObjectNode(propertyName, jsonObject));
    }
  }

}
