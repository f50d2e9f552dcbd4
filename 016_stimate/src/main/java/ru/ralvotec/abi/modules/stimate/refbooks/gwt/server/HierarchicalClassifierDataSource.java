/*
 * Reads hierarchical classifier rows straight from a database table whose name is found through
 * the registry gateway. isHierarchicalClassifier decides eligibility from two registry entries and
 * the presence of the parent_id and is_terminal columns. load then returns one tree level per
 * call, either the roots or the children of a given parent, ordered by strcode. Each row becomes a
 * Record whose values follow the order of the requested field names.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.server;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.registry.RegistryGateway;
import ru.ralvotec.abi.gateway.registry.exception.RegEntryNotFoundException;
import ru.ralvotec.abi.gateway.salary.SalaryGateway;
import ru.ralvotec.abi.gateway.shared.GatewayException;

/**
 * Источник данных для иерархического классификатора из БД
 */
public class HierarchicalClassifierDataSource {
    /**
     * Each tree level is selected through parent_id, and is_terminal decides each row's leaf flag
     * and state, so a table needs both columns.
     */
    private static final String PARENT_ID_COLUMN = "parent_id";
    private static final String IS_TERMINAL_COLUMN = "is_terminal";
    private final DataSource dataSource;
    private final RegistryGateway registryGateway;

    public HierarchicalClassifierDataSource(DataSource dataSource,
                                            RegistryGateway registryGateway,
                                            SalaryGateway salaryGateway) {
        this.dataSource = dataSource;
        this.registryGateway = registryGateway;
    }

    /**
     * Returns true only when the classifier has a registry name, has a non-null Используемые буквы
     * entry, and its table has both tree columns. A missing registry entry gives false rather than
     * an exception.
     */
    public boolean isHierarchicalClassifier(String objType) {
        try {
            String objTypeName = getObjTypeName(objType);
            if (objTypeName == null)
                return false;
            String value = registryGateway.getClassifierEntryValue("cfgregs", objTypeName, "Используемые буквы");
            if (value == null)
                return false;
            return checkTableColumns(objType);
        } catch (RegEntryNotFoundException e) {
            return false;
        }
    }

    private boolean checkTableColumns(String objType) {
        String tableName = getTableName(objType);
        return checkColumnExist(tableName, PARENT_ID_COLUMN)
                && checkColumnExist(tableName, IS_TERMINAL_COLUMN);
    }

    /**
     * Builds a fresh JdbcTemplate on each call. Any DataAccessException is printed and counts as
     * the column being absent. Otherwise the first returned name must equal columnName exactly.
     */
    private boolean checkColumnExist(String tableName, String columnName) {
        JdbcTemplate template = new JdbcTemplate(dataSource);
        List<String> result;
        try {
            result = template.queryForList("SELECT column_name FROM information_schema.columns WHERE table_name=? and column_name=?",
                    String.class, tableName, columnName);
        } catch (DataAccessException e) {
            e.printStackTrace();
            return false;
        }
        return result.isEmpty() ? false : result.get(0).equals(columnName);
    }

    public RecordSet load(String module, String objType, String[] fields, String parentId) {
        JdbcTemplate template = new JdbcTemplate(dataSource);
        try {
            // A null parentId selects root rows with parent_id is null and binds no argument; any
            // other value is bound to the single placeholder.
            Object[] args = parentId == null ? new Object[0] : new Object[] {parentId};
            // The table name comes from the registry and is joined into the SQL text, while
            // parentId goes in only as a bound parameter.
            List<Record> records = template.query("select * from " + getTableName(objType) + " where " + PARENT_ID_COLUMN + (parentId == null ? " is null" : "=?")
                    + " order by strcode", new RowMapper<Record>() {
                @Override
                public Record mapRow(ResultSet rs, int rowNum) throws SQLException {
                    Record row = createRecord(rs, fields);
                    // Every row starts with state 128. A non-terminal row also gets bit 0x20,
                    // giving 160, while a row with is_terminal equal to 1 keeps 128.
                    row.setState(128);
                    // !!! Состоение 'Ветка'
                    if (1 != rs.getInt(IS_TERMINAL_COLUMN))
                        row.setState(row.getState() | 0x20);
                    // A row is a leaf only when is_terminal is exactly 1, so 0 or null both give a
                    // branch that can be expanded.
                    row.setLeaf(1 == rs.getInt(IS_TERMINAL_COLUMN));
                    return row;
                }

                private Record createRecord(ResultSet rs, String[] fields) throws SQLException {
                    Record r = new Record();
                    RecordValue[] data = new RecordValue[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        // Columns are looked up by the lower-cased field name, so a field named ID
                        // reads the id column. Non-null values are turned into strings and SQL
                        // null stays null.
                        Object val = rs.getObject(fields[i].toLowerCase());
                        data[i] = new RecordValue(null, val != null ? val.toString() : null);
                    }
                    r.setData(data);
                    return r;
                }
            }, args);
            RecordSet result = new RecordSet();
            result.setRecords(records.toArray(new Record[0]));
            // Attributes are set to the same field array used for the values, so a value's index
            // in each record matches its field name.
            result.setAttributes(fields);
            return result;
        } catch (BadSqlGrammarException e) {
            throw new GatewayException(e);
        }
    }

    /**
     * Looks up the Таблица registry entry under the classifier's registry name; the result is used
     * as the table name in load and in the column checks.
     */
    private String getTableName(String objType) {
        String name = getObjTypeName(objType);
        String tableName = registryGateway.getClassifierEntryValue("cfgregs", name, "Таблица");
        return tableName;
    }

    private String getObjTypeName(String objType) {
        return registryGateway.getClassifierName(objType);
    }
}
