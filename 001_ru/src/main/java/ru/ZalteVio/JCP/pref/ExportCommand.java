/*
 * Writes the selected preference subtree to the file named by args[2], or to standard output when
 * there is no third argument, and returns true whenever no exception is thrown.
 */
package ru.ZalteVio.JCP.pref;

import java.io.FileOutputStream;

final class ExportCommand implements PrefCommand {
    @Override
    public boolean execute(String[] args) throws Exception {
        JCPPref pref = ConsoleConfig.selectPreferences(args);
        if (args.length > 2) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(args[2]);
                pref.exportSubtree(fos);
            } finally {
                if (fos != null)
                    fos.close();
            }
        } else
            pref.exportSubtree(System.out);

        return true;
    }
}
