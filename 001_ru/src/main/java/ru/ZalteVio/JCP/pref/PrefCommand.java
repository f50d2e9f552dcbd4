/*
 * Console command that receives the full argument array. Returning false asks the caller to show
 * help.
 */
package ru.ZalteVio.JCP.pref;

interface PrefCommand {
    boolean execute(String[] args) throws Exception;
}
