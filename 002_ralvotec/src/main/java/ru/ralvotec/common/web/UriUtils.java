package ru.ralvotec.common.web;

/**
 * URI path helpers.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * Joins path parts with exactly one "/" between them; null and empty parts are skipped.
     * E.g. ("", "/birt/", "/images/**") gives "/birt/images/**".
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (sb.length() == 0) {
                sb.append(part);
            } else {
                boolean endsWithSlash = sb.charAt(sb.length() - 1) == '/';
                boolean startsWithSlash = part.startsWith("/");
                if (endsWithSlash && startsWithSlash) {
                    sb.append(part, 1, part.length());
                } else if (endsWithSlash || startsWithSlash) {
                    sb.append(part);
                } else {
                    sb.append('/').append(part);
                }
            }
        }
        return sb.toString();
    }
}
