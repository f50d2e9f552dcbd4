package ru.ZalteVio.JCP.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Лицензия на криптопровайдер JCP.
 * <p>
 * Серийный номер проверяет правило изготовителя, которого в этом коде нет: поэтому ни один
 * серийный номер проверку не проходит, и работа, требующая лицензии, отклоняется.
 */
public class License extends AbstractLicense {

    /** Лицензия, сохранённая в настройках. */
    public License() throws IOException {
        super();
    }

    public License(String userName, String companyName, String serialNumber) {
        super(userName, companyName, serialNumber);
    }

    /** Сохранённая лицензия для проверки права работы с классом cls. */
    public static License forClass(Class cls) {
        try {
            return new License();
        } catch (IOException e) {
            JCPLogger.ignoredException(e);
            return new License(null, null, null);
        }
    }

    public static String getDefaultUserName() {
        String name = System.getProperty("user.name");
        return name == null ? "" : name;
    }

    /** Сведения о системе для страницы лицензии. */
    public static Properties sysInfo() {
        Properties p = new Properties();
        p.setProperty(resources.getString("panel.licensePage.OS.type"),
                System.getProperty("os.arch") + ", " + Runtime.getRuntime().availableProcessors());
        p.setProperty(resources.getString("panel.licensePage.lic.info"),
                System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
        return p;
    }

    @Override
    public void check() {
        if (serialNumber.length() == 0) {
            throw new LicenseException(resources.getString("panel.licensePage.noLicense"));
        }
        throw new LicenseException(resources.getString("panel.licensePage.invalidSerial"));
    }

    /**
     * Проверка целостности jar-файла класса: подписанные элементы читаются полностью,
     * испорченный элемент даёт SecurityException. Класс не из jar-файла не проверяется.
     */
    public void checkHashOnly() throws IOException {
        JarFile jar = JarChecker.getJAR(License.class);
        if (jar == null) {
            return;
        }
        try {
            byte[] buf = new byte[8192];
            for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                JarEntry entry = en.nextElement();
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buf) >= 0) {
                        // чтение проверяет хэш элемента по манифесту
                    }
                }
            }
        } finally {
            jar.close();
        }
    }

    /** Запрашивает у пользователя новую лицензию и сохраняет её. */
    public void setNewLicense() throws Exception {
        new LicenseRenewer().load();
    }
}
