/*
 * Command-line entry point that hands the first argument to a help, export or import command and
 * prints help as a fallback. main matches args[0] against commandNames and runs the command at the
 * same index in commands, printing any exception. Help runs when no name matched or the command
 * returned false. Each command calls selectPreferences to turn args[1] into a preference tree.
 */
package ru.ZalteVio.JCP.pref;

import java.util.ResourceBundle;

import ru.ZalteVio.JCP.JCP;

public class ConsoleConfig {
    static final ResourceBundle bundle = BundleLoader.loadBundle("ru.ZalteVio.JCP.pref.resources.panelres");
    private static final String[] commandNames = {"help", "export", "import"};
    /**
     * Must stay in the same order as commandNames, since main pairs the two arrays by index.
     */
    private static final PrefCommand[] commands = {new HelpCommand(),
            new ExportCommand(), new ImportCommand()};

    private ConsoleConfig() {}

    public static JCPPref selectPreferences(String[] args) throws Exception {
        JCPPref pref = new JCPPref(JCP.class);

        // args[0] is the command name, args[1] selects the preference tree
        if (args.length < 2)
            throw new Exception("Invalid argument");

        // For "sys" in any letter case, the tree built by new JCPPref(JCP.class) is kept. For
        // "user" it is swapped for JCPPref.getUser. Any other value throws.
        if (!args[1].equalsIgnoreCase("sys")) {
            if (!args[1].equalsIgnoreCase("user"))
                throw new Exception("Invalid argument");
            pref = JCPPref.getUser(JCP.class);
        }

        return pref;
    }

    public static void main(String[] args) {
        boolean executed = false;
        boolean validated = true;

        if (args.length > 0) {
            for (int i = 0; i < commandNames.length && !executed; i++) {
                if (args[0].equals(commandNames[i])) {
                    try {
                        validated = commands[i].execute(args);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    executed = true;
                }
            }
        }

        if (!executed || !validated) {
            try {
                new HelpCommand().execute(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
