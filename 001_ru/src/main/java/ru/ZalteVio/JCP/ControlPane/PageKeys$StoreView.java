package ru.ZalteVio.JCP.ControlPane;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import ru.ZalteVio.JCP.ControlPane.images.IconsChooser;
import ru.ZalteVio.JCP.Key.GostPrivateKey;
import ru.ZalteVio.JCP.Key.GostPublicKey;
import ru.ZalteVio.JCP.Key.PrivateKeyInterface;
import ru.ZalteVio.JCP.Key.PublicKeyInterface;
import ru.ZalteVio.JCP.KeyStore.OldKeyException;
import ru.ZalteVio.JCP.tools.ChainParserException;
import ru.ZalteVio.JCP.tools.JCPLogger;
import ru.ZalteVio.JCP.tools.LicenseException;

/**
 * Tree view of one JCP key store, named by its store type. It loads the store lazily when the node
 * is expanded or an entry is written, lists aliases as certificate or container children, and
 * drives import, key generation and certificate reissue for containers inside it.
 */
public class PageKeys$StoreView extends PageKeys$OutView implements PageKeys$IsAbleToExpand {

  /**
   * Replaced by markLoaded on every reload, so callers must re-read it through getKeyStore rather
   * than cache the reference across a refresh.
   */
  private KeyStore keyStore = null;

  /**
   * Read by the background key generation thread; it is set only after the user confirms a new
   * alias or after the existing container's password is checked, so a declined replacement never
   * writes a key.
   */
  private boolean generateNew;
  /**
   * Filled by reflection in saveKey and generateKeys before use; createKeyAndCertificate relies on
   * it being set, and would fail with a null class if the lookup had failed.
   */
  private Class certGenClass;

  final PageKeys owner;

  //
  // Инициализация
  //

  PageKeys$StoreView(PageKeys target, String name)
    throws NoSuchProviderException, KeyStoreException
  {
    super(target,
        name,
        PageKeys.storeIcon,
        PageKeys.storeText);
    owner = target;
    // The store object is created here but not loaded; entries become readable only after
    // markLoaded runs.
    setKeyStore(KeyStore.getInstance(name, PROVIDER_NAME));

    // Only these two store names get their own icon; every other store keeps the generic store
    // icon passed to the parent.
    if (name.equals("FloppyStore") == true)
      setIcon(PageKeys.fat12StoreIcon);
    else if (name.equals("HDImageStore") == true)
      setIcon(PageKeys.hdStoreIcon);
  }

  final KeyStore getKeyStore() {
    return keyStore;
  }

  //
  // Частные методы
  //

  boolean markLoaded() {
    boolean result = false;
    try {
      KeyStore store = KeyStore.getInstance(getName2(), PROVIDER_NAME);
      store.load(null, null);
      result = true;
      setKeyStore(store);
    } catch (IOException ioe) {
      PageKeys.showErrorDialog(this.owner, PageKeys.errorTitle,
          new String[] {PageKeys.storeReadError, PageKeys.ioErrorText,
              ioe.getMessage()});
    } catch (NoSuchAlgorithmException nsae) {
      PageKeys.showErrorDialog(this.owner,
          PageKeys.errorTitle,
          new String[] {PageKeys.storeLoadError,
              nsae.getMessage()});
    } catch (CertificateException ce) {
      PageKeys.showErrorDialog(this.owner,
           PageKeys.errorTitle,
           new String[] {PageKeys.storeLoadError,
              ce.getMessage()});
    } catch (KeyStoreException kse) {
      PageKeys.showErrorDialog(this.owner,
          PageKeys.errorTitle,
          new String[] {PageKeys.storeLoadError,
              kse.getMessage()});
    } catch (NoSuchProviderException npe) {
      PageKeys.showErrorDialog(this.owner,
          PageKeys.errorTitle,
          new String[] {PageKeys.storeLoadError,
              npe.getMessage()});
    }
    return result;
  }

