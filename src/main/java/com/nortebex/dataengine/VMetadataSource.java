package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.core.VStatement;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.ClientErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The query of one DatabaseMetaData catalog call: a SELECT over a view of the server's v_catalog
 * schema whose result has the columns JDBC specifies for the call, with every restriction passed
 * as a parameter. Patterns are matched with LIKE and backslash as escape.
 * <p>
 * Catalogs: the catalog columns hold the database name with three-part naming, else NULL. A
 * catalog restriction is ignored unless catalog filtering is strict; then a catalog other than the
 * connection's ("" without three-part naming) gives no rows.
 */
public class VMetadataSource {
    /**
     * Per source: view | columns | restrictions | order. A view "" means the server has no such
     * objects: the query has no FROM and gives no rows (for CATALOG_ONLY: one row with three-part
     * naming). Columns: NAME is the view's column of that name, NAME=column another of its columns,
     * $NAME the catalog, NAME# (no view) an INTEGER, else VARCHAR. Restrictions: TAG~column matches
     * a pattern, TAG:column a name, TAG@column one of a comma-separated list, TAG!column (when
     * the restriction is "true") keeps the rows where the boolean column is false.
     */
    private static final Map<MetadataSourceID, String[]> SOURCES = new EnumMap<>(MetadataSourceID.class);

