/*
 * Declares an empty package-private class with no members.
 */
package ru.ZalteVio.JCP.pref;

@SuppressWarnings({"UnusedDeclaration"})
class PrefHelper {
}