  /**
   * Lets the user pick a .cer/.crt file (single certificate) or, when a chain loader class is
   * present, a .p7b file (chain), and writes it to the given container together with the
   * container's private key. Returns true only on the single-certificate replace path; the other
   * paths report success through saveKeyEntry but leave the result false.
   */
  private boolean importCertificate(PageKeys$ContView cont) {
    boolean result = false;
    JFileChooser fileChooser = new JFileChooser();

    CertificateFileFilter filter;

    // The filter offers .p7b files only when a chain loader is available, since otherwise such a
    // file could not be read below.
    if(owner.certChainLoaderClass != null) {
      filter = new CertificateFileFilter(true);
    }
    else {
      filter = new CertificateFileFilter(false);
    }
    fileChooser.setFileFilter(filter);

    // Оставить в диалоге только фильтр сертификатов
    FileFilter [] filters = fileChooser.getChoosableFileFilters();
    // Removes every other filter, including the "all files" one, so only certificate files can be
    // chosen.
    for (int i = 0; i < filters.length; i++) {
      if (!filters[i].equals(filter)) {
        fileChooser.removeChoosableFileFilter(filters[i]);
      }
    }
    if (cont != null) {
      boolean accord = true;
      // Keys are read on demand; if the container cannot be opened, for example because no
      // password is given, nothing is imported.
      if (cont.keyData == null) {
        accord = cont.loadKeys();
      }
      if (accord) {
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        if (fileChooser.showOpenDialog(owner.panel) == JFileChooser.APPROVE_OPTION) {
          File file = fileChooser.getSelectedFile();
          try {
            if("cer".equalsIgnoreCase(CertificateFileFilter.getExtension(file)) ||
               "crt".equalsIgnoreCase(CertificateFileFilter.getExtension(file))) {
                // Одиночный сертификат
                InputStream inStream = new FileInputStream(file);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
                inStream.close();

                PageKeys$CerView cv = new PageKeys$CerView(owner,
                    file.getName(),
                    new X509Certificate[] {cert});

                // An existing single certificate is replaced only after the user confirms. If
                // there is none, or there is a chain, the new certificate is written with the
                // private key through saveKeyEntry, which asks its own question.
                if ((cont.keyData.certificates != null) && (cont.keyData.certificates.length == 1)) {
                  // Спросить, нужно ли заменить имеющийся сертификат
                  int extraResult = 1;
                  switch (owner.showRemoveWarning(new String[]{PageKeys.certQuestion, PageKeys.certReplaceNote})) {
                    case JOptionPane.OK_OPTION:
                      extraResult = 1;
                      break;
                    default:
                      extraResult = 0;
                      break;
                  }
                  if (extraResult != 0) {
                    // The private key itself is not rewritten here; the certificate view copies
                    // into this store under the container name and password.
                    result = cv.copyTo(this, cont.getName2(), false, cont.getPassword());
                  }
                }
                else {
                  saveKeyEntry(cont.getName2(),
                      cont.keyData.getPrivateKey(),
                      cont.getPassword(),
                      new Certificate[] {cert},
                      true,
                      new String[] {PageKeys.chainQuestion, PageKeys.certAddNote});
                }

            } else if("p7b".equalsIgnoreCase(CertificateFileFilter.getExtension(file)) &&
                      owner.certChainLoaderClass != null) {
              // The loader is found by name, case-insensitively. If several methods match, the
              // last one wins; if none match, nothing is saved. It is called as a static method
              // taking a file path.
              Method [] methods = owner.certChainLoaderClass.getMethods();
              Method m = null;
              for(int i = 0; i < methods.length; i++) {
                if("loadChain".equalsIgnoreCase(methods[i].getName())) {
                  m = methods[i];
                }
              }
              if(m != null) {
                Certificate [] cc = (Certificate[])m.invoke(null, new Object[] {file.getAbsolutePath()});

                // The loaded certificates are put into chain order before they are stored.
                ru.ZalteVio.JCP.tools.CertChainBuilder cpChainBuilder = new ru.ZalteVio.JCP.tools.CertChainBuilder(cc);
                cpChainBuilder.build();
                cc = cpChainBuilder.getChain();

                String mess1;
                String mess2;
                // This dereferences the certificates without a null check, so a container that has
                // no certificate yet throws a NullPointerException here that no handler below
                // catches.
                if(cont.keyData.certificates.length > 1) {
                  mess1 = PageKeys.chainQuestion;
                  mess2 = PageKeys.chainAddNote;
                }
                else {
                  mess1 = PageKeys.certQuestion;
                  mess2 = PageKeys.chainReplaceNote;
                }
                saveKeyEntry(cont.getName2(),
                             cont.keyData.getPrivateKey(), cont.getPassword(),
                             cc, true,
                             new String[] {mess1, mess2});
              }
                 // Runs after the chain branch whether or not a loader method was found.
                 Thread.currentThread().sleep(1000);
              }

              else {
                PageKeys.showErrorDialog(this.owner,
                    PageKeys.errorTitle,
                    new String[] {PageKeys.certImportError,
                        PageKeys.fileOpenError});
              }

          } catch (FileNotFoundException fnfe) {
            PageKeys.showErrorDialog(this.owner,
                PageKeys.errorTitle,
                new String[] {PageKeys.certImportError,
                    PageKeys.fileOpenError});
          } catch (IOException ioe) {
            PageKeys.showErrorDialog(this.owner,
                PageKeys.errorTitle,
                new String[] {PageKeys.certImportError,
                    PageKeys.ioErrorText,
                    ioe.getMessage()});
          } catch (CertificateException ce) {
            PageKeys.showErrorDialog(this.owner,
                PageKeys.errorTitle,
                new String[] {PageKeys.certImportError,
                    PageKeys.certFormatError,
                    ce.getMessage()});
          }
          catch (ClassCastException ce) {
            PageKeys.showErrorDialog(this.owner,
                PageKeys.errorTitle,
                new String[] {PageKeys.certImportError,
                    PageKeys.notX509Error});
          }
          catch (IllegalAccessException ce) {
            PageKeys.showErrorDialog(this.owner,
                PageKeys.errorTitle,
                new String[] {ce.toString()});

          }
          catch (InterruptedException ce) {
            PageKeys.showErrorDialog(this.owner,
                PageKeys.errorTitle,
                new String[] {ce.toString()});

          }
          catch (InvocationTargetException ce) {
            PageKeys.showErrorDialog(this.owner,
                PageKeys.errorTitle,
                new String[] {PageKeys.chainLoadError}
                );

          }
          catch (ChainParserException ce) {
            PageKeys.showErrorDialog(this.owner,
                PageKeys.errorTitle,
                new String[] {PageKeys.chainParseError}
                );

          }
        }
      }
    }


    return result;
  }