    static {
        // PROCEDURES and FUNCTIONS share the routines view, so FUNCTION_NAME restricts
        // procedure_name.
        String routines = "SCHEMA_NAME~procedure_schem PROCEDURE_NAME~procedure_name FUNCTION_NAME~procedure_name";
        String routineOrder = "procedure_schem, procedure_name, specific_name";
        // Each row holds a source name, a view, columns, restrictions and an order, as the SOURCES
        // comment describes.
        String[][] sources = {
            {"TABLES", "tables", "$TABLE_CAT TABLE_SCHEM TABLE_NAME TABLE_TYPE REMARKS TYPE_CAT TYPE_SCHEM TYPE_NAME SELF_REFERENCING_COL_NAME REF_GENERATION",
                "SCHEMA_NAME~table_schem TABLE_NAME~table_name TABLE_TYPE@table_type", "table_type, table_schem, table_name"},
            {"CATALOG_ONLY", "", "$TABLE_CAT", "", ""},
            {"SCHEMA_ONLY", "schemas", "TABLE_SCHEM $TABLE_CATALOG", "SCHEMA_NAME~table_schem", "table_schem"},
            {"TABLETYPE_ONLY", "table_types", "TABLE_TYPE", "", "table_type"},
            {"COLUMNS", "columns", "$TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE TYPE_NAME COLUMN_SIZE BUFFER_LENGTH DECIMAL_DIGITS"
                + " NUM_PREC_RADIX NULLABLE REMARKS COLUMN_DEF SQL_DATA_TYPE SQL_DATETIME_SUB CHAR_OCTET_LENGTH ORDINAL_POSITION IS_NULLABLE"
                + " SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE SOURCE_DATA_TYPE IS_AUTOINCREMENT IS_GENERATEDCOLUMN",
                "SCHEMA_NAME~table_schem TABLE_NAME~table_name COLUMN_NAME~column_name", "table_schem, table_name, ordinal_position"},
            {"PRIMARY_KEYS", "primary_keys", "$TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME KEY_SEQ PK_NAME",
                "SCHEMA_NAME:table_schem TABLE_NAME:table_name", "column_name"},
            // Imported keys (one FK table) come by PK table, exported keys (one PK table) by FK table.
            {"FOREIGN_KEYS", "foreign_keys", "$PKTABLE_CAT PKTABLE_SCHEM PKTABLE_NAME PKCOLUMN_NAME $FKTABLE_CAT FKTABLE_SCHEM FKTABLE_NAME"
                + " FKCOLUMN_NAME KEY_SEQ UPDATE_RULE DELETE_RULE FK_NAME PK_NAME DEFERRABILITY",
                "PRIMARY_KEY_SCHEMA_NAME:pktable_schem PRIMARY_KEY_TABLE_NAME:pktable_name FOREIGN_KEY_SCHEMA_NAME:fktable_schem"
                + " FOREIGN_KEY_TABLE_NAME:fktable_name", "pktable_schem, pktable_name, fktable_schem, fktable_name, key_seq"},
            {"TYPE_INFO", "types", "TYPE_NAME DATA_TYPE PRECISION LITERAL_PREFIX LITERAL_SUFFIX CREATE_PARAMS NULLABLE CASE_SENSITIVE SEARCHABLE"
                + " UNSIGNED_ATTRIBUTE FIXED_PREC_SCALE AUTO_INCREMENT LOCAL_TYPE_NAME MINIMUM_SCALE MAXIMUM_SCALE SQL_DATA_TYPE SQL_DATETIME_SUB"
                + " NUM_PREC_RADIX", "", "data_type, type_name"},
            {"PROCEDURES", "routines", "$PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME RESERVED1 RESERVED2 RESERVED3 REMARKS PROCEDURE_TYPE SPECIFIC_NAME",
                routines, routineOrder},
            {"PROCEDURE_COLUMNS", "routine_columns", "$PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME COLUMN_NAME COLUMN_TYPE DATA_TYPE TYPE_NAME"
                + " PRECISION LENGTH SCALE RADIX NULLABLE REMARKS COLUMN_DEF SQL_DATA_TYPE SQL_DATETIME_SUB CHAR_OCTET_LENGTH ORDINAL_POSITION"
                + " IS_NULLABLE SPECIFIC_NAME", routines + " COLUMN_NAME~column_name", routineOrder + ", ordinal_position"},
            {"FUNCTIONS", "routines", "$FUNCTION_CAT FUNCTION_SCHEM=procedure_schem FUNCTION_NAME=procedure_name REMARKS FUNCTION_TYPE SPECIFIC_NAME",
                routines, routineOrder},
            {"FUNCTION_COLUMNS", "routine_columns", "$FUNCTION_CAT FUNCTION_SCHEM=procedure_schem FUNCTION_NAME=procedure_name COLUMN_NAME"
                + " COLUMN_TYPE=function_column_type DATA_TYPE TYPE_NAME PRECISION LENGTH SCALE RADIX NULLABLE REMARKS CHAR_OCTET_LENGTH"
                + " ORDINAL_POSITION IS_NULLABLE SPECIFIC_NAME", routines + " COLUMN_NAME~column_name", routineOrder + ", ordinal_position"},
            {"INDEX_INFO", "index_info", "$TABLE_CAT TABLE_SCHEM TABLE_NAME NON_UNIQUE INDEX_QUALIFIER INDEX_NAME TYPE ORDINAL_POSITION COLUMN_NAME"
                + " ASC_OR_DESC CARDINALITY PAGES FILTER_CONDITION", "SCHEMA_NAME:table_schem TABLE_NAME:table_name UNIQUE!non_unique",
                "non_unique, type, index_name, ordinal_position"},
            // Primary key columns, which are never null and identify a row for the session.
            {"BEST_ROW_IDENTIFIER", "best_row", "SCOPE COLUMN_NAME DATA_TYPE TYPE_NAME COLUMN_SIZE BUFFER_LENGTH DECIMAL_DIGITS PSEUDO_COLUMN",
                "SCHEMA_NAME:table_schem TABLE_NAME:table_name", "key_seq"},
            {"UDTS", "", "$TYPE_CAT TYPE_SCHEM TYPE_NAME CLASS_NAME DATA_TYPE# REMARKS BASE_TYPE#", "", ""},
            {"COLUMN_PRIVILEGES", "column_privileges", "$TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE",
                "SCHEMA_NAME:table_schem TABLE_NAME:table_name COLUMN_NAME~column_name", "column_name, privilege"},
            {"TABLE_PRIVILEGES", "table_privileges", "$TABLE_CAT TABLE_SCHEM TABLE_NAME GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE",
                "SCHEMA_NAME~table_schem TABLE_NAME~table_name", "table_schem, table_name, privilege"},
            {"SUPER_TABLES", "", "$TABLE_CAT TABLE_SCHEM TABLE_NAME SUPERTABLE_NAME", "", ""},
            {"SUPER_TYPES", "", "$TYPE_CAT TYPE_SCHEM TYPE_NAME $SUPERTYPE_CAT SUPERTYPE_SCHEM SUPERTYPE_NAME", "", ""},
            {"VERSION_COLUMNS", "", "SCOPE# COLUMN_NAME DATA_TYPE# TYPE_NAME COLUMN_SIZE# BUFFER_LENGTH# DECIMAL_DIGITS# PSEUDO_COLUMN#", "", ""},
            {"ATTRIBUTES", "", "$TYPE_CAT TYPE_SCHEM TYPE_NAME ATTR_NAME DATA_TYPE# ATTR_TYPE_NAME ATTR_SIZE# DECIMAL_DIGITS# NUM_PREC_RADIX#"
                + " NULLABLE# REMARKS ATTR_DEF SQL_DATA_TYPE# SQL_DATETIME_SUB# CHAR_OCTET_LENGTH# ORDINAL_POSITION# IS_NULLABLE SCOPE_CATALOG"
                + " SCOPE_SCHEMA SCOPE_TABLE SOURCE_DATA_TYPE#", "", ""},
            {"PSEUDO_COLUMNS", "", "$TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE# COLUMN_SIZE# DECIMAL_DIGITS# NUM_PREC_RADIX#"
                + " COLUMN_USAGE REMARKS CHAR_OCTET_LENGTH# IS_NULLABLE", "", ""}};
        // A name that is not a MetadataSourceID constant fails valueOf, and with it class
        // initialization.
        for (String[] source : sources) {
            SOURCES.put(MetadataSourceID.valueOf(source[0]), source);
        }
    }

