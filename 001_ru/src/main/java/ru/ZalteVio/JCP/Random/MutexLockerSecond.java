/*
 * Wraps mutex.lock() in a privileged action that returns null, the same as MutexLocker. It also
 * stores the CertifiedRandom next to the mutex.
 */
package ru.ZalteVio.JCP.Random;

import java.security.PrivilegedExceptionAction;

import ru.ZalteVio.JCP.KeyStore.MutexInterface;

class MutexLockerSecond implements PrivilegedExceptionAction
{ final MutexInterface mutex;
  final CertifiedRandom random;
  
  MutexLockerSecond( CertifiedRandom random, MutexInterface mutex )
  { this.random = random;
    this.mutex = mutex;
  }
  public Object run() throws Exception
  { mutex.lock();
    return null;
  }
}