  /**
   * Reissues a self-signed certificate for an existing container's private key. It asks for
   * generation settings, rebuilds the public key from the private key, has the certificate
   * generator sign it, and then replaces the container's tree node.
   */
  public void saveKey(PageKeys$ContView cont) {
    if(cont != null) {
     Key privateKey;
     X509Certificate[] certs;

     // If loadKeys fails, keyData can still be null and the next line throws.
     if(cont.keyData == null){
       cont.loadKeys();
     }
     privateKey = cont.keyData.getPrivateKey();
     certs = cont.keyData.getCertificates();

      JCPLogger.trace("Private key found: "           + (privateKey != null));
     JCPLogger.trace("Certificates found: "            + (certs != null));

     // Only an info dialog is shown; the flow continues and later fails on the private key cast,
     // which the catch below reports.
     if (privateKey == null) {
       owner.showInfoDialog(PageKeys.infoTitle,
                            new String[] {PageKeys.noPrivateKey});
     }

     int extraResult = 0;

     if (certs != null)
       extraResult = owner.showReplaceWarning(new String[] {PageKeys.certQuestion, PageKeys.certReissueNote});
     // Proceeds only when the warning returns 0 (the first button), or when the container has no
     // certificates and no question was asked.
     boolean go = (extraResult == 0);

     char[] val = cont.getPassword();

     if(go) {
       LocKeyGenDialog.keyStore = getKeyStore();
       Properties props = new Properties();
       // A null password is passed to the dialog as an empty string; an empty password is turned
       // back into null further down.
       props.setProperty("pass", val == null ? "" : new String(val));
       props.setProperty("Alias", cont.getName2());
       props.setProperty("algorithm", cont.keyData.key.getAlgorithm()  );

           boolean alg_gost_ds_found = true;

           LocKeyGenDialog contDialog = owner.newContDialog(props);
           props = contDialog.showDialog(val);

           // Any missing dialog field means the user cancelled, and nothing happens.
           if(props.getProperty("Alias") == null ||
              props.getProperty("pass") == null ||
              props.getProperty("isServer") == null ||
              props.getProperty("dname") == null) {
           }
           else {
              // GOST3410DH keys need the provider named "Crypto". Without it only an info message
              // is shown, and the flow still goes on.
              if(props.getProperty("algorithm").equals("GOST3410DH")) {
                alg_gost_ds_found = false;
                Provider [] providers = Security.getProviders();
                for(int i = 0; i < providers.length; i++) {
                  if("Crypto".equals(providers[i].getName())) {
                    alg_gost_ds_found = true;
                  }
                }
                if(alg_gost_ds_found == false)
                  owner.showInfoDialog(PageKeys.infoTitle,
                      new String[] {PageKeys.cryptoProviderMissing});
              }
              boolean certgen_found;
                try {
                  // The certificate generator is optional and is loaded by name. When it is absent
                  // a message is shown, but certGenClass keeps its previous value, which may be
                  // null, and the code below then fails inside the try.
                  certGenClass = Class.forName("ru.ZalteVio.JCPRequest.CertGen");
                  certgen_found = true;
                } catch(Exception e) {
                  certgen_found = false;
                }
                if(certgen_found == false)
                  owner.showInfoDialog(PageKeys.infoTitle,
                                 new String[] {PageKeys.certGenMissing});

                        try {

                    String algorithm = props.getProperty("algorithm");
                    String alias = props.getProperty("Alias");
                    String dname = props.getProperty("dname");
                    String isServer = props.getProperty("isServer");
                    String pass = props.getProperty("pass");
                    String password = ((pass != null) && (pass.length() != 0)) ? pass : null;

                        GostPrivateKey gostPrivateKey = (GostPrivateKey)privateKey;
                        // The public key is derived from the private key spec and checked before
                        // it is used, so a broken key is rejected before any certificate is built.
                        PrivateKeyInterface privantKeyInterface  = (PrivateKeyInterface)gostPrivateKey.getSpec();
                        String keyAlgorithm = cont.keyData.key.getAlgorithm();
                        JCPLogger.trace("Private key algorithm: " + keyAlgorithm      );
                        PublicKeyInterface publicKeyInterface = privantKeyInterface.generatePublic();
                        if(publicKeyInterface.checkPublic() == false) {
                          throw new Exception("Error occured when public key was checked.");

                        }
                        GostPublicKey publicKey = new GostPublicKey(publicKeyInterface);
                        KeyPair keypair = new KeyPair(publicKey, gostPrivateKey);

                        Method [] methods = certGenClass.getMethods();
                        Method m = null;
                        for(int i = 0; i < methods.length; i++) {
                          // The generator method is matched by name, case-insensitively; if none
                          // is found, cert stays an array holding one null and the subject trace
                          // below throws.
                          if("Certgen".equalsIgnoreCase(methods[i].getName())) {
                            m = methods[i];
                          }
                        }


                          CertRequestDialog certreq = new CertRequestDialog(owner.frame);
                          certreq.pack();
                          certreq.show();
                          // Arguments in the order the generator expects: algorithm, server flag,
                          // key pair, distinguished name, an empty slot, the "self" mode, and the
                          // request dialog's base64 and DER outputs.
                          Object [] params = new Object[] {algorithm, isServer, keypair, dname, null, "self",
                                                                              certreq.base64Output, certreq.derOutput};
                          Certificate [] cert = new Certificate[1];

                          if(m != null)
                            cert = (Certificate[])m.invoke(null, params);

                          JCPLogger.trace("Certificate request subject: " + ((X509Certificate)cert[0]).getSubjectDN()
                              + " (" + ((X509Certificate)cert[0]).getSerialNumber().toString(16) + ")");

                        JCPLogger.trace("Remove current container leaf: " + alias);

                        // The old tree node is removed before the certificate entry is set and the
                        // view is re-added, so the tree ends up with a single node for this alias.
                        cont.detach(getNode(), owner.keyTreeModel);
                        Thread.currentThread().sleep(1000);
                        JCPLogger.trace("Set new container leaf info: " + alias);
                        // Only the store object in memory is changed; storeKeyStore is not called
                        // on this path.
                        getKeyStore().setCertificateEntry(alias, cert[0]);
                        addView(alias);
                        // A second line is added to the success message only when the container
                        // has no password. For example, pass "" gives a null password and a
                        // two-line message.
                        String[] ok_pass = new String[(password != null) ? 1 : 2];
                        ok_pass[0] = PageKeys.keyCreatedText;
                        if(password == null) {
                          ok_pass[1] = PageKeys.noPasswordNote;
                        }
                        JOptionPane.showConfirmDialog(owner.frame, ok_pass,
                                                      PageKeys.successTitle,
                                                      JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, IconsChooser.OK_LARGE_ICON);
                      }
                      catch (Exception ioe1) {
                        // License failures can arrive wrapped one or two levels deep, as when they
                        // pass through Method.invoke; they get their own dialog showing the
                        // cause's message.
                        Throwable e_next = ioe1.getCause();
                        if((e_next != null) && ( (e_next instanceof LicenseException) ||
                                                (   (e_next.getCause() != null) &&
                                                    (e_next.getCause() instanceof LicenseException))))
                          JOptionPane.showConfirmDialog(owner.frame,
                              new String[] {ioe1.getCause().getMessage()},
                              PageKeys.errorTitle,
                              JOptionPane.OK_CANCEL_OPTION,
                              JOptionPane.INFORMATION_MESSAGE, IconsChooser.ERROR_LARGE_ICON);
                        else
                          PageKeys.showErrorDialog(owner,
                              PageKeys.errorTitle,
                              new String[] {ioe1.toString()});

                      }

            }
          }
        }
      }


