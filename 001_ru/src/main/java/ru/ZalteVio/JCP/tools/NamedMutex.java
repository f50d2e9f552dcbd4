package ru.ZalteVio.JCP.tools;

import java.util.Vector;

/**
 * Mutexes are shared per name inside one JVM: equal names always give the same instance, and an
 * entry is never removed.
 */
public class NamedMutex extends SimpleMutex {
  
  /** Устанавливаемые блокировки. */
  private static final Vector                 names,     instances;

  /**
   * Конструктор. Создаёт свободную (незаблокированную) блокировку.
   */
  private NamedMutex() {
    super();
  }
  
  static { 
    names = new Vector(16);
    instances = new Vector(16);
  }
  
/** Если блокировка с заданным именем ещё не существует, создаёт её. Всегда
 * возвращает ссылку на экземпляр данного класса с заданным именем. */

public static NamedMutex getInstance(String name) {
  int                i;
  NamedMutex         mutex;
  
  // Lookup and insertion are under one lock, so two threads asking for a new name cannot create
  // two mutexes.
  synchronized (names) {
    if ( (i = indexOfName(name)) == -1 ) {                // Ещё не существует?
      i = names.size();
      names.add(name);                                         //Создать имя,
      // names and instances are kept in parallel; index i in one matches index i in the other.
      instances.add(mutex = new NamedMutex());           //создать блокировку,
    }                                                                
    else                                   //Возвращать существующую блокировку.
      mutex = (NamedMutex)instances.elementAt(i);
  }

  return mutex;
}


/**
 * Linear search; the caller must hold the names lock.
 */
private static int indexOfName(String name) {
  int                i, ret;
  
  ret = -1;
  for (i = 0; i < names.size(); i++)
    if ( names.elementAt(i).equals(name) ) {
      ret = i;
      break;
    }
  return ret;
}

}
