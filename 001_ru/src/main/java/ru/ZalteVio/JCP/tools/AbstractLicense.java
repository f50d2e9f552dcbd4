/*
 * Holds a license of owner, organization and serial number, built from given values or from a byte
 * value read from system preferences, and saves it back only after the subclass check passes. The
 * stored value is the three fields joined by newlines in UTF-8, written by store and split again
 * by the no-argument constructor. Subclasses supply check; info reports its result together with
 * an install date kept under a "special" node, where each subclass has its own key built from its
 * simple class name.
 */
package ru.ZalteVio.JCP.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import ru.ZalteVio.JCP.pref.BundleLoader;
import ru.ZalteVio.JCP.pref.ConfigurationException;
import ru.ZalteVio.JCP.pref.JCPPref;

/**
 * Лицензия: владелец, организация и серийный номер, хранимые в системных
 * настройках; дата первой установки - в отдельном ("специальном") узле.
 */
public abstract class AbstractLicense {

    protected static final ResourceBundle resources =
            BundleLoader.getBundle("ru.ZalteVio.JCP.pref.resources.panelres");

    /** Узел настроек, где хранится лицензия. */
    final JCPPref node;

    protected String userName;
    protected String companyName;
    protected String serialNumber;

    protected AbstractLicense(String userName, String companyName, String serialNumber) {
        this.node = new JCPPref(getClass());
        // Null arguments become empty strings, so equals, hashCode and the stored text never meet
        // a null field.
        this.userName = userName == null ? "" : userName;
        this.companyName = companyName == null ? "" : companyName;
        this.serialNumber = serialNumber == null ? "" : serialNumber;
    }

    /**
     * Лицензия, сохранённая в настройках (пустая, если её нет).
     * @throws IOException если сохранённое значение испорчено.
     */
    protected AbstractLicense() throws IOException {
        this(null, null, null);
        byte[] stored = (byte[]) AccessController.doPrivileged(new LicenseReadAction(this));
        if (stored != null) {
            // The -1 limit keeps trailing empty parts: "Ivan\nOrg\n" gives three parts with an
            // empty serial, while without it only two would remain and the value would be
            // rejected.
            String[] parts = new String(stored, StandardCharsets.UTF_8).split("\n", -1);
            if (parts.length != 3) {
                throw new IOException("Stored license is damaged");
            }
            userName = parts[0];
            companyName = parts[1];
            serialNumber = parts[2];
        }
    }

    /** Имя значения лицензии в узле настроек. */
    protected String getPrefName() {
        // For a subclass named Foo this is "Foo_class_license", so each subclass uses a different
        // value name.
        return getClass().getSimpleName() + "_class_license";
    }

    /** Узел даты первой установки. */
    protected Preferences getSpecialNode() {
        // One node serves all subclasses; the per-class key from getInstDatePrefName keeps their
        // dates apart.
        return Preferences.systemNodeForPackage(AbstractLicense.class).node("special");
    }

    protected String getInstDatePrefName() {
        return getClass().getSimpleName() + "_class_installDate";
    }

    public String getUserName() {
        return userName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /** Можно ли записать лицензию в настройки. */
    public boolean isWriteAvailable() {
        return node.isWriteAvailable();
    }

    /** Дата первой установки; при первом обращении записывается текущая. */
    protected String getInstallDate() {
        String date = getSpecialNode().get(getInstDatePrefName(), null);
        if (date == null) {
            date = new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
            try {
                // A failed write is only logged; the caller still gets today's date, and later
                // calls compute it again until a write succeeds.
                AccessController.doPrivileged(new InstallDateWriteAction(this, date));
            } catch (RuntimeException e) {
                JCPLogger.ignoredException(e);
            }
        }
        return date;
    }

    /**
     * Проверка лицензии.
     * @throws LicenseException если лицензия не действует.
     */
    public abstract void check();

    /** Сохраняет лицензию после проверки серийного номера. */
    public void store() throws ConfigurationException {
        try {
            // check declares no throws, so LicenseException is unchecked; here it is rethrown as
            // the checked ConfigurationException, and nothing is written.
            check();
        } catch (LicenseException e) {
            throw new ConfigurationException(e.getMessage(), e);
        }
        node.putByteArray(getPrefName(),
                (userName + "\n" + companyName + "\n" + serialNumber).getBytes(StandardCharsets.UTF_8));
    }

    /** Сведения для страницы лицензии; ключи - подписи полей из panelres. */
    public Properties info() {
        Properties p = new Properties();
        p.setProperty(resources.getString("SerialLabel"), serialNumber);
        p.setProperty(resources.getString("OwnerLabel"), userName);
        p.setProperty(resources.getString("OrganLabel"), companyName);
        String state;
        try {
            check();
            // A passing check shows the bundle's "valid" text, a failing one shows the exception
            // message.
            state = resources.getString("panel.licensePage.valid");
        } catch (LicenseException e) {
            state = e.getMessage();
        }
        p.setProperty(resources.getString("TypeLabel"), state);
        p.setProperty(resources.getString("PeriodLabel"), "");
        p.setProperty(resources.getString("ProcLabel"), "");
        p.setProperty(resources.getString("FirstInstLabel"), getInstallDate());
        return p;
    }

    @Override
    public boolean equals(Object obj) {
        // The class is not compared, so instances of different subclasses with equal fields are
        // equal.
        if (!(obj instanceof AbstractLicense)) {
            return false;
        }
        AbstractLicense o = (AbstractLicense) obj;
        return userName.equals(o.userName) && companyName.equals(o.companyName)
                && serialNumber.equals(o.serialNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userName, companyName, serialNumber);
    }

    @Override
    public String toString() {
        return serialNumber + " " + userName + " " + companyName;
    }
}