  /**
   * Returns null when the aliases cannot be listed. A NullPointerException from a store that is
   * not ready is silently swallowed.
   */
  private Enumeration listAliases() {
    Enumeration result = null;
    try {
      result = getKeyStore().aliases();
    } catch (KeyStoreException kse) {
      PageKeys.showErrorDialog(owner, PageKeys.errorTitle,
          new String[] {PageKeys.aliasListError,
              kse.getMessage()});
    } catch (NullPointerException npe) {
      // не нужно сообщать об отсутствии ряда
      // значений
    }
    return result;
  }


  /**
   * Builds a certificate view for certificate entries and a container view for everything else.
   * Returns null when the store cannot be read or the certificate is not X.509, so callers that
   * dereference the result fail in that case.
   */
  private PageKeys$OutView createView(String alias) {
    PageKeys$OutView newView = null;
    boolean find = true;
    try {
      if (getKeyStore().isCertificateEntry(alias)) {
        X509Certificate[] chain = (X509Certificate[]) getKeyStore().getCertificateChain(alias);
        // Certificate entries usually have no chain, so the single certificate is wrapped in a
        // one-element array.
        if (chain == null) {
          chain = new X509Certificate[1];
          try {
            chain[0] = (X509Certificate) getKeyStore().getCertificate(alias);
          } catch (ClassCastException cce) {
            PageKeys.showErrorDialog(owner,
                PageKeys.errorTitle,
                new String[] {
                    PageKeys.notX509Error});
            find = false;
          }
        }
        if(find == true)
          newView = new PageKeys$CerView(owner, alias, chain);
      } else if (getKeyStore().isKeyEntry(alias)) {
        newView = new PageKeys$ContView(owner, alias);
      } else {
        newView = new PageKeys$ContView(owner, alias);
      }
    } catch (KeyStoreException kse) {
      PageKeys.showErrorDialog(owner,
          PageKeys.errorTitle,
          new String[] {PageKeys.aliasListError, kse.getMessage()});
    }
    return newView;
  }

