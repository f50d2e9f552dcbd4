package ru.ralvotec.abi.gateway.protocol.stiml.reader;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;

public class StimateBinaryResponseReader
{
  private final Node root;
    
  /**
   * Instances are created only through read().
   */
  private StimateBinaryResponseReader(Node node)
  {
    root = node;
  }
  
  public static StimateBinaryResponseReader read(Node node)
  {
    return new StimateBinaryResponseReader(node);
  }
  
  public StimateBinaryResponseObject result()
  {
    // Shortcut for the top-level node named "Result".
    return object("Result");
  }
  
  /**
   * Возвращает узел по его имени
   * @param name имя узла
   * @return
   */
  public StimateBinaryResponseObject object(String name)
  {
    // Every call creates a fresh context, so objects from different calls do not share a mapping
    // engine.
    return new StimateBinaryResponseObject(createContext(), null, name, null);
  }
  
  /**
   * Возвращает массив узлов по их имени
   * @param name имя узла
   * @return
   */
  public StimateBinaryResponseArray array(String name)
  {
    return new StimateBinaryResponseArray(createContext(), null, name, null);
  }
  
  private StimateBinaryResponseReadContext createContext()
  {
      return new StimateBinaryResponseReadContext(root);
  }

}