    /**
     * Per connection, the columns and rows of the queries run in the last metadatacachelifetime
     * seconds, by query text and parameters, with the time they were read.
     */
    private static final Map<VConnection, Map<String, Object[]>> s_cache = Collections.synchronizedMap(new WeakHashMap<>());

    private final VConnection m_conn;
    private final String m_sql;
    private final DataWrapper[] m_parameters;
    private final List<String> m_values;

    /**
     * Builds the query for the source and restrictions (null values: not restricted). The
     * unqualified schema pattern and table name and queryShouldBeVFilter are not used: the
     * restrictions carry the names, and the views filter in SQL.
     */
    public VMetadataSource(VConnection conn, MetadataSourceID sourceID, Map<MetadataSourceColumnTag, String> params,
                           String unqualifiedSchemaPattern, String unqualifiedTableName, boolean queryShouldBeVFilter)
        throws ErrorException {
        m_conn = conn;
        String[] source = SOURCES.get(sourceID);
        String view = source[1];
        // Null without three-part naming; the catalog columns are then NULL.
        String catalog = conn.getUseThreePartNaming() ? conn.getDatabaseName() : null;
        List<String> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (String column : source[2].split(" ")) {
            // The result label: "$TABLE_CAT" gives TABLE_CAT, "DATA_TYPE#" gives DATA_TYPE, and
            // "FUNCTION_SCHEM=procedure_schem" gives FUNCTION_SCHEM.
            String name = column.replaceAll("^\\$|#$|=.*", "");
            if (column.startsWith("$")) {
                // Sent as a parameter and cast, so the column is VARCHAR even when the catalog is
                // NULL.
                sql.append("CAST(? AS VARCHAR)");
                values.add(catalog);
            } else if (view.isEmpty()) {
                // Typed NULLs give the column the type JDBC specifies, though no view supplies it.
                sql.append(column.endsWith("#") ? "CAST(NULL AS INTEGER)" : "CAST(NULL AS VARCHAR)");
            } else {
                // Without '=', indexOf gives -1 and the whole name is the view column;
                // "FUNCTION_NAME=procedure_name" selects procedure_name.
                sql.append(column.substring(column.indexOf('=') + 1));
            }
            // Quoted, so the label keeps its upper case.
            sql.append(" AS \"").append(name).append("\", ");
        }
        // Drops the last ", ".
        sql.setLength(sql.length() - 2);
        // Sources without a view give no rows. The exception is CATALOG_ONLY with three-part
        // naming, whose one row is the catalog.
        boolean empty = view.isEmpty() && !(sourceID == MetadataSourceID.CATALOG_ONLY && catalog != null);
        // "WHERE true" or "WHERE false", so every restriction can follow as " AND ...", e.g. "FROM
        // v_catalog.tables WHERE true AND table_schem LIKE ? ESCAPE '\'".
        sql.append(view.isEmpty() ? "" : " FROM v_catalog." + view).append(" WHERE ").append(!empty);
        for (Map.Entry<MetadataSourceColumnTag, String> restriction : params.entrySet()) {
            String value = restriction.getValue();
            // Any tag ending in CATALOG_NAME counts, the primary and foreign key ones included; a
            // null value does not restrict.
            if (value != null && restriction.getKey().name().endsWith("CATALOG_NAME") && conn.getUseStrictCatalogFiltering()
                    && !value.equals(catalog == null ? "" : catalog)) {
                sql.append(" AND FALSE");
            }
        }
        // With no restrictions the string is "", which splits to a single "" that is skipped
        // below.
        for (String restriction : source[3].split(" ", -1)) {
            // The lookahead keeps the operator with the column: "SCHEMA_NAME~table_schem" gives
            // "SCHEMA_NAME" and "~table_schem".
            String[] parts = restriction.split("(?=[~:@!])", 2);
            // The tag names in SOURCES must be MetadataSourceColumnTag constants.
            String value = parts.length < 2 ? null : params.get(MetadataSourceColumnTag.valueOf(parts[0]));
            if (value == null) {
                continue;
            }
            char op = parts[1].charAt(0);
            String column = parts[1].substring(1);
            if (op == '!') {
                // Any value other than "true" adds no condition.
                sql.append("true".equals(value) ? " AND NOT " + column : "");
            } else if (op == '@') {
                // Items are not trimmed. "TABLE,VIEW" gives "table_type IN (?, ?)" with TABLE and
                // VIEW, but "TABLE, VIEW" looks for " VIEW".
                String[] items = value.split(",");
                sql.append(" AND ").append(column).append(" IN (?").append(String.join("", Collections.nCopies(items.length - 1, ", ?"))).append(')');
                Collections.addAll(values, items);
            } else {
                // The value goes as given, so "_" and "%" match any character unless escaped with
                // a backslash.
                sql.append(" AND ").append(column).append(op == '~' ? " LIKE ? ESCAPE '\\'" : " = ?");
                values.add(value);
            }
        }
        m_sql = sql.append(source[4].isEmpty() ? "" : " ORDER BY " + source[4]).toString();
        m_values = values;
        // Every parameter, including a NULL catalog, is sent as VARCHAR.
        m_parameters = new DataWrapper[values.size()];
        try {
            for (int i = 0; i < m_parameters.length; i++) {
                m_parameters[i] = new DataWrapper();
                m_parameters[i].setData(Types.VARCHAR, values.get(i));
            }
        } catch (IncorrectTypeException e) {
            // Reported as a client error.
            throw new ClientErrorException(e.getMessage());
        }
    }