  /**
   * Writes the store back with a null stream and null password, so the provider persists to its
   * own storage. Returns false after the error dialog.
   */
  private boolean storeKeyStore() {
    boolean result = false;
    try {
      getKeyStore().store(null, null);
      result = true;
    } catch (IOException ioe) {
      PageKeys.showErrorDialog(owner,
          PageKeys.errorTitle,
          new String[] {PageKeys.storeSaveError,
              PageKeys.ioErrorText, ioe.getMessage()});
    } catch (NoSuchAlgorithmException nsae) {
      PageKeys.showErrorDialog(owner,
          PageKeys.errorTitle,
          new String[] {PageKeys.storeSaveError,
              nsae.getMessage()});
    } catch (CertificateException ce) {
      PageKeys.showErrorDialog(owner,
          PageKeys.errorTitle,
          new String[] {PageKeys.storeSaveError,
              ce.getMessage()});
    } catch (KeyStoreException kse) {
      PageKeys.showErrorDialog(owner,
          PageKeys.errorTitle,
          new String[] {PageKeys.storeSaveError,
              kse.getMessage()});
    }
    return result;
  }

  boolean reloadTree() {
    return refreshTree(true);
  }

  void addView(String alias) {
    DefaultMutableTreeNode group = getNode();
    // Throws a NullPointerException if createView returned null.
    createView(alias).attachTo(group, owner.keyTreeModel);
  }

