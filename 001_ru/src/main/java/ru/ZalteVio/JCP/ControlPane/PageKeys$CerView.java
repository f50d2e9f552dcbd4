package ru.ZalteVio.JCP.ControlPane;

import java.security.cert.X509Certificate;

import javax.swing.tree.DefaultMutableTreeNode;

import ru.ZalteVio.JCP.ControlPane.images.IconsChooser;

/**
 * Tree view of one certificate or a chain, either standing alone in a certificate store or shown
 * as part of a key container.
 */
class PageKeys$CerView extends PageKeys$OutView implements PageKeys$IsAbleToCopy, PageKeys$IsAbleToDelete, PageKeys$IsAbleToShow {

   private boolean isContainer;
   private X509Certificate[] certificates;
   private PageKeys$ContView contView;
   
   final PageKeys keys;

   PageKeys$CerView(PageKeys keys, String name, X509Certificate[] certificates, PageKeys$ContView contView) {
      // A single certificate gets the plain certificate icon; a chain of two or more gets the
      // multi-certificate icon.
      super(keys, name, certificates.length <= 1?PageKeys.goodCertIcon:IconsChooser.CERTIFICATES_ICON, null);
      this.contView = null;
      this.keys = keys;
      this.contView = contView;
      // Certificates belonging to a container cannot be deleted on their own, and they have no
      // parent store view.
      this.isContainer = true;
      this.certificates = certificates;
   }

   /**
    * A certificate entry read from a certificate store; its tree node's parent holds that store's
    * view.
    */
   PageKeys$CerView(PageKeys keys, String name, X509Certificate[] certificates) {
      super(keys, name, certificates.length > 1?IconsChooser.CERTIFICATES_ICON:PageKeys.goodCertIcon, null);
      this.contView = null;
      this.keys = keys;
      this.isContainer = false;
      this.certificates = certificates;
   }

   boolean isContainer() {
      return this.isContainer;
   }

   /**
    * Returns null for container certificates, since their parent node is not a certificate store.
    */
   private PageKeys$CertStoreView getParentStoreView() {
      PageKeys$CertStoreView storeView = null;
      if(!this.isContainer()) {
         storeView = (PageKeys$CertStoreView)((DefaultMutableTreeNode)this.getNode().getParent()).getUserObject();
      }

      return storeView;
   }

   PageKeys$ContView getContView() {
      return this.contView;
   }

   @Override
   public boolean showCertificate() {
      CertificateViewDialog dialog = new CertificateViewDialog(this.getCertificates(), this.keys.frame);
      dialog.pack();
      dialog.show();
      return true;
   }

   X509Certificate[] getCertificates() {
      return this.certificates;
   }

   /**
    * Despite the name, this deletes the certificate after the user confirms; a container
    * certificate only gets a warning.
    */
   @Override
   public boolean markLoaded() {
      boolean deleted = false;
      if(this.isContainer()) {
         this.keys.showInfoDialog(PageKeys.warningTitle, new String[]{PageKeys.containerDeleteMessage});
      } else {
         String[] question = new String[2];
         question[0] = PageKeys.deleteCertTitle;
         StringBuffer text = new StringBuffer(this.getName2());
         text.append(" ");
         text.append(PageKeys.deleteOption);
         question[1] = text.toString();
         switch(this.keys.showRemoveWarning(question)) {
         // Only answer 0 deletes; any other answer falls through to return false.
         case 0:
            deleted = PageKeys$CertStoreView.deleteEntryOf(this.getParentStoreView(), this.getNode(), (char[])null);
         default:
            return deleted;
         }
      }

      return deleted;
   }

   /**
    * For a chain the user picks the certificate to store by index, from 0 to length - 1. With 3
    * certificates the prompt ends in "2]:" and the default is "0".
    */
   final boolean storeCertificate(PageKeys$OutView target, String alias, boolean confirmReplace, boolean toCertStore, char[] password) {
      boolean ok = true;
      int index = 0;
      if(this.getCertificates().length > 1) {
         StringBuffer prompt = new StringBuffer(PageKeys.chainIndexPrompt);
         prompt.append(Integer.toString(this.getCertificates().length - 1));
         prompt.append("]:");
         String answer = this.keys.getKeyDialog().askText(prompt.toString(), "0");
         if(answer == null) {
            ok = false;
         } else {
            try {
               index = Integer.parseInt(answer);
            } catch (NumberFormatException e) {
               // A non-numeric answer becomes -1 so the range check below rejects it.
               index = -1;
            }
            if(index >= this.getCertificates().length || index < 0) {
               PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.invalidIndexMessage});
               ok = false;
            }
         }
      }

      if(toCertStore) {
         // The short-circuit keeps the array from being indexed with a bad index when ok is false.
         return ok && ((PageKeys$CertStoreView)target).addCertificate(alias, this.getCertificates()[index], confirmReplace);
      } else {
         return ok && ((PageKeys$StoreView)target).saveCertificateEntry(alias, this.getCertificates()[index], confirmReplace, password);
      }
   }

   /**
    * With a null alias the name is asked for and an existing entry needs confirmation before it is
    * replaced; with a given alias it is replaced without asking and the password is passed on.
    */
   public boolean copyTo(PageKeys$OutView target, String alias, boolean toCertStore, char[] password) {
      boolean copied = false;
      if(target != null) {
         String name;
         if(alias != null) {
            name = alias;
         } else {
            // A cancelled prompt gives null, which is reported as an empty name.
            name = this.keys.getKeyDialog().askText(PageKeys.copyNamePrompt, this.getName2());
         }

         if(name == null) {
            PageKeys.showMessage(this.keys, PageKeys.errorTitle, new String[]{PageKeys.copyNameEmptyMessage});
         } else {
            if(alias == null) {
               copied = this.storeCertificate(target, name, true, toCertStore, (char[])null);
            } else {
               copied = this.storeCertificate(target, name, false, toCertStore, password);
            }

            if(copied) {
               this.keys.showOkDialog(PageKeys.okTitle, new String[]{PageKeys.copyDoneMessage});
            }
         }
      }

      return copied;
   }

   /**
    * Lets the user pick a certificate store and copies this certificate into it; a cancelled
    * chooser shows no message.
    */
   @Override
   public boolean importCertificate() {
      CertChooser chooser = new CertChooser(this.keys.getCertRepView().getModel(), this.keys.frame);
      chooser.pack();
      chooser.show();
      PageKeys$CertStoreView storeView = (PageKeys$CertStoreView)chooser.getSelectedView();
      boolean copied = false;
      if(storeView != null) {
         copied = this.copyTo(storeView, (String)null, true, (char[])null);
      } else if(!chooser.isCancelled()) {
         this.keys.showInfoDialog(PageKeys.infoTitle, new String[]{PageKeys.nothingSelectedMessage});
      }

      return copied;
   }
}
