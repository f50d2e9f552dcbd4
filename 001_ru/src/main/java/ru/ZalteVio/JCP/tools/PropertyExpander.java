/*
 * Expands ${...} references from left to right and copies the literal text between them. It fails
 * on the first unset property or on a ${ that has no closing brace.
 */
package ru.ZalteVio.JCP.tools;

/**
 * Подстановка системных свойств в строку: ${имя} заменяется значением свойства,
 * ${/} - разделителем имён файлов, ${:} - разделителем путей.
 */
public final class PropertyExpander {

    private PropertyExpander() {
    }

    /**
     * @throws ExpandException если свойство не задано или выражение не закрыто.
     */
    public static String expand(String value) throws ExpandException {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < value.length()) {
            int start = value.indexOf("${", i);
            if (start < 0) {
                sb.append(value, i, value.length());
                break;
            }
            // The name runs to the first } after ${, so nesting does not work: "${a${b}}" looks up
            // the property a${b and leaves a literal }.
            int end = value.indexOf('}', start);
            if (end < 0) {
                throw new ExpandException("Unterminated expression in " + value);
            }
            sb.append(value, i, start);
            String name = value.substring(start + 2, end);
            String prop;
            if ("/".equals(name)) {
                prop = java.io.File.separator;
            } else if (":".equals(name)) {
                prop = java.io.File.pathSeparator;
            } else {
                prop = System.getProperty(name);
            }
            if (prop == null) {
                throw new ExpandException("Property " + name + " is not set");
            }
            sb.append(prop);
            // e.g. "${user.home}${/}x" gives the user.home value, the file separator, then x.
            i = end + 1;
        }
        return sb.toString();
    }
}