  /**
   * Загружает список сущностей из хранилища и выполняет его обновление.
   *
   * @return true - если список сущностей загружен
   */
  boolean refreshTree(boolean expand) {
    boolean result = false;

    // Skipped when the view is not yet in a tree. The store is reloaded first, so the tree shows
    // the contents as they are now.
    if (getNode() != null) {
      if (markLoaded()) {
        Enumeration vector = listAliases();
        if (vector != null) {
          // For an empty store, defaultNode is cleared so the placeholder child is removed below.
          if (!(vector.hasMoreElements())) {
            defaultNode = null;
          }
          if (hasNoDefaultNode()) {
            // Дерево требует перестройки
            getNode().removeAllChildren();
              owner.keyTreeModel.nodeStructureChanged(getNode());
          }
          while (vector.hasMoreElements()) {
            String alias = (String) vector.nextElement();
            addView(alias);
          }
          // When expand is true, scrolls to the first child, but only after the placeholder has
          // been cleared.
          if ((expand) && (owner.keyTreeModel.getChildCount(getNode()) > 0)) {
            if (hasNoDefaultNode()) {
              owner.keyTree.scrollPathToVisible(new
                  TreePath(((DefaultMutableTreeNode) owner.keyTreeModel.getChild(getNode(), 0)).getPath()));
            }
          }
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Загружает содержимое хранилища, если оно ещё не загружено.
   *
   * @return true - если содержимое хранилища доступно
   */
  boolean ensureLoaded() {
    boolean result = true;
    if (hasNoDefaultNode()) {
      // Загрузка сущностей не требуется
    } else {
      result = refreshTree(false);
    }
    return result;
  }

  //
  // Реализация методов IsAbleToExpand
  //

  @Override
  public boolean expand() {
    // Always returns true so that the tree expands even if loading failed.
    if (hasNoDefaultNode()) {
      // Загрузка сущностей не требуется
    } else {
      reloadTree();
    }
    return true;
  }

  /**
   * Сохраняет контейнер ключей в хранилище.
   *
   * @param alias Новое имя контейнера.
   * @param key Новый закрытый ключ.
   * @param password Новый пароль на закрытый ключ.
   * @param chain Новая цепочка сертификатов.
   * @param has_answer При значении false будет выполнена замена
   *                   ключа без запроса подтверждения;
   *                   При значении true будет выдано сообщение о
   *                   замене контейнера.
   *
   * @return true - если ключ записан в хранилище
   */
  boolean saveKeyEntry(String alias,
                       Key         key,
                       char[]         password,
                       Certificate[]  chain,
                       boolean        has_answer,
                       String[] aMessages) {
    boolean result = false;
    boolean go = false;
    // Writing to a store that cannot be loaded is skipped and returns false.
    if (ensureLoaded()) {

      try {
        go = true;
        // The question is asked only when confirmation is requested and the alias already exists;
        // declining leaves the store untouched and returns false.
        if (has_answer == true && getKeyStore().containsAlias(alias)) {
          int extraResult = 1;
          String[] aMessages1;
          if(aMessages == null) {
            StringBuffer sb = new StringBuffer(PageKeys.replaceAliasPrefix);
            sb.append(" ");
            sb.append(alias);
            sb.append(" ");
            sb.append(PageKeys.replaceAliasSuffix);
            aMessages1 = new String[] {sb.toString(), PageKeys.replaceContainerNote};
          }
          else
            aMessages1 = aMessages;

          switch(owner.showRemoveWarning(aMessages1)) {
            case JOptionPane.OK_OPTION: extraResult = 1; break;
            default: extraResult = 0; break;
          }

                  go = (extraResult != 0);
                }
         if (go == true) {
          // Setting the entry, persisting it, then replacing the node keeps a single tree node for
          // the alias, even if storing failed.
          getKeyStore().setKeyEntry(alias, key, password, chain);
          result = storeKeyStore();
          refreshView(alias);
          addView(alias);
        }
      } catch (KeyStoreException kse) {
        PageKeys.showErrorDialog(owner,
            PageKeys.errorTitle,
            new String[] {PageKeys.keySaveError, kse.getMessage()});
      } catch (IllegalArgumentException iae) {
        // Ошибка при записи ключа
        PageKeys.showErrorDialog(owner,
            PageKeys.errorTitle,
            new String[] {PageKeys.keySaveError, iae.getMessage()});
      }
    }

    return result;
  }

  /**
   * Диалог генерации ключей.
   */
  public void generateKeys() {
    try  {
      // Загрузить хранилище целиком
      ensureLoaded();
      // Передать ссылку на хранилище для проверки псевдонима
      LocKeyGenDialog.keyStore = getKeyStore();
      // Создать диалог генерации ключей
      LocKeyGenDialog  contDialog = owner.newContDialog();
      // Null is passed as the initial password, so the dialog starts empty for a new container.
      Properties props1 = contDialog.showDialog(null);
      boolean alg_gost_dh_found = true;
      boolean certgen_found = true;
      if(props1.getProperty("Alias") == null ||
         props1.getProperty("pass") == null ||
         props1.getProperty("isServer") == null ||
         props1.getProperty("dname") == null) {
      }
      else
         {
          if(props1.getProperty("algorithm").equals("GOST3410DH")) {
            alg_gost_dh_found = false;
            Provider [] providers = Security.getProviders();
            for(int i = 0; i < providers.length; i++) {
              if("Crypto".equals(providers[i].getName())) {
                alg_gost_dh_found = true;
              }
            }
            if(alg_gost_dh_found == false)
              owner.showInfoDialog(PageKeys.infoTitle,
                                   new String[] {PageKeys.cryptoProviderMissing});
          }
          try {
            certGenClass = Class.forName("ru.ZalteVio.JCPRequest.CertGen");
          } catch(Exception e) {
            certgen_found = false;
          }
          if(certgen_found == false)
            owner.showInfoDialog(PageKeys.infoTitle,
                                 new String[] {PageKeys.certGenMissing});
          if(alg_gost_dh_found == true && certgen_found == true) {
            String alias = props1.getProperty("Alias");
            // This reads the field directly and skips getKeyStore; the two hold the same store.
            if (keyStore.containsAlias(alias)) {
              // Контейнер с таким именем уже есть: спросить о замене
              StringBuffer sb = new StringBuffer(PageKeys.replaceAliasPrefix);
              sb.append(" ");
              sb.append(alias);
              sb.append(" ");
              sb.append(PageKeys.replaceAliasSuffix);
              switch (owner.showRemoveWarning(new String[] {sb.toString(), PageKeys.replaceContainerNote})) {
                case JOptionPane.OK_OPTION:
                  {
                    // Заменить можно лишь контейнер, ключ которого удалось открыть
                    boolean keyOpened = false;
                    try {
                      // A container is replaced only when its current key opens with the password
                      // the user enters; otherwise nothing is generated.
                      PasswordAnswer answer = new PageKeys$ContView(owner, props1.getProperty("Alias")).askPassword(true);
                      if (answer.accepted) {
                        char[] password = answer.password;
                        if (getKeyStore().getKey(props1.getProperty("Alias"), password) != null) {
                          keyOpened = true;
                        }
                      }
                    } catch (KeyStoreException kse) {
                      keyOpened = false;
                      PageKeys.showErrorDialog(owner,
                          PageKeys.errorTitle,
                          new String[] {PageKeys.keyCheckError, kse.getMessage()});
                    } catch (NoSuchAlgorithmException nsae) {
                      keyOpened = false;
                      PageKeys.showErrorDialog(owner,
                          PageKeys.errorTitle,
                          new String[] {PageKeys.keyCheckError, nsae.getMessage()});
                    } catch (OldKeyException oke) {
                      PageKeys.showErrorDialog(owner,
                          PageKeys.errorTitle,
                          new String[] {PageKeys.keyCheckError, PageKeys.oldKeyError});
                    } catch (UnrecoverableKeyException uke) {
                      keyOpened = false;
                      PageKeys.showErrorDialog(owner,
                          PageKeys.errorTitle,
                          new String[] {PageKeys.keyCheckError, PageKeys.wrongPasswordError});
                    }
                    if (keyOpened) {
                      // The old node is removed before generation starts on its own thread, which
                      // later adds the new node.
                      generateNew = true;
                      refreshView(props1.getProperty("Alias"));
                      startKeyGeneration(props1);
                    }
                    break;
                  }
                default:
                  generateNew = false;
                  break;
              }
            } else {
              generateNew = true;
              startKeyGeneration(props1);
            }
          }
        }
    } catch (Exception ioe) {
      PageKeys.showErrorDialog(owner,
          PageKeys.errorTitle,
          new String[] {ioe.toString()});
    }
  }

  /**
   * Generation runs on a separate thread named "genKey" so that the key pair work does not block
   * the caller.
   */
  private void startKeyGeneration(final Properties props1) throws NoSuchAlgorithmException {
    Runnable keyGenTask = new Runnable() {
      public void run() {
        createKeyAndCertificate(props1);
      }
    };
    Thread myThread = new Thread(keyGenTask, "genKey");
    myThread.start();
  }

  /**
   * Runs on the background thread. It generates the pair with the JCP provider, or with "Crypto"
   * for GOST3410DH, self-certifies it, and sets the key entry. The store is changed only in
   * memory, and Swing dialogs are opened from this thread.
   */
  private void createKeyAndCertificate(Properties props) {
    try {
            String algorithm = props.getProperty("algorithm");
            String name = props.getProperty("Alias");
            String dname = props.getProperty("dname");
            String isServer =  props.getProperty("isServer");
            String pass = props.getProperty("pass");
            // An empty password becomes null, which creates the container without a password.
            char[] password = ((pass != null) && (pass.length() != 0)) ? pass.toCharArray() : null;
            boolean go = false;
            if(generateNew) {
                // Генерация ключей согласно диалогу
                String provider = "JCP";
                if(algorithm.equalsIgnoreCase("GOST3410DH") == true)
                   provider = "Crypto";
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, provider);

                KeyPair keyPair = kpg.generateKeyPair();
                Method [] methods = certGenClass.getMethods();
                Method m = null;
                for(int i = 0; i < methods.length; i++) {
                  if("Certgen".equalsIgnoreCase(methods[i].getName())) {
                    m = methods[i];
                  }
                }

                  CertRequestDialog certreq = new CertRequestDialog(owner.frame);
                  certreq.pack();
                  certreq.show();
                  Object [] params = new Object[] {algorithm, isServer, keyPair, dname, null, "self",
                                                                      certreq.base64Output, certreq.derOutput};
                  Certificate [] cert = new Certificate[1];

                  if(m != null)
                    cert = (Certificate[])m.invoke(null, params);
                  Thread.currentThread().sleep(1000);
                  // If no generator method is found, cert holds a single null element.
                  getKeyStore().setKeyEntry(name, keyPair.getPrivate(), password, cert);
                  go = true;
            }
            if(go == true) {
              int count = 1;
              if(password == null)
                count++;
              String[] ok_pass = new String[count];
              ok_pass[0] = PageKeys.keyCreatedText;
              if(password == null)
                ok_pass[1] = PageKeys.noPasswordNote;
              addView(name);
              JOptionPane.showConfirmDialog(owner.frame, ok_pass, PageKeys.successTitle, JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.INFORMATION_MESSAGE, IconsChooser.OK_LARGE_ICON);
            }
      } catch (Exception ioe) {
        Throwable e_next = ioe.getCause();
        if((e_next != null) && ( (e_next instanceof LicenseException) ||
                                ((e_next.getCause() != null) &&
                                 (e_next.getCause() instanceof LicenseException))))
          JOptionPane.showConfirmDialog(owner.frame,
              new String[] {ioe.getCause().getMessage()},
              PageKeys.errorTitle,
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.INFORMATION_MESSAGE, IconsChooser.ERROR_LARGE_ICON);
        else
          PageKeys.showErrorDialog(owner,
            PageKeys.errorTitle,
            new String[] {ioe.toString()});
      }
  }

  /**
   * Записывает сертификат в данное хранилище.
   *
   * @param alias Имя для сертификата.
   * @param cert Сертификат.
   * @param has_answer При значении false будет выполнена замена
   *                   без запроса подтверждения;
   *                   При значении true будет выдано сообщение о
   *                   замене.
   * @param pass Пароль, добавляемый к имени записи.
   *
   * @return true - если сертификат записан в хранилище
   */
  boolean saveCertificateEntry(String    alias,
                               Certificate cert,
                               boolean    has_answer,
                               char[]        pass) {
    boolean write = false;
    boolean go = false;

    if (ensureLoaded())
      try {
        go = true;
        if (has_answer == true && getKeyStore().containsAlias(alias)) {
          int extraResult = 1;
          StringBuffer sb = new StringBuffer(PageKeys.replaceAliasPrefix);
          sb.append(" ");
          sb.append(alias);
          sb.append(" ");
          sb.append(PageKeys.replaceAliasSuffix);
          switch(owner.showRemoveWarning(new String[] {sb.toString(), PageKeys.replaceCertificateNote})) {
            case JOptionPane.OK_OPTION: extraResult = 1; break;
            default: extraResult = 0; break;
          }
          go = (extraResult != 0);
                  }
        if (go == true) {
          // With a password, the entry name becomes alias + "::::" + password, e.g. "c1" and "pw"
          // give "c1::::pw". The tree still uses the plain alias.
          String entryName = (pass == null) ? alias : alias + "::::" + String.valueOf(pass);

          getKeyStore().setCertificateEntry(entryName, cert);
          write = storeKeyStore();

          refreshView(alias);
          addView(alias);
        }
      } catch (KeyStoreException kse) {
        PageKeys.showErrorDialog(owner,
            PageKeys.errorTitle,
          new String[] {PageKeys.certSaveError,
              kse.getMessage()});
      } catch (IllegalArgumentException iae) {
        // Ошибка при записи сертификата
        PageKeys.showErrorDialog(owner,
          PageKeys.errorTitle,
            new String[] {PageKeys.certSaveError,
              iae.getMessage()});
      }

    return write;
  } // saveCertificateEntry

  /**
   * Удаляет из дерева представление с указанным именем.
   */
  void refreshView(String alias) {
    PageKeys$OutView childView = null;

    // When several children share the alias, the last match is the one detached.
    for (int i = 0; i < getNode().getChildCount(); i++) {
      if (((PageKeys$OutView) ((DefaultMutableTreeNode) getNode().getChildAt(i)).getUserObject()).getName2().equals(alias))
        childView = (PageKeys$OutView) ((DefaultMutableTreeNode) getNode().getChildAt(i)).getUserObject();
    }
    // Only one tree node is removed; the store entry itself is kept.
    if((alias != null) && (childView != null))
      childView.detach(getNode(), owner.keyTreeModel);
  }

  //
  // Закрытые методы
  //

  private void setKeyStore(KeyStore store) {
    keyStore = store;
  }

  /**
   * Удаляет запись из хранилища и её узел из дерева.
   *
   * @param node Узел удаляемой записи.
   * @param pass Пароль, добавляемый к имени записи.
   */
  private boolean deleteEntry3(DefaultMutableTreeNode node, char[] pass) {
    boolean success = false;
    try {
      String name = ((PageKeys$OutView) node.getUserObject()).getName2();
      // Must build the same "::::" name as saveCertificateEntry, or the wrong entry is deleted.
      name = (pass == null) ? name : name + "::::" + String.valueOf(pass);

      getKeyStore().deleteEntry(name);
      success = storeKeyStore();
      // The node is removed only when persisting succeeded, so the tree and storage stay in step.
      if (success) {
        getNode().remove(node);
        owner.keyTreeModel.nodeStructureChanged(getNode());
      }
    } catch (KeyStoreException kse) {
      PageKeys.showErrorDialog(owner,
          PageKeys.errorTitle,
          new String[] {PageKeys.deleteError,
              kse.getMessage()});
    }
    return success;
  }


  private static final String PROVIDER_NAME = "JCP";

  @Override
  public void finalize() throws Throwable {
    super.finalize();
  } // finalize

}
