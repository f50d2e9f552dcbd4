package ru.ZalteVio.JCP.tools.logger;

import ru.ZalteVio.JCP.tools.Platform;

public final class LoggingFactory {

    private LoggingFactory() {
    }

    /**
     * Creates logging interface depending of current runtime platform.
     * @return for Android it is <code>AndroidLogger</code> and <code>BasicLogger</code> for other platforms.
     */
    public static DefaultLoggerInterface createLogger(String name) {
        // The name passed in is used only for BasicLogger; AndroidLogger ignores it and always
        // logs under one fixed tag.
        return Platform.isAndroid ? new AndroidLogger() : new BasicLogger(name,null);
    }
}
