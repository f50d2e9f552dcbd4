package ru.ZalteVio.JCP.ControlPane;

import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Reads a container's key and certificate chain from the owner's store so the entry can be copied
 * into another store.
 */
class PageKeys$ContView$ContRead {

   X509Certificate[] chain;
   Key key;
   private boolean ready;
   
   final PageKeys$ContView owner;

   PageKeys$ContView$ContRead(PageKeys$ContView owner) {
      this.owner = owner;
      this.chain = null;
      this.key = null;
      this.setReady(false);
   }

   /**
    * The key is read before the chain, so a wrong password fails before any state changes. An
    * empty chain is stored as null, and ready is set only after both reads succeed.
    */
   void load(char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
      Key loadedKey = this.loadKey(password);
      X509Certificate[] loadedChain = this.loadChain();
      if(loadedChain.length == 0) {
         loadedChain = null;
      }
      
      this.key = loadedKey;
      this.chain = loadedChain;
      this.setReady(true);
   }

   boolean addTo(PageKeys$StoreView store, String alias, char[] password, boolean confirmReplace) {
      boolean added = false;
      // Does nothing and returns false until load has succeeded.
      if(this.isReady()) {
         added = store.saveKeyEntry(alias, this.getKey(), password, this.getChain(),  confirmReplace, null);
      }

      return added;
   }

   private boolean isReady() {
      return this.ready;
   }

   private void setReady(boolean ready) {
      this.ready = ready;
   }

   Key getKey() {
      return this.key;
   }

   X509Certificate[] getChain() {
      return this.chain;
   }

   private Key loadKey(char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
    Key result;
    // Locks ActiveWindowHolder so the panel is registered as the active window only for this
    // getKey call; an exception from getKey leaves the window unset by this method.
    synchronized(ActiveWindowHolder.INSTANCE){
      ActiveWindowHolder.setWindow(this.owner.keys.panel);
      result = this.owner.getStoreView().getKeyStore().getKey(this.owner.getName2(), password);
      ActiveWindowHolder.clear();      
    }
    return result;
   }

   /**
    * Returns an empty array when there is no chain or when any element is not an X.509
    * certificate.
    */
   private X509Certificate[] loadChain() throws KeyStoreException {
      boolean valid = true;
      Certificate[] chain = this.owner.getStoreView().getKeyStore().getCertificateChain(this.owner.getName2());
      X509Certificate[] certificates = new X509Certificate[0];
      if(chain != null) {
         certificates = new X509Certificate[chain.length];
         int i = 0;
         while(i < certificates.length) {
            try {
               certificates[i] = (X509Certificate)chain[i];
               ++i;
            } catch (ClassCastException e) {
               PageKeys.showMessage(this.owner.keys, PageKeys.errorTitle, new String[]{PageKeys.castFailed});
               valid = false;
               break;
            }
         }
      }

      return valid?certificates:new X509Certificate[0];
   }
}
