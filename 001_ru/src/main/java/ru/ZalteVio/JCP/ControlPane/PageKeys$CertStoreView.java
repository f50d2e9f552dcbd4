package ru.ZalteVio.JCP.ControlPane;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree view of a file-backed JCP "CertStore" key store. The store password is asked for lazily and
 * kept once a load succeeds.
 */
class PageKeys$CertStoreView extends PageKeys$OutViewWithPassword implements PageKeys$IsAbleToExpand {

   private KeyStore keyStore;
   private String storePath;
   
   final PageKeys keys;

   PageKeys$CertStoreView(PageKeys keys, String storePath) throws NoSuchProviderException, KeyStoreException {
      super(keys, storePath, PageKeys.certificatesIcon, PageKeys.certStoreIcon);
      this.keys = keys;
      this.setKeyStore(KeyStore.getInstance("CertStore", "JCP"));
      this.storePath = storePath;
   }

   final KeyStore getKeyStore() {
      return this.keyStore;
   }

   /**
    * Returns true only if the file exists and the user gives a password. The key store, the
    * password and the password-set flag change only after a successful load, so a failed load
    * keeps the previous state.
    */
   boolean loadStore(String path, char[] password) {
      boolean loaded = false;
      char[] storePassword = password;
      
      try {
         InputStream stream = null;
         KeyStore store = KeyStore.getInstance("CertStore", "JCP");
         // Both branches require the file to exist, so a null or missing path loads nothing and
         // returns false without a message.
         if((path == null || this.keys.isExistingFile(path)) && this.keys.isExistingFile(path)) {
            try {
               stream = new FileInputStream(path);
               // A password is asked for only once; later loads reuse the stored one.
               boolean passwordKnown = this.isPasswordSet();
               if(!passwordKnown) {
                  PasswordResult result = this.keys.getStoreDialog().askPassword(PageKeys.passwordPrompt, true);
                  passwordKnown = result.confirmed;
                  storePassword = result.password;
               } else {
                  storePassword = this.getPassword();
               }
	       
               if(passwordKnown) {
                  store.load(stream, storePassword);
                  loaded = true;
                  this.setKeyStore(store);
                  this.setPassword(storePassword);
                  this.setPasswordSet(true);
               }
            } finally {
               if(stream != null) {
                  stream.close();
               }

            }
         }
      } catch (IOException e) {
         PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.loadFailed, PageKeys.ioError, e.getMessage()});
      } catch (NoSuchAlgorithmException e) {
         PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.keyStoreFailed, e.getMessage()});
      } catch (CertificateException e) {
         PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.keyStoreFailed, e.getMessage()});
      } catch (KeyStoreException e) {
         PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.keyStoreFailed, e.getMessage()});
      } catch (NoSuchProviderException e) {
         PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.keyStoreFailed, e.getMessage()});
      }

      return loaded;
   }

   /**
    * Imports .cer/.crt files one by one. When a chain loader class is present it also imports .p7b
    * chains. The store is loaded first so that a password exists.
    */
   final boolean importFromFiles() {
	   
      boolean imported = false;
      PageKeys$CerView problem = null;
      Certificate[] chain = null; 
      
      if(!this.isPasswordSet()) {
         this.loadStore(this.storePath, (char[])null);
      }

      if(this.getPassword() != null) {
         JFileChooser chooser = new JFileChooser();
         CertificateFileFilter filter;
         // The filter accepts .p7b files only when a chain loader is available.
         if (this.keys.certChainLoaderClass != null) {
           filter = new CertificateFileFilter(true);
         } else {
           filter = new CertificateFileFilter(false);
         }      
         
         chooser.setFileFilter(filter);
         FileFilter[] filters = chooser.getChoosableFileFilters();
         // Removes the default "all files" filter so that only the certificate filter is left.
         for(int i = 0; i < filters.length; ++i) {
            if(!filters[i].equals(filter)) {
               chooser.removeChoosableFileFilter(filters[i]);
            }
         }

         // Mode 0 selects files only; return value 0 means the user approved.
         chooser.setFileSelectionMode(0);
         chooser.setMultiSelectionEnabled(true);
         if(chooser.showOpenDialog(this.keys.panel) == 0) {
            File[] files = chooser.getSelectedFiles();
            try {
              
              for(int i = 0; i < files.length; ++i) {
                if("cer".equalsIgnoreCase(CertificateFileFilter.getExtension(files[i])) 
                   || "crt".equalsIgnoreCase(CertificateFileFilter.getExtension(files[i]))) {
                  FileInputStream stream = new FileInputStream(files[i]);
                  CertificateFactory factory = CertificateFactory.getInstance("X.509");
                  X509Certificate certificate = (X509Certificate)factory.generateCertificate(stream);
                  stream.close();
                  problem = new PageKeys$CerView(this.keys, files[i].getName(), new X509Certificate[]{certificate});
                  // The result reflects only the last file imported.
                  imported = problem.copyTo(this, (String)null, true, (char[])null);
                } else  if("p7b".equalsIgnoreCase(CertificateFileFilter.getExtension(files[i]))
                && (this.keys.certChainLoaderClass != null)) {
                  Method loadMethod = null;
                  // The loader is found by name through reflection. If several methods match, the
                  // last one wins, and it is invoked as static with the file path.
                  Method[] chainMethods = this.keys.certChainLoaderClass.getMethods();
                  for( int m = 0; m < chainMethods.length; m++ ) {
                    if( "loadChain".equalsIgnoreCase( chainMethods[m].getName() ) ) {
                      loadMethod = chainMethods[m];
                    }                    
                  }
                  if( loadMethod != null ) {
                    // Each chain entry is stored under the chosen name plus its position, for
                    // example "root0", "root1". A null name from a cancelled prompt gives "null0"
                    // and so on.
                    String chainName = this.keys.getKeyDialog().askText( PageKeys.chainNamePrompt, files[i].getName().split( ".p7b" )[0] );
                    chain = (Certificate[])loadMethod.invoke( null, files[i].getAbsolutePath() );                  
                    for( int cn = 0; cn < chain.length; cn++ ) {
                      problem = new PageKeys$CerView( this.keys, chainName + cn, new X509Certificate[]{ (X509Certificate)chain[cn] } );
                      // Chain entries replace existing aliases only after confirmation.
                      imported = problem.storeCertificate(this, problem.getName2(), true, true, null);
                    }                  
                  }
                  Thread.sleep( 1000 );
                }
              }
            } catch (FileNotFoundException e) {
               // The first failure stops the import of any remaining files.
               PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.importFailed, PageKeys.fileNotFound});
            } catch (IOException e) {
               PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.importFailed, PageKeys.ioError, e.getMessage()});
            } catch (CertificateException e) {
               PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.importFailed, PageKeys.certificateFailed, e.getMessage()});
            } catch (ClassCastException e) {
               PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.importFailed, PageKeys.castFailed});
            } catch (IllegalAccessException e ) {
               PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{ e.toString() });
            } catch( InterruptedException e ){
               PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{ e.toString() });
            } catch( InvocationTargetException e ){
               PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{ PageKeys.invocationFailed });
            }
         }
      } else {
         PageKeys.showMessage(this.keys, PageKeys.warningTitle, new String[]{PageKeys.keyStoreTitle, PageKeys.noStoreMessage});
      }

      return imported;
   }

   /**
    * Returns null, and shows the error, when the store cannot be enumerated.
    */
   private Enumeration getAliases() {
      Enumeration aliases = null;

      try {
         aliases = this.getKeyStore().aliases();
      } catch (KeyStoreException e) {
         PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.enumerationFailed, e.getMessage()});
      }

      return aliases;
   }

   /**
    * Certificate entries become certificate views and every other entry becomes a container view.
    * Returns null after a failed cast.
    */
   private PageKeys$OutView createView(String alias) {
    PageKeys$OutView view = null;
    boolean correct = true;
    
    try {
      if( this.getKeyStore().isCertificateEntry(alias)) {
        X509Certificate[] chain = (X509Certificate[])(X509Certificate[])this.getKeyStore().getCertificateChain(alias);
        // Trusted-certificate entries usually have no chain, so the single certificate is wrapped
        // as a one-element chain.
        if(chain == null) {
          chain = new X509Certificate[1];
          try {
            chain[0] = (X509Certificate)this.getKeyStore().getCertificate(alias);
          } catch (ClassCastException e) {
            PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.castFailed});
            correct = false;
           }
        }
        if(correct) {
          view = new PageKeys$CerView(this.keys, alias, chain);
        }
      } else if(this.getKeyStore().isKeyEntry(alias)) {
        view = new PageKeys$ContView(this.keys, alias);
      } else {
        view = new PageKeys$ContView(this.keys, alias);
      }
    } catch (KeyStoreException e) {
      PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.enumerationFailed, e.getMessage()});
    }
    return view;
   }

   /**
    * Writes the whole store to its file under the given password. This needs a loaded store, which
    * means a known current password.
    */
   private boolean saveStore(char[] password) {
      boolean saved = false;
      if(this.getPassword() != null) {
         File file = new File(this.storePath);
         FileOutputStream stream = null;

         try {
            try {
               if(file != null) {
                  stream = new FileOutputStream(file);
               }

               this.getKeyStore().store(stream, password);
               saved = true;
            } finally {
               if(stream != null) {
                  stream.close();
               }

            }
         } catch (IOException e) {
            PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.saveFailed, PageKeys.ioError, e.getMessage()});
         } catch (NoSuchAlgorithmException e) {
            PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.saveFailed, e.getMessage()});
         } catch (CertificateException e) {
            PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.saveFailed, e.getMessage()});
         } catch (KeyStoreException e) {
            PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.saveFailed, e.getMessage()});
         }
      } else {
         PageKeys.showMessage(this.keys, PageKeys.warningTitle, new String[]{PageKeys.keyStoreTitle, PageKeys.noStoreMessage});
      }

      return saved;
   }

   /**
    * Here "marking loaded" saves the store with the current password.
    */
   boolean markLoaded() {
      return this.saveStore(this.getPassword());
   }

   boolean reloadStore(String path, char[] password) {
      return this.refresh(path, true, password);
   }

   /**
    * Assumes createView succeeded; a null view would throw here.
    */
   void addChildView(String alias) {
    PageKeys$OutView view = this.createView(alias);
    view.attachTo(this.getNode(), this.keys.certTreeModel);
   }

   /**
    * Reloads the store from the path and rebuilds the child nodes. The old children are cleared
    * only when hasNoDefaultNode is true, which includes an empty store where the default node is
    * reset.
    */
   boolean refresh(String path, boolean scroll, char[] password) {
      boolean refreshed = false;
      if(this.getNode() != null) {
         if(this.loadStore(path, password)) {
           Enumeration aliases = this.getAliases();
           if(aliases != null) {
             if(!aliases.hasMoreElements()) {
               this.defaultNode = null;
             }

             if(this.hasNoDefaultNode()) {
               this.getNode().removeAllChildren();
               this.keys.certTreeModel.nodeStructureChanged(this.getNode());
             }

             while(aliases.hasMoreElements()) {
               this.addChildView((String)aliases.nextElement());
             } 

             // Scrolls to the first child so the newly loaded entries are visible.
             if(scroll && this.keys.certTreeModel.getChildCount(this.getNode()) > 0) {
               if(this.hasNoDefaultNode()) {
                  this.keys.certTree.scrollPathToVisible(new TreePath(((DefaultMutableTreeNode)this.keys.certTreeModel.getChild(this.getNode(), 0)).getPath()));
               }
             }
            refreshed =  true;
           }
         }
      }

      return refreshed;
   }

   /**
    * Refreshes only while the default placeholder node is still present; otherwise it treats the
    * store as already loaded.
    */
   boolean ensureLoaded() {
      boolean loaded = true;
      if(!this.hasNoDefaultNode()) {
         loaded = this.refresh(this.storePath, false, (char[])null);
      }

      return loaded;
   }

   @Override
   public boolean load() {
      if(!this.hasNoDefaultNode() || !this.isPasswordSet()) {
         this.reloadStore(this.storePath, (char[])null);
      }

      return true;
   }

   /**
    * Stores the certificate under the alias, saves the file, and rebuilds that alias's tree node.
    * When confirmReplace is set, an existing alias is replaced only after the user confirms.
    */
   boolean addCertificate(String alias, Certificate certificate, boolean confirmReplace) {
      boolean added = false;
      if(!this.isPasswordSet()) {
         this.loadStore(this.storePath, (char[])null);
      }

      if(this.ensureLoaded()) {
         if(this.getPassword() != null) {
            try {
               boolean replace = true;
               if(confirmReplace && this.getKeyStore().containsAlias(alias)) {
                  String[] question = new String[2];
                  StringBuffer text = new StringBuffer(PageKeys.replaceQuestionPrefix);
                  text.append(" ");
                  text.append(alias);
                  text.append(" ");
                  text.append(PageKeys.replaceQuestionSuffix);
                  question[0] = text.toString();
                  question[1] = PageKeys.cancelOption;
                  // Answer 0 keeps replace true; any other answer cancels.
                  switch(this.keys.showRemoveWarning(question)) {
                  default:
                    replace = false;
                  case 0:
                  }
               }

               if(replace) {
                  this.getKeyStore().setCertificateEntry(alias, certificate);
                  added = this.markLoaded();
                  // Removing the old node before adding avoids duplicate nodes for a replaced
                  // alias.
                  this.removeChildView(alias);
                  this.addChildView(alias);
               }
            } catch (KeyStoreException e) {
              PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.keyStoreTitle, e.getMessage()});
            } catch (IllegalArgumentException e) {
              PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.keyStoreTitle, e.getMessage()});
            }
         } else {
            PageKeys.showMessage(this.keys, PageKeys.warningTitle, new String[]{PageKeys.keyStoreTitle, PageKeys.noStoreMessage});
         }
      }

      return added;
   }

   void removeChildView(String alias) {
      PageKeys$OutView view = null;
      for(int i = 0; i < this.getNode().getChildCount(); ++i) {
         if(((PageKeys$OutView)((DefaultMutableTreeNode)this.getNode().getChildAt(i)).getUserObject()).getName2().equals(alias)) {
            view = (PageKeys$OutView)((DefaultMutableTreeNode)this.getNode().getChildAt(i)).getUserObject();
         }
      }

      if(alias != null && view != null) {
         view.detach(this.getNode(), this.keys.certTreeModel);
      }

   }

   private void setKeyStore(KeyStore keyStore) {
      this.keyStore = keyStore;
   }

   @Override
   boolean changePassword() {
      boolean changed = false;
      boolean loaded = true;
      // Loads the store first so that the current password is known; the new password is adopted
      // only if saving with it succeeds.
      if(!this.hasNoDefaultNode() || !this.isPasswordSet()) {
         loaded = this.loadStore(this.storePath, (char[])null);
      }

      if(loaded ) { 
    	 if (this.getPassword() != null) {
    		 InputPasswordDialog dialog = this.keys.getCertDialog();
    		 
    		 char[] newPassword = dialog.askPassword(PageKeys.newPasswordPrompt, true);
    		 if(newPassword == null) {
    			 if(!dialog.isCancelled()) {
    				 this.keys.showInfoDialog(PageKeys.warningTitle, new String[]{PageKeys.saveWarningTitle, PageKeys.saveWarningMessage});
    			 }
    		 } else if(this.saveStore(newPassword)) {
    			 this.setPassword(newPassword);
    			 this.setPasswordSet(true);
    			 this.keys.showOkDialog(PageKeys.okTitle, new String[]{PageKeys.savedMessage});
    			 changed = true;
    		 }
    	 } else {
    		 PageKeys.showMessage(this.keys, PageKeys.warningTitle, new String[]{PageKeys.saveWarningTitle, PageKeys.noStoreMessage});
    	 }
      }

      return changed;
   }

   @Override
   public void finalize() throws Throwable {
      super.finalize();
   }

   /**
    * When a password is given it is appended to the alias after a "::::" separator in the name
    * passed to deleteEntry. The tree node is removed only when the save succeeds.
    */
   private boolean deleteEntry(DefaultMutableTreeNode node, char[] password) {
      boolean deleted = false;

      try {
         String alias = ((PageKeys$OutView)node.getUserObject()).getName2();
         if(password != null) {
            alias = alias + "::::" + String.valueOf(password);
         }

         this.getKeyStore().deleteEntry(alias);
         if(this.markLoaded()) {
            this.getNode().remove(node);
            this.keys.certTreeModel.nodeStructureChanged(this.getNode());
            deleted = true;
         }
      } catch (KeyStoreException e) {
      PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.deleteFailed, e.getMessage()});
      }

      return deleted;
   }

   // Lets other views remove an entry from the given store.
   static boolean deleteEntryOf(PageKeys$CertStoreView view, DefaultMutableTreeNode node, char[] password) {
      return view.deleteEntry(node, password);
   }
}
