/*
 * Represents one node for a certificate tree: either a certificate with a good or bad status icon,
 * or a named group without a certificate that uses the shared certificates icon. toString returns
 * the name, so a Swing tree or list shows it as the label.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.security.cert.X509Certificate;

import javax.swing.Icon;

class CertTreeItem {
    private String name;
    private Icon icon;
    private X509Certificate certificate = null;
    private boolean certificateless = false;

    CertTreeItem(
        X509Certificate certificate, String name, boolean goodOrBad) {
        this.certificate = certificate;
        this.name = name;
        icon = goodOrBad ?
            CertificateViewDialog.goodIcon :
            CertificateViewDialog.badIcon;
        certificateless = false;
    }

    CertTreeItem(String name) {
        this.name = name;
        this.icon = CertificateViewDialog.certificatesIcon;
        certificateless = true;
    }

    /**
     * True only for nodes made by the three-argument constructor; group nodes return null from
     * getCertificate.
     */
    boolean isCertificate() {
        return !certificateless;
    }

    public X509Certificate getCertificate() { return certificate;    }
    public String getName() { return name;}
    public String toString() { return name;}
    public Icon getIcon() { return icon;}
    public final void setIcon(Icon icon) { this.icon = icon; }

    public final void setName(String name) { this.name = name; }
}
