package ru.ralvotec.abi.gateway.protocol.stiml.reader;

import com.google.common.base.Strings;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingConfig;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.StimlMapperException;
import ru.ralvotec.abi.gateway.shared.InvalidStimateResponseException;

/**
 * Узел, полученный в ответе от сервера Стимат
 */
public class StimateBinaryResponseObject 
{
  // контекст чтения
  private final StimateBinaryResponseReadContext ctx;
  // родительский узел
  private final StimateBinaryResponseObject parent;
  // наименование узла
  private final String name;
  // внутрнее представление узла
  protected Node node;
  // признак вычисления узла
  private boolean evaluated;
  
  /**
   * Конструктор
   * @param ctx контекст чтения
   * @param parent родитель узла
   * @param name имя узла
   * @param node внутреннее представление узла
   */
  StimateBinaryResponseObject(StimateBinaryResponseReadContext ctx, StimateBinaryResponseObject parent, String name, Node node)
  {
    super();
    this.ctx = ctx;
    this.parent = parent;
    this.name = name;
    this.node = node;
  }

  /**
   * Возвращает узел-объект из ответа
   * @param path путь к узлу
   * @return
   */
  public StimateBinaryResponseObject object(String path)
  {
    // The path must not be null or empty. For "a/b/c", unresolved wrappers "a" and "b" are
    // chained, and "c" is returned. Nothing is looked up until eval() runs.
    String[] parts = splitPath(path);
    StimateBinaryResponseObject parent = this; 
    for(int i=0; i < parts.length - 1; i++)
      parent = new StimateBinaryResponseObject(getContext(), parent, parts[i], null);
    // splitPath always returns at least one part for a non-empty path made of more than slashes,
    // so the last index is valid.
    return new StimateBinaryResponseObject(getContext(), parent, parts[parts.length - 1], null);
  }
  
  /**
   * Возвращает узел-массив из ответа
   * @param path путь к узлу
   * @return
   */
  public StimateBinaryResponseArray array(String path)
  {
    String[] parts = splitPath(path);
    StimateBinaryResponseObject parent = this; 
    for(int i=0; i < parts.length - 1; i++)
      parent = new StimateBinaryResponseObject(getContext(), parent, parts[i], null);
    // Same chaining as object(), but the last part is wrapped as an array node.
    return new StimateBinaryResponseArray(getContext(), parent, parts[parts.length - 1], null);
  }  
  
  /**
   * Возвращает узел-атрибут
   * @param name наименование
   * @return
   */
  public StimateResponseAttribute attr(String name)
  {
    return new StimateResponseAttribute(this, name);
  }
  
  /**
   * Возвращает признак наличия атрибута
   * @param name наименование
   * @return
   */
  public boolean hasAttr(String name)
  {
    // Resolves the node; a missing node means the attribute is absent.
    return new StimateResponseAttribute(this, name).exists();
  }
  
  /**
   * Возвращает наименование узла
   * @return
   */
  public String name()
  {
    eval();
    return node != null ? node.getName() : null;
  }
  
  /**
   * Возвращает значение флагов узла
   * @return
   */
  public int flags()
  {
    eval();
    return node != null ? node.getFlags() : 0;
  }
  
  /**
   * Возвращает тэг узла
   * @return
   */
  public int tag()
  {
    eval();
    return node != null ? node.getTag() : 0;
  }

  /**
   * Возвращает контент узла в виде строки
   * @return
   */
  public String content()
  {
    eval();
    return node != null ? node.getContent() : null;
  }
  
  /**
   * Возвращает бинарные данные узла
   * @return
   */
  public byte[] data()
  {
    eval();
    return node != null ? node.getData() : null;
  }
  
  /**
   * Возвращает признак наличия узлов-потомков для узла
   * @return
   */
  public boolean hasNodes()
  {
    eval();
    return node != null ? !node.getNodes().isEmpty() : false;
  }

  /**
   * Возвращает узел полученный после десериализации ответа
   * @return
   */
  public Node getNode()
  {
    // Lookup only happens while the node is unresolved; after that, the cached node is returned.
    if(node == null)
      eval();
    return node;
  }
  
  /**
   * Возвращает родительский узел в виде StimateBinaryResponseObject<br/>
   * Если родитель не указан, вернется null
   * @return
   */
  public StimateBinaryResponseObject parent()
  {
    return this.parent;
  }
  
  /**
   * Приводит узел-объект или узел-массив из ответа к типу cls
   * @param <T>
   * @param cls
   * @return
   */
  public <T> T to(Class<? extends T> cls)
  {
      return to(cls, null);
  }
  
  public <T> T to(Class<? extends T> cls, MappingConfig mapperConfig)
  {
      eval();
      // A missing node maps to null, not to an empty array or a default object.
      if(!exists())
          return null;
      if(cls.isArray())
      {
          // For an array class, each child is mapped to the component type; for example, three
          // children give a length-3 array.
          List<Node> nodes = node.getNodes();
          @SuppressWarnings("unchecked")
          T arr = (T)Array.newInstance(cls.getComponentType(), nodes.size());
          for(int i=0; i < nodes.size(); i++)
            Array.set(arr, i, mapNode(cls.getComponentType(), nodes.get(i), mapperConfig));
          return arr;
      }
      else
      {
          return mapNode(cls, this.node, mapperConfig);
      }
  }
  
