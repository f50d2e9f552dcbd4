package ru.ZalteVio.JCP.KeyStore.OCF;

import ru.ZalteVio.JCP.KeyStore.ContainerStore;
import ru.ZalteVio.JCP.KeyStore.JCPKeyStore;
import ru.ZalteVio.JCP.KeyStore.TrustStore;

/**
 * OCF key store implementation.
 * <p>
 * Implements {@link java.security.KeyStoreSpi} with name "OCFStore"
 * 
 * @see ReaderConfig
 */

public final class OCFStore extends JCPKeyStore
{
  public OCFStore()
  {
    // Card containers are read through OCFReader; the name "OCFStore" identifies this store.
    super(new ContainerStore(new OCFReader()), new TrustStore(), "OCFStore");
  }
}
