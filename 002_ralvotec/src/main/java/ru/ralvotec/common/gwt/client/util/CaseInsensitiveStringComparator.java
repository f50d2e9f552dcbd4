package ru.ralvotec.common.gwt.client.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders strings ignoring case (usable on the GWT client and the server).
 */
public class CaseInsensitiveStringComparator implements Comparator<String>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(String o1, String o2) {
        return o1.compareToIgnoreCase(o2);
    }
}
