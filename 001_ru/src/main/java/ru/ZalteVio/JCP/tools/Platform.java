package ru.ZalteVio.JCP.tools;

/** Сведения о платформе, на которой работает JCP. */
public final class Platform {

    private static final String VM_VENDOR = String.valueOf(System.getProperty("java.vm.vendor"));

    public static final boolean isAndroid = VM_VENDOR.toLowerCase().contains("android")
        || String.valueOf(System.getProperty("java.vm.name")).toLowerCase().contains("dalvik");

    public static final boolean isIbm = VM_VENDOR.toUpperCase().contains("IBM");

    private Platform() {
    }

    /** Название, версия и архитектура ОС одной строкой. */
    public static String getOSNameEx() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version")
            + " (" + System.getProperty("os.arch") + ")";
    }
}