    /**
     * Runs the query on the statement; the rows are its one result. With a cache lifetime, the rows
     * of the same query read within it are given again.
     */
    @SuppressWarnings("unchecked")
    public IResultSet execute(VStatement statement) throws ErrorException {
        // Seconds to milliseconds; 0 or less turns the cache off.
        long lifetime = m_conn.getMetadataCacheLifetime() * 1000L;
        // The values are part of the key, so the same query with other restrictions is cached
        // separately, e.g. "...ORDER BY table_schem[null, public]".
        String key = m_sql + m_values;
        Map<String, Object[]> cache = s_cache.computeIfAbsent(m_conn, c -> new ConcurrentHashMap<>());
        Object[] cached = cache.get(key);
        // Stale entries are read again; with lifetime 0, every call runs the query.
        if (cached == null || System.currentTimeMillis() - (Long)cached[2] >= lifetime) {
            // One parameter set means the extended protocol; the first result holds the rows.
            VResultSet result = (VResultSet)statement.execute(m_sql, Collections.singletonList(m_parameters)).get(0);
            if (lifetime <= 0) {
                // Without a cache, the live result set is returned with its rows not yet read.
                return result;
            }
            // readAll holds every row in memory so the rows can be returned again; the time is
            // taken after reading.
            cached = new Object[] {result.getColumns(), result.readAll(), System.currentTimeMillis()};
            cache.put(key, cached);
        }
        // Every caller within the lifetime gets a result set over the same cached lists.
        return new VResultSet(m_conn, statement, (List<ColumnDescription>)cached[0], (List<byte[][]>)cached[1]);
    }
}
