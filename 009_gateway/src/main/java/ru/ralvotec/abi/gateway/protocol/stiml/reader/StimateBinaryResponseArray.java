package ru.ralvotec.abi.gateway.protocol.stiml.reader;

import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;

/**
 * Узел-массив, полученный в ответе от сервера Стимат.
 * В отличии от StimateBinaryResponseObject, выполняет лениво итерирование по своим элементам
 */
public class StimateBinaryResponseArray extends StimateBinaryResponseObject implements Iterable<StimateBinaryResponseObject>
{
  /**
   * Итератор, возвращающий дочерние узлы обернутые в StimateBinaryResponseObject
   */
  private final class StimateBinaryResponseObjectsIterator implements Iterator<StimateBinaryResponseObject>
  {
    private int idx = 0;
    private Iterator<Node> nodesIt;
    
    /**
     * Конструктор
     */
    private StimateBinaryResponseObjectsIterator() 
    {
      super();
      // The children list is taken once, at construction, from the node that eval() in iterator()
      // has already resolved; a null node yields an empty iteration.
      nodesIt = node != null ? node.getNodes().iterator() : Collections.emptyIterator(); 
    }
    
    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove()
    {
      // не имеет смысла и не реализовано
      throw new UnsupportedOperationException(); 
    }
    
    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public StimateBinaryResponseObject next()
    {
      Node current = nodesIt.next();
      // Each element is named "[0]", "[1]", … in iteration order, so getElementPath() prints paths
      // like "Items[2]" and the element resolves by position in eval().
      return current != null ? new StimateBinaryResponseObject(getContext(), StimateBinaryResponseArray.this, "[" + (idx++) + "]", current) : null;
    }
    
    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext()
    {
      // The index counter is not consulted here; only the underlying children iterator decides.
      return nodesIt.hasNext();
    }
  }

  /**
   * Конструктор
   * @param ctx контекст чтения
   * @param parent родитель узла
   * @param name имя узла
   * @param node внутреннее представление узла
   */
  StimateBinaryResponseArray(StimateBinaryResponseReadContext ctx, StimateBinaryResponseObject parent, String name, Node node)
  {
    super(ctx, parent, name, node);
  }

  /**
   * Возвращает количество элементов в массиве
   * @return
   */
  public int size()
  {
    eval();
    // An absent array node counts as zero elements, not as an error.
    return node != null ? node.getNodes().size() : 0;
  }
  
  /**
   * Возвращает признак отсутствия элементов в масиве
   * @return
   */
  public boolean isEmpty()
  {
    eval();
    return node != null ? node.getNodes().isEmpty() : true;
  }
  
  /**
   * Возвращает итератор для массива
   * (non-Javadoc)
   * @see java.lang.Iterable#iterator()
   */
  @Override
  public Iterator<StimateBinaryResponseObject> iterator()
  {
    eval();
    return new StimateBinaryResponseObjectsIterator();
  }

  /**
   * Возвращает элемент массива по индексу
   * @param index
   * @return
   */
  public StimateBinaryResponseObject get(int index)
  {
    eval();
    // Any index is accepted here; for a resolved node, an out-of-range index fails in the children
    // list, while an absent node yields an element that does not exist.
    return new StimateBinaryResponseObject(getContext(), this, "[" + index + "]", node != null ? node.getNodes().get(index) : null);
  }
  
  public Stream<StimateBinaryResponseObject> stream()
  {
      // Sequential stream over the lazy iterator; spliterator() comes from Iterable and calls
      // iterator(), which resolves the node first.
      return StreamSupport.stream(spliterator(), false);
  }
}
