package ru.ZalteVio.JCP.tools;

import ru.ZalteVio.JCP.KeyStore.MutexInterface;

/** Простая взаимоисключающая блокировка, не зависящая 
 * от возможностей среды исполнения. */

public class SimpleMutex 
  implements MutexInterface
{
  
  /** Состояние блокировки. */
  private boolean                         locked = false;
  

  /** 
   * Конструктор. Создаёт свободную (незаблокированную) блокировку. 
   */
  public SimpleMutex() {
    super();
  }
  
/** Разблокирует блокировку. */
public synchronized void unlock() throws Exception {
  locked = false;
  notifyAll();
}


/**
 * Same as unlock but declares no exception, so it can be called from a finally block.
 */
public synchronized void unlockFinally() {
  locked = false;
  notifyAll();
}


public synchronized boolean tryLock() throws Exception {
  // Never waits: returns false at once if the lock is held.
  if (this.locked) return false;
  else {
    locked = true;
    return true;
  }
}


/** Блокирует блокировку. */
public synchronized void lock() throws Exception {
  if (locked) {
    while (locked) wait();
    locked = true;
  }
  else locked = true;
}

}
