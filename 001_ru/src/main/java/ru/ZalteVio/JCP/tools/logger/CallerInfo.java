/*
 * Holds the class and method names captureCaller read from one stack frame, plus the logger that
 * created it.
 */
package ru.ZalteVio.JCP.tools.logger;

class CallerInfo {
    public String className = null;
    public String methodName = null;
    final AndroidLogger logger;

    public CallerInfo(AndroidLogger logger, String c, String m) {
        this.logger = logger;
        className = c;
        methodName = m;
    }

}
