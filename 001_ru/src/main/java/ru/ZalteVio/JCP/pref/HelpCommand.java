/*
 * Prints the localized help text from ConsoleConfig's bundle, ignores its arguments and returns
 * true.
 */
package ru.ZalteVio.JCP.pref;

final class HelpCommand implements PrefCommand {
    @Override
    public boolean execute(String[] args) throws Exception {
        System.out.println(ConsoleConfig.bundle.
                           getString("consoleConfig.Help"));

        return true;
    }
}
