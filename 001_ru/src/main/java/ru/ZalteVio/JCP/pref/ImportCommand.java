/*
 * Checks the sys/user argument through ConsoleConfig.selectPreferences and then imports
 * preferences from the file named by args[2]. Without a file name it returns false, so
 * ConsoleConfig.main prints help.
 */
package ru.ZalteVio.JCP.pref;

import java.io.FileInputStream;

final class ImportCommand implements PrefCommand {
    @Override
    public boolean execute(String[] args) throws Exception {
        boolean validated = true;

        ConsoleConfig.selectPreferences(args);

        if (args.length > 2) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(args[2]);
                JCPPref.importPreferences(fis);
            } finally {
                if (fis != null)
                    fis.close();
            }
        } else
            validated = false;

        return validated;
    }
}