  /**
   * Возвращает признак наличия узла в ответе
   * @return
   */
  public boolean exists()
  {
    return getNode() != null;
  }

  /**
   * Возвращает признак наличия у узла тэга массива
   * @return
   */
  public boolean isArray()
  {
    // флаг массива
    return (flags() & Node.FLAG_ARRAY) != 0;
  }

  /**
   * Возвращает признак наличия у узла данных в сыром виде
   * @return
   */
  public boolean hasRawXml()
  {
    // флаг данных в виде сырого XML
    return (flags() & Node.FLAG_RAW_XML) != 0;
  }

  /**
   * Возвращает текстовое представление узла для вывода
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // Prints only the fields, without calling eval(), so it does not trigger a lookup.
    return "Node [name=" + name + ", node=" + node + "]";
  }
  
  /**
   * Разбивает строку по разделителю '/'
   * @param path
   * @return
   */
  protected String[] splitPath(String path)
  {
    if(Strings.isNullOrEmpty(path))
      throw new IllegalArgumentException("Путь до узла не может быть пустой строкой или null");
    List<String> result = new ArrayList<>();
    StringBuilder buf = new StringBuilder();
    // '/' separates parts, and "//" is an escaped literal slash. For "a/b//c", the result is ["a",
    // "b/c"]. A trailing single slash is dropped, and a leading one adds no empty part.
    char[] chs = path.toCharArray();
    char ch = 0;
    boolean slash = false;
    for(int i=0; i < chs.length; i++)
    {
      ch = chs[i];
      switch(ch)
      {
        case '/':
          if(slash)
          {
            buf.append(ch);
            slash = false;
          }
          else
            slash = true;
            
          break;
        default:
            if(slash && buf.length() > 0)
            {
              // A single slash followed by a normal character closes the current part.
              result.add(buf.toString());
              buf.setLength(0);
            }
            slash = false;
            buf.append(ch);
            break;
      }
    }
    // Only a non-empty final buffer is kept, so "a/" yields just ["a"].
    if(buf.length() > 0)
      result.add(buf.toString());
    return result.toArray(new String[0]);
  }
  
  /**
   * Вычисляет узел по пути
   */
  protected void eval()
  {
    // Runs at most once after a successful lookup. If the parent node is not found, evaluated
    // stays false so a later call can retry.
    if(node == null && !evaluated)
    {
      Node parentNode = parent != null ? parent.getNode() : ctx.getRoot();          
      if(parentNode == null) 
        return;
      // A name equal to the parent's own name (case-insensitive) binds to the parent itself; this
      // lets the root wrapper, for example "Result", match the root node.
      if(parentNode.getName().equalsIgnoreCase(name))
        node = parentNode;
      else
        if(isArrayItem())
            node = parentNode.getNodes().get(getIndexInArray());
        else
            node = parentNode.getFirstNode(name);
      // Marks the lookup done even when getFirstNode found nothing, so a missing child is not
      // searched again.
      evaluated = true;
    }
  }
  
  /**
   * Возвращает путь к узлу в ответе сервера
   * @return
   */
  protected String getElementPath()
  {
    if(parent == null)
        return name;
    String parentPath = parent.getElementPath();
    // Array items append "[i]" directly, and other nodes use a dot, for example
    // "Result.Items[0].Name".
    return isArrayItem() ? parentPath + name : parentPath + "." + name; 
  }
  protected StimateBinaryResponseReadContext getContext()
  {
      return ctx;
  }
  
  private boolean isArrayItem()
  {
      // The name must have at least one character between the brackets, so "[]" is not an array
      // item.
      return name.length() > 2 && name.startsWith("[") && name.endsWith("]");
  }
  
  private int getIndexInArray()
  {
      if(!isArrayItem())
          throw new IllegalStateException("Попытка получить индекс массиве для элемента [" + getElementPath() + "] не являющегося частью массива");
      // The text between the brackets must parse as an int, otherwise NumberFormatException is
      // thrown.
      return Integer.parseInt(name.substring(1, name.length() -1));
  }
  
  private <T> T mapNode(Class<? extends T> cls, Node node, MappingConfig mapperConfig)
  {
      try 
      {
          return getContext().getStimlMapper(mapperConfig).map(node, cls);
      } 
      catch (StimlMapperException e) 
      {
          // Mapper errors are rethrown with the element path and the target type for diagnosis.
          throw new InvalidStimateResponseException("Ошибка при преобразовании элемента [" + getElementPath() + "] к типу [" + cls.getName() + "]. Технические подробности: " + e.getMessage(), e);
      }
  }
  
  public Stream<StimateBinaryResponseObject> stream(String path)
  {
      return array(path).stream();
  }
}
