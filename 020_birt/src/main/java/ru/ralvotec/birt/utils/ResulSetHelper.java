/*
 * Reads column values by name from an ODA result set, looking up each name's index once and
 * caching it for later calls. Each getter wraps an OdaException in a RuntimeException naming the
 * column.
 */
package ru.ralvotec.birt.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Упрощение работы с IResultSet
 * <p>
 * getString(<name>)<br>
 * getDouble(<name>)<br>
 * ...<br>
 * </p>
 *
 */
public class ResulSetHelper {
    private final IResultSet rs;
    /**
     * Cache from column name to index, filled on first use of each name.
     */
    private final Map<String, Integer> columns = new HashMap<>();

    public ResulSetHelper(IResultSet rs) {
        this.rs = rs;
    }

    public String getString(String columnName) throws RuntimeException {
        try {
            return rs.getString(findColumn(columnName));
        } catch (OdaException e) {
            throw new RuntimeException("Error when getting " + columnName + " value", e);
        }
    }

    private Integer findColumn(String columnName) throws RuntimeException, OdaException {
        Integer columnIndex;
        // A cache hit skips the result set lookup entirely.
        if ((columnIndex = columns.get(columnName)) == null) {
            try {
                // findColumn already returns the 1-based ODA index.
                columnIndex = rs.findColumn(columnName);
            } catch (NoSuchElementException e) {
                // Rewrapped so the message names the missing column; a failed name is not cached,
                // so a retry looks it up again.
                throw new RuntimeException("Column " + columnName + " not exist", e);
            }
            columns.put(columnName, columnIndex);
        }
        return columnIndex;
    }

    public double getDouble(String columnName) {
        try {
            return rs.getDouble(findColumn(columnName));
        } catch (OdaException e) {
            throw new RuntimeException("Error when getting " + columnName + " value", e);
        }
    }

    public int getInt(String columnName) {
        try {
            return rs.getInt(findColumn(columnName));
        } catch (OdaException e) {
            throw new RuntimeException("Error when getting " + columnName + " value", e);
        }
    }

}
