/*
 * Answers java.sql.DatabaseMetaData questions for a driver connection in three ways. Capability
 * and limit questions read a numbered property of the engine-side IConnection through property,
 * then text, yes, number or bits, and compare the code or mask it holds. A second group of methods
 * returns fixed values. Catalog questions go through metadata, which turns pairs of column tags
 * and values into a restriction map, runs it on a short-lived engine statement and wraps the
 * engine result set through the connection's object factory. getClientInfoProperties instead
 * builds its rows in memory. Engine failures are turned into an SQLException by toSQLException,
 * using the connection's warning listener.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.dsi.ProductVersion;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.core.utilities.ClientInfoData;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SDatabaseMetaData;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.jdbc.jdbc42.utilities.ClientInfoPropertiesResultSet;
import com.nortebex.support.ILogger;
import com.nortebex.utilities.MetaDataFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag.*;

/**
 * JDBC 4.2 database metadata. The constant answers are the connection properties the DSI
 * connection sets when it connects (ids and values as in ODBC SQLGetInfo: bitmasks, "Y"/"N",
 * enumerated codes); the catalog calls run the engine's metadata queries.
 */
public class S42DatabaseMetaData extends SDatabaseMetaData {
    // Connection property ids.
    private static final int ACCESSIBLE_PROCEDURES = 1;
    private static final int ACCESSIBLE_TABLES = 2;
    private static final int ALTER_TABLE = 6;
    private static final int BATCH_SUPPORT = 8;
    /** "Y" when the connection has catalogs (three-part naming). */
    private static final int CATALOG_NAME_SUPPORT = 9;
    private static final int CATALOG_NAME_SEPARATOR = 10;
    private static final int CATALOG_TERM = 11;
    private static final int CATALOG_USAGE = 12;
    private static final int COLUMN_ALIAS = 14;
    private static final int CONCAT_NULL_BEHAVIOR = 15;
    private static final int CONVERT_FUNCTIONS = 27;
    private static final int CORRELATION_NAME = 28;
    private static final int CURSOR_COMMIT_BEHAVIOR = 37;
    private static final int CURSOR_ROLLBACK_BEHAVIOR = 38;
    private static final int DATA_SOURCE_READ_ONLY = 40;
    private static final int DBMS_NAME = 41;
    private static final int DBMS_VER = 42;
    private static final int DEFAULT_TXN_ISOLATION = 45;
    private static final int EXPRESSIONS_IN_ORDERBY = 55;
    private static final int GROUP_BY = 56;
    private static final int IDENTIFIER_CASE = 57;
    private static final int IDENTIFIER_QUOTE_CHAR = 58;
    private static final int INTEGRITY = 61;
    private static final int LIKE_ESCAPE_CLAUSE = 63;
    private static final int MAX_BINARY_LITERAL_LEN = 65;
    private static final int MAX_CATALOG_NAME_LEN = 66;
    private static final int MAX_CHAR_LITERAL_LEN = 67;
    private static final int MAX_COLUMN_NAME_LEN = 68;
    private static final int MAX_COLUMNS_IN_GROUP_BY = 69;
    private static final int MAX_COLUMNS_IN_INDEX = 70;
    private static final int MAX_COLUMNS_IN_ORDER_BY = 71;
    private static final int MAX_COLUMNS_IN_SELECT = 72;
    private static final int MAX_COLUMNS_IN_TABLE = 73;
    private static final int MAX_CONCURRENT_ACTIVITIES = 74;
    private static final int MAX_CURSOR_NAME_LEN = 75;
    private static final int MAX_INDEX_SIZE = 77;
    private static final int MAX_PROCEDURE_NAME_LEN = 78;
    private static final int MAX_ROW_SIZE = 79;
    private static final int MAX_ROW_SIZE_INCLUDES_LONG = 80;
    private static final int MAX_SCHEMA_NAME_LEN = 81;
    private static final int MAX_STATEMENT_LEN = 82;
    private static final int MAX_TABLE_NAME_LEN = 83;
    private static final int MAX_TABLES_IN_SELECT = 84;
    private static final int MAX_USER_NAME_LEN = 85;
    private static final int MULT_RESULT_SETS = 86;
    private static final int MULTIPLE_ACTIVE_TXN = 87;
    private static final int NON_NULLABLE_COLUMNS = 88;
    private static final int NULL_COLLATION = 89;
    private static final int NUMERIC_FUNCTIONS = 90;
    private static final int ODBC_SQL_CONFORMANCE = 91;
    private static final int OJ_CAPABILITIES = 92;
    private static final int ORDER_BY_COLUMNS_IN_SELECT = 93;
    private static final int PROCEDURE_TERM = 96;
    private static final int PROCEDURES = 97;
    private static final int QUOTED_IDENTIFIER_CASE = 98;
    private static final int SCHEMA_TERM = 99;
    private static final int SCHEMA_USAGE = 100;
    private static final int SPECIAL_CHARACTERS = 102;
    private static final int SQL_CONFORMANCE = 103;
    private static final int STRING_FUNCTIONS = 104;
    private static final int SUBQUERIES = 105;
    private static final int SYSTEM_FUNCTIONS = 131;
    private static final int TIMEDATE_FUNCTIONS = 135;
    private static final int TXN_CAPABLE = 136;
    private static final int TXN_ISOLATION_OPTION = 137;
    private static final int UNION = 138;
    private static final int USER_NAME = 139;
    private static final int SEARCH_PATTERN_ESCAPE = 151;
    /**
     * The driver name is read from the connection like the other properties, while the driver
     * version numbers come from ProductVersion.
     */
    private static final int DRIVER_NAME = 169;

    /** Identifier case codes (properties 57 and 98). */
    private static final int IC_UPPER = 1;
    /**
     * Only these four identifier-case codes are tested; any other code makes every identifier-case
     * method answer false.
     */
    private static final int IC_LOWER = 2;
    private static final int IC_SENSITIVE = 3;
    private static final int IC_MIXED = 4;

    /** Transaction capability codes (property 136). */
    private static final int TC_DML = 1;
    /**
     * Code 0 means no transactions; it is tested only through the != 0 check in
     * supportsTransactions.
     */
    private static final int TC_ALL = 2;
    private static final int TC_DDL_COMMIT = 3;
    private static final int TC_DDL_IGNORE = 4;

    /** Cursor commit and rollback behaviour codes (properties 37 and 38). */
    private static final int CB_DELETE = 0;
    /**
     * Code 1 has no constant here. It makes the cursor methods answer false and the statement
     * methods answer true, since it is neither delete (0) nor preserve (2).
     */
    private static final int CB_PRESERVE = 2;

    /** Function names by bit of the function bitmasks (null: no JDBC name of its own). */
    private static final String[] NUMERIC_NAMES = {"ABS", "ACOS", "ASIN", "ATAN", "ATAN2", "CEILING", "COS", "COT", "EXP", "FLOOR", "LOG", "MOD", "SIGN", "SIN", "SQRT", "TAN", "PI", "RAND", "DEGREES", "LOG10", "POWER", "RADIANS", "ROUND", "TRUNCATE"};
    /**
     * Position 16 is null, so that bit adds no name even when set. For example, a string-function
     * mask of 0x10001 yields only "CONCAT".
     */
    private static final String[] STRING_NAMES = {"CONCAT", "INSERT", "LEFT", "LTRIM", "LENGTH", "LOCATE", "LCASE", "REPEAT", "REPLACE", "RIGHT", "RTRIM", "SUBSTRING", "UCASE", "ASCII", "CHAR", "DIFFERENCE", null, "SOUNDEX", "SPACE", "BIT_LENGTH", "CHAR_LENGTH", "CHARACTER_LENGTH", "OCTET_LENGTH", "POSITION"};
    /**
     * There are only three names, so any bit above 0x4 in the system-function mask is ignored.
     */
    private static final String[] SYSTEM_NAMES = {"USER", "DATABASE", "IFNULL"};
    private static final String[] TIMEDATE_NAMES = {"NOW", "CURDATE", "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "MONTH", "QUARTER", "WEEK", "YEAR", "CURTIME", "HOUR", "MINUTE", "SECOND", "TIMESTAMPADD", "TIMESTAMPDIFF", "DAYNAME", "MONTHNAME", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "EXTRACT"};

    /**
     * For supportsConvert(int, int): java.sql.Types code, id of the property listing what that
     * type converts to, and the bit that stands for the type in those lists.
     */
    private static final int[][] CONVERSIONS = {
        {Types.BIGINT, 106, 0x4000}, {Types.BINARY, 107, 0x400}, {Types.BIT, 108, 0x1000}, {Types.BOOLEAN, 108, 0x1000},
        {Types.CHAR, 109, 0x1}, {Types.DATE, 111, 0x8000}, {Types.DECIMAL, 112, 0x4}, {Types.DOUBLE, 113, 0x80},
        {Types.FLOAT, 114, 0x20}, {Types.INTEGER, 115, 0x8}, {Types.LONGVARBINARY, 118, 0x40000}, {Types.LONGVARCHAR, 119, 0x200},
        {Types.NUMERIC, 120, 0x2}, {Types.REAL, 121, 0x40}, {Types.SMALLINT, 122, 0x10}, {Types.TIME, 123, 0x10000},
        {Types.TIMESTAMP, 124, 0x20000}, {Types.TINYINT, 125, 0x2000}, {Types.VARBINARY, 126, 0x800}, {Types.VARCHAR, 127, 0x100},
        {Types.NCHAR, 128, 0x200000}, {Types.NVARCHAR, 130, 0x800000}};

    /**
     * The connection and logger go to SDatabaseMetaData; the m_connection and m_logger used below
     * are not declared in this class.
     */
    public S42DatabaseMetaData(SConnection connection, ILogger logger) throws SQLException {
        super(connection, logger);
    }

    // Connection and versions.

    public Connection getConnection() throws SQLException {
        return m_connection;
    }

    public String getURL() throws SQLException {
        // The URL is taken from the SConnection, not from an engine property.
        return m_connection.getURL();
    }

    public String getUserName() throws SQLException {
        // Every property-based answer is read afresh from the engine on each call; nothing here
        // caches property values.
        return text(USER_NAME);
    }

    public String getDatabaseProductName() throws SQLException {
        return text(DBMS_NAME);
    }

    public String getDatabaseProductVersion() throws SQLException {
        return text(DBMS_VER);
    }

    public int getDatabaseMajorVersion() throws SQLException {
        // Parsed out of the product version string; see serverVersion for the rule and for the
        // fall-back to 0.
        return serverVersion(1);
    }

    public int getDatabaseMinorVersion() throws SQLException {
        return serverVersion(2);
    }

    public String getDriverName() throws SQLException {
        return text(DRIVER_NAME);
    }

    public String getDriverVersion() throws SQLException {
        // The driver version comes from ProductVersion constants, not from an engine property, so
        // it does not depend on the connection.
        return ProductVersion.VER_PRODUCTVERSION;
    }

    public int getDriverMajorVersion() {
        return ProductVersion.VER_MAJOR;
    }

    public int getDriverMinorVersion() {
        return ProductVersion.VER_MINOR;
    }

    public int getJDBCMajorVersion() throws SQLException {
        // The JDBC version is fixed at 4.2 regardless of what the engine reports.
        return 4;
    }

    public int getJDBCMinorVersion() throws SQLException {
        return 2;
    }

    // Answers from the connection properties.

    public boolean allProceduresAreCallable() throws SQLException { return yes(ACCESSIBLE_PROCEDURES); }
    public boolean allTablesAreSelectable() throws SQLException { return yes(ACCESSIBLE_TABLES); }
    public boolean isReadOnly() throws SQLException { return yes(DATA_SOURCE_READ_ONLY); }
    /**
     * At most one of the four nullsAreSorted methods can answer true. Codes 0, 1, 2 and 4 map to
     * high, low, start and end, and any other code makes all four false.
     */
    public boolean nullsAreSortedHigh() throws SQLException { return 0 == number(NULL_COLLATION); }
    public boolean nullsAreSortedLow() throws SQLException { return 1 == number(NULL_COLLATION); }
    public boolean nullsAreSortedAtStart() throws SQLException { return 2 == number(NULL_COLLATION); }
    public boolean nullsAreSortedAtEnd() throws SQLException { return 4 == number(NULL_COLLATION); }
    /**
     * Only case-sensitive (3) counts as supporting mixed case. Mixed (4) instead means stored in
     * mixed case, so a connection reporting 4 answers false here and true from
     * storesMixedCaseIdentifiers.
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return IC_SENSITIVE == number(IDENTIFIER_CASE); }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return IC_UPPER == number(IDENTIFIER_CASE); }
    public boolean storesLowerCaseIdentifiers() throws SQLException { return IC_LOWER == number(IDENTIFIER_CASE); }
    public boolean storesMixedCaseIdentifiers() throws SQLException { return IC_MIXED == number(IDENTIFIER_CASE); }
    /**
     * The quoted-identifier methods apply the same four codes to property 98 instead of 57.
     */
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return IC_SENSITIVE == number(QUOTED_IDENTIFIER_CASE); }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return IC_UPPER == number(QUOTED_IDENTIFIER_CASE); }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return IC_LOWER == number(QUOTED_IDENTIFIER_CASE); }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return IC_MIXED == number(QUOTED_IDENTIFIER_CASE); }
    public String getIdentifierQuoteString() throws SQLException { return text(IDENTIFIER_QUOTE_CHAR); }
    /**
     * Each set bit i of the mask contributes NUMERIC_NAMES[i]. A mask of 0x5 gives "ABS,ASIN", and
     * a mask of 0 gives an empty string.
     */
    public String getNumericFunctions() throws SQLException { return functions(NUMERIC_FUNCTIONS, NUMERIC_NAMES); }
    public String getStringFunctions() throws SQLException { return functions(STRING_FUNCTIONS, STRING_NAMES); }
    public String getSystemFunctions() throws SQLException { return functions(SYSTEM_FUNCTIONS, SYSTEM_NAMES); }
    public String getTimeDateFunctions() throws SQLException { return functions(TIMEDATE_FUNCTIONS, TIMEDATE_NAMES); }
    /**
     * The escape and extra-name characters are returned as the engine's text, unchanged.
     */
    public String getSearchStringEscape() throws SQLException { return text(SEARCH_PATTERN_ESCAPE); }
    public String getExtraNameCharacters() throws SQLException { return text(SPECIAL_CHARACTERS); }
    /** ADD_COLUMN or ADD_COLUMN_SINGLE. */
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return bits(ALTER_TABLE, 0x1 | 0x20); }
    /** DROP_COLUMN, DROP_COLUMN_CASCADE or DROP_COLUMN_RESTRICT. */
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return bits(ALTER_TABLE, 0x2 | 0x400 | 0x800); }
    public boolean supportsColumnAliasing() throws SQLException { return yes(COLUMN_ALIAS); }
    /**
     * Only code 0 answers true; any other concatenation behaviour code answers false.
     */
    public boolean nullPlusNonNullIsNull() throws SQLException { return 0 == number(CONCAT_NULL_BEHAVIOR); }
    /**
     * Any non-zero conversion-function mask counts. Which types convert to which is asked through
     * supportsConvert(int, int).
     */
    public boolean supportsConvert() throws SQLException { return 0 != number(CONVERT_FUNCTIONS); }
    public boolean supportsTableCorrelationNames() throws SQLException { return 0 != number(CORRELATION_NAME); }
    /**
     * Only code 1 answers true. For example, code 2 answers true from
     * supportsTableCorrelationNames but false here.
     */
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return 1 == number(CORRELATION_NAME); }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return yes(EXPRESSIONS_IN_ORDERBY); }
    /**
     * The property says whether ORDER BY columns must be in the select list, so the answer is its
     * negation; any text other than "Y" gives true.
     */
    public boolean supportsOrderByUnrelated() throws SQLException { return !yes(ORDER_BY_COLUMNS_IN_SELECT); }
    /**
     * Code 0 means no GROUP BY support; the two methods below single out codes 2 and 3, and the
     * second reads the property twice.
     */
    public boolean supportsGroupBy() throws SQLException { return 0 != number(GROUP_BY); }
    /** GROUP_BY_NO_RELATION. */
    public boolean supportsGroupByUnrelated() throws SQLException { return 3 == number(GROUP_BY); }
    /** GROUP_BY_CONTAINS_SELECT or GROUP_BY_NO_RELATION. */
    public boolean supportsGroupByBeyondSelect() throws SQLException { return 2 == number(GROUP_BY) || 3 == number(GROUP_BY); }
    public boolean supportsLikeEscapeClause() throws SQLException { return yes(LIKE_ESCAPE_CLAUSE); }
    public boolean supportsMultipleResultSets() throws SQLException { return yes(MULT_RESULT_SETS); }
    public boolean supportsMultipleTransactions() throws SQLException { return yes(MULTIPLE_ACTIVE_TXN); }
    /**
     * Only code 1 answers true.
     */
    public boolean supportsNonNullableColumns() throws SQLException { return 1 == number(NON_NULLABLE_COLUMNS); }
    /**
     * The codes are ordered 0, 1, 2 (minimum, core, extended). Code 1 answers true here and false
     * from supportsExtendedSQLGrammar; minimum grammar is a fixed true further down.
     */
    public boolean supportsCoreSQLGrammar() throws SQLException { return 1 <= number(ODBC_SQL_CONFORMANCE); }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return 2 == number(ODBC_SQL_CONFORMANCE); }
    /**
     * The conformance codes 1, 2, 4 and 8 are compared as ordered levels. Code 2 answers true for
     * entry level and false for intermediate and full, and only 8 answers true for full.
     */
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return 1 <= number(SQL_CONFORMANCE); }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return 4 <= number(SQL_CONFORMANCE); }
    public boolean supportsANSI92FullSQL() throws SQLException { return 8 == number(SQL_CONFORMANCE); }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return yes(INTEGRITY); }
    /**
     * Any non-zero outer-join mask counts. supportsLimitedOuterJoins applies the same test, so the
     * two always agree.
     */
    public boolean supportsOuterJoins() throws SQLException { return 0 != number(OJ_CAPABILITIES); }
    /** OJ_FULL. */
    public boolean supportsFullOuterJoins() throws SQLException { return bits(OJ_CAPABILITIES, 0x4); }
    public boolean supportsLimitedOuterJoins() throws SQLException { return 0 != number(OJ_CAPABILITIES); }
    /**
     * The three terms and the catalog separator are the engine's text as is.
     */
    public String getSchemaTerm() throws SQLException { return text(SCHEMA_TERM); }
    public String getProcedureTerm() throws SQLException { return text(PROCEDURE_TERM); }
    public String getCatalogTerm() throws SQLException { return text(CATALOG_TERM); }
    public String getCatalogSeparator() throws SQLException { return text(CATALOG_NAME_SEPARATOR); }
    // Usage bits: DML 0x1, procedure invocation 0x2, table definition 0x4, index definition 0x8, privilege definition 0x10.
    public boolean supportsSchemasInDataManipulation() throws SQLException { return bits(SCHEMA_USAGE, 0x1); }
    /**
     * Each schema usage method tests one bit of property 100 on its own, so the five can answer
     * independently.
     */
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return bits(SCHEMA_USAGE, 0x2); }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return bits(SCHEMA_USAGE, 0x4); }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return bits(SCHEMA_USAGE, 0x8); }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return bits(SCHEMA_USAGE, 0x10); }
    /**
     * Catalog usage also requires catalog support. With CATALOG_NAME_SUPPORT "N", all five methods
     * answer false even when property 12 is 0x1F.
     */
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return catalogUsage(0x1); }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return catalogUsage(0x2); }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return catalogUsage(0x4); }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return catalogUsage(0x8); }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return catalogUsage(0x10); }
    public boolean supportsStoredProcedures() throws SQLException { return yes(PROCEDURES); }
    // Subquery bits: comparison 0x1, EXISTS 0x2, IN 0x4, quantified 0x8, correlated 0x10.
    public boolean supportsSubqueriesInComparisons() throws SQLException { return bits(SUBQUERIES, 0x1); }
    public boolean supportsSubqueriesInExists() throws SQLException { return bits(SUBQUERIES, 0x2); }
    public boolean supportsSubqueriesInIns() throws SQLException { return bits(SUBQUERIES, 0x4); }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return bits(SUBQUERIES, 0x8); }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return bits(SUBQUERIES, 0x10); }
    /**
     * UNION and UNION ALL are separate bits, so a mask of 0x2 answers false here and true from
     * supportsUnionAll.
     */
    public boolean supportsUnion() throws SQLException { return bits(UNION, 0x1); }
    public boolean supportsUnionAll() throws SQLException { return bits(UNION, 0x2); }
    /**
     * Worked codes: commit behaviour 2 answers true for both cursors and statements; 1 answers
     * false for cursors but true for statements; 0 answers false for both.
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return CB_PRESERVE == number(CURSOR_COMMIT_BEHAVIOR); }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return CB_PRESERVE == number(CURSOR_ROLLBACK_BEHAVIOR); }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return CB_DELETE != number(CURSOR_COMMIT_BEHAVIOR); }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return CB_DELETE != number(CURSOR_ROLLBACK_BEHAVIOR); }
    /**
     * Limits are passed through as the engine reports them. A 0 from the engine reaches the caller
     * as 0, which JDBC reads as no limit or unknown.
     */
    public int getMaxBinaryLiteralLength() throws SQLException { return number(MAX_BINARY_LITERAL_LEN); }
    public int getMaxCharLiteralLength() throws SQLException { return number(MAX_CHAR_LITERAL_LEN); }
    public int getMaxColumnNameLength() throws SQLException { return number(MAX_COLUMN_NAME_LEN); }
    public int getMaxColumnsInGroupBy() throws SQLException { return number(MAX_COLUMNS_IN_GROUP_BY); }
    public int getMaxColumnsInIndex() throws SQLException { return number(MAX_COLUMNS_IN_INDEX); }
    public int getMaxColumnsInOrderBy() throws SQLException { return number(MAX_COLUMNS_IN_ORDER_BY); }
    public int getMaxColumnsInSelect() throws SQLException { return number(MAX_COLUMNS_IN_SELECT); }
    public int getMaxColumnsInTable() throws SQLException { return number(MAX_COLUMNS_IN_TABLE); }
    public int getMaxCursorNameLength() throws SQLException { return number(MAX_CURSOR_NAME_LEN); }
    public int getMaxIndexLength() throws SQLException { return number(MAX_INDEX_SIZE); }
    public int getMaxSchemaNameLength() throws SQLException { return number(MAX_SCHEMA_NAME_LEN); }
    public int getMaxProcedureNameLength() throws SQLException { return number(MAX_PROCEDURE_NAME_LEN); }
    public int getMaxCatalogNameLength() throws SQLException { return number(MAX_CATALOG_NAME_LEN); }
    public int getMaxRowSize() throws SQLException { return number(MAX_ROW_SIZE); }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return yes(MAX_ROW_SIZE_INCLUDES_LONG); }
    public int getMaxStatementLength() throws SQLException { return number(MAX_STATEMENT_LEN); }
    /**
     * The statement limit is the engine's concurrent-activities count.
     */
    public int getMaxStatements() throws SQLException { return number(MAX_CONCURRENT_ACTIVITIES); }
    public int getMaxTableNameLength() throws SQLException { return number(MAX_TABLE_NAME_LEN); }
    public int getMaxTablesInSelect() throws SQLException { return number(MAX_TABLES_IN_SELECT); }
    public int getMaxUserNameLength() throws SQLException { return number(MAX_USER_NAME_LEN); }
    /** The codes are the java.sql.Connection TRANSACTION_* values. */
    public int getDefaultTransactionIsolation() throws SQLException { return number(DEFAULT_TXN_ISOLATION); }
    /**
     * Non-zero means some transaction support; the four methods below each match one capability
     * code exactly.
     */
    public boolean supportsTransactions() throws SQLException { return 0 != number(TXN_CAPABLE); }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return TC_ALL == number(TXN_CAPABLE); }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return TC_DML == number(TXN_CAPABLE); }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return TC_DDL_COMMIT == number(TXN_CAPABLE); }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return TC_DDL_IGNORE == number(TXN_CAPABLE); }
    /**
     * Any non-zero batch-support mask counts.
     */
    public boolean supportsBatchUpdates() throws SQLException { return 0 != number(BATCH_SUPPORT); }

    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // TRANSACTION_NONE is 0, so a bit test would always fail; it answers true only when the
        // connection reports no transactions. The other levels are single bits (for example,
        // TRANSACTION_READ_COMMITTED is 2) and are tested directly against the isolation-option
        // mask.
        return Connection.TRANSACTION_NONE == level ? !supportsTransactions() : bits(TXN_ISOLATION_OPTION, level);
    }

    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        // Both types must appear in CONVERSIONS. For example, INTEGER to VARCHAR reads property
        // 115 and tests bit 0x100; a type not in the table, such as Types.CLOB, answers false
        // without reading any property.
        int[] from = conversion(fromType);
        int[] to = conversion(toType);
        return null != from && null != to && bits(from[1], to[2]);
    }

    public int getResultSetHoldability() throws SQLException {
        // Holdability follows the commit behaviour: preserve (2) maps to HOLD_CURSORS_OVER_COMMIT,
        // and any other code maps to CLOSE_CURSORS_AT_COMMIT.
        return CB_PRESERVE == number(CURSOR_COMMIT_BEHAVIOR) ? ResultSet.HOLD_CURSORS_OVER_COMMIT : ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        // Only the single holdability reported above is supported; the other one answers false.
        return getResultSetHoldability() == holdability;
    }

    // Fixed answers.

    /** No keywords beyond SQL:2003. */
    public String getSQLKeywords() throws SQLException { return ""; }
    public boolean usesLocalFiles() throws SQLException { return false; }
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
    public boolean isCatalogAtStart() throws SQLException { return true; }
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    /** No limit known. */
    public int getMaxConnections() throws SQLException { return 0; }
    /**
     * Only forward-only result sets are supported, and only read-only with them. The visibility
     * and detection methods below answer false for every type.
     */
    public boolean supportsResultSetType(int type) throws SQLException { return ResultSet.TYPE_FORWARD_ONLY == type; }
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return ResultSet.TYPE_FORWARD_ONLY == type && ResultSet.CONCUR_READ_ONLY == concurrency; }
    public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
    public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
    public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
    public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
    public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
    public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
    public boolean updatesAreDetected(int type) throws SQLException { return false; }
    public boolean deletesAreDetected(int type) throws SQLException { return false; }
    public boolean insertsAreDetected(int type) throws SQLException { return false; }
    public boolean supportsSavepoints() throws SQLException { return true; }
    public boolean supportsNamedParameters() throws SQLException { return false; }
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    /**
     * sqlStateSQL is the DatabaseMetaData constant for SQL:2003-style SQLSTATE codes.
     */
    public int getSQLStateType() throws SQLException { return sqlStateSQL; }
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    public boolean supportsStatementPooling() throws SQLException { return false; }
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }

    // Catalog calls.

    public ResultSet getCatalogs() throws SQLException {
        // There are no restrictions, so the map passed to the engine is empty.
        return metadata(MetadataSourceID.CATALOG_ONLY);
    }

    public ResultSet getSchemas() throws SQLException {
        return metadata(MetadataSourceID.SCHEMA_ONLY);
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // A null catalog or pattern is still sent as a tag with a null value, unlike getSchemas(),
        // which sends no tags.
        return metadata(MetadataSourceID.SCHEMA_ONLY, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern);
    }

    public ResultSet getTableTypes() throws SQLException {
        return metadata(MetadataSourceID.TABLETYPE_ONLY);
    }

    /** The table types are passed comma-separated. */
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // For example, {"TABLE", "VIEW"} becomes "TABLE,VIEW". Null types become a null
        // restriction, while an empty array becomes an empty string.
        return metadata(MetadataSourceID.TABLES, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern, TABLE_NAME, tableNamePattern, TABLE_TYPE, null == types ? null : String.join(",", types));
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return metadata(MetadataSourceID.COLUMNS, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern, TABLE_NAME, tableNamePattern, COLUMN_NAME, columnNamePattern);
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return metadata(MetadataSourceID.PSEUDO_COLUMNS, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern, TABLE_NAME, tableNamePattern, COLUMN_NAME, columnNamePattern);
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return metadata(MetadataSourceID.COLUMN_PRIVILEGES, CATALOG_NAME, catalog, SCHEMA_NAME, schema, TABLE_NAME, table, COLUMN_NAME, columnNamePattern);
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return metadata(MetadataSourceID.TABLE_PRIVILEGES, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern, TABLE_NAME, tableNamePattern);
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return metadata(MetadataSourceID.SUPER_TABLES, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern, TABLE_NAME, tableNamePattern);
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return metadata(MetadataSourceID.PRIMARY_KEYS, CATALOG_NAME, catalog, SCHEMA_NAME, schema, TABLE_NAME, table);
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        // The int scope and boolean nullable are turned into text by String.valueOf in metadata;
        // for example, 1 becomes "1" and true becomes "true".
        return metadata(MetadataSourceID.BEST_ROW_IDENTIFIER, CATALOG_NAME, catalog, SCHEMA_NAME, schema, TABLE_NAME, table, SCOPE, scope, NULLABLE, nullable);
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return metadata(MetadataSourceID.VERSION_COLUMNS, CATALOG_NAME, catalog, SCHEMA_NAME, schema, TABLE_NAME, table);
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        // unique and approximate are sent as the text "true" or "false".
        return metadata(MetadataSourceID.INDEX_INFO, CATALOG_NAME, catalog, SCHEMA_NAME, schema, TABLE_NAME, table, UNIQUE, unique, APPROXIMATE, approximate);
    }

    /** The foreign keys of the given table. */
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return metadata(MetadataSourceID.FOREIGN_KEYS, FOREIGN_KEY_CATALOG_NAME, catalog, FOREIGN_KEY_SCHEMA_NAME, schema, FOREIGN_KEY_TABLE_NAME, table);
    }

    /** The foreign keys that refer to the given table. */
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return metadata(MetadataSourceID.FOREIGN_KEYS, PRIMARY_KEY_CATALOG_NAME, catalog, PRIMARY_KEY_SCHEMA_NAME, schema, PRIMARY_KEY_TABLE_NAME, table);
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        // Both sides of the relationship are restricted in one query: the primary-key tags take
        // the parent table and the foreign-key tags take the child table.
        return metadata(MetadataSourceID.FOREIGN_KEYS, PRIMARY_KEY_CATALOG_NAME, parentCatalog, PRIMARY_KEY_SCHEMA_NAME, parentSchema, PRIMARY_KEY_TABLE_NAME, parentTable,
                FOREIGN_KEY_CATALOG_NAME, foreignCatalog, FOREIGN_KEY_SCHEMA_NAME, foreignSchema, FOREIGN_KEY_TABLE_NAME, foreignTable);
    }

    public ResultSet getTypeInfo() throws SQLException {
        // Sent with no restrictions, so the engine returns its whole type list.
        return metadata(MetadataSourceID.TYPE_INFO);
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        return metadata(MetadataSourceID.PROCEDURES, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern, PROCEDURE_NAME, procedureNamePattern);
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return metadata(MetadataSourceID.PROCEDURE_COLUMNS, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern, PROCEDURE_NAME, procedureNamePattern, COLUMN_NAME, columnNamePattern);
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return metadata(MetadataSourceID.FUNCTIONS, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern, FUNCTION_NAME, functionNamePattern);
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return metadata(MetadataSourceID.FUNCTION_COLUMNS, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern, FUNCTION_NAME, functionNamePattern, COLUMN_NAME, columnNamePattern);
    }

    /** The type codes are passed comma-separated. */
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        // For example, {2002, 2003} becomes "2002,2003"; null types become a null restriction.
        return metadata(MetadataSourceID.UDTS, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern, TYPE_NAME, typeNamePattern,
                DATA_TYPE, null == types ? null : Arrays.stream(types).mapToObj(String::valueOf).collect(Collectors.joining(",")));
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return metadata(MetadataSourceID.SUPER_TYPES, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern, TYPE_NAME, typeNamePattern);
    }

    /** The attribute name pattern goes in COLUMN_NAME. */
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        return metadata(MetadataSourceID.ATTRIBUTES, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern, TYPE_NAME, typeNamePattern, COLUMN_NAME, attributeNamePattern);
    }

    /** The client info properties the connection knows, by name. */
    public ResultSet getClientInfoProperties() throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // Copying into a TreeMap orders the rows by the map's keys in natural order; only the
        // values are used.
        for (ClientInfoData data : new TreeMap<>(dsiConnection().getClientInfoProperties()).values()) {
            // The maximum length is widened to long to match the BIGINT column declared below.
            rows.add(new Object[] {data.getName(), (long) data.getMaxLength(), data.getDefaultValue(), data.getDescription()});
        }
        // There is one type per row column, in the same order as the Object[] built above.
        int[] types = {Types.VARCHAR, Types.BIGINT, Types.VARCHAR, Types.VARCHAR};
        // The rows are served from memory; no engine statement runs for this call.
        return new ClientInfoPropertiesResultSet(null, new S42Array.RowsResultSet(MetaDataFactory.createClientInfoPropertiesMetadata(), types, rows), m_logger);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return WrapperUtilities.unwrap(iface, this);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    /**
     * Runs a metadata query of the engine with the given restrictions (tag, value, tag, value,
     * ...; values as strings, null when not given).
     */
    private ResultSet metadata(MetadataSourceID sourceID, Object... restrictions) throws SQLException {
        // An EnumMap allows null values, so a null argument is sent as a tag mapped to null, which
        // is not the same as leaving the tag out.
        Map<MetadataSourceColumnTag, String> map = new EnumMap<>(MetadataSourceColumnTag.class);
        // Restrictions are read in pairs, so the array must have even length with a
        // MetadataSourceColumnTag at every even index, or the cast or index fails. A repeated tag
        // keeps its last value.
        for (int i = 0; i < restrictions.length; i += 2) {
            map.put((MetadataSourceColumnTag) restrictions[i], null == restrictions[i + 1] ? null : String.valueOf(restrictions[i + 1]));
        }
        IResultSet resultSet;
        IStatement statement = null;
        try {
            // A fresh statement is created for each query and is closed in the finally block
            // whether or not executeMetadata succeeds.
            statement = dsiConnection().createStatement();
            resultSet = statement.executeMetadata(sourceID, map);
        } catch (Exception e) {
            // Any exception, checked or unchecked, from creating the statement or running the
            // query becomes an SQLException.
            throw toSQLException(e);
        } finally {
            // The rows belong to the result set; the statement keeps nothing.
            if (null != statement) {
                statement.close();
            }
        }
        // The engine result set is wrapped by the connection's object factory, which is passed
        // this metadata object and the logger.
        return m_connection.getObjectFactory().newResultSet(this, (com.nortebex.dsi.dataengine.interfaces.future.IResultSet) resultSet, false, m_logger);
    }

    private IConnection dsiConnection() {
        // This is the engine-side connection inside the SConnection; every property read and
        // metadata query goes through it.
        return m_connection.getConnection();
    }

    private Variant property(int id) throws SQLException {
        try {
            // The engine is asked afresh on each call; nothing is cached here.
            return dsiConnection().getProperty(id);
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    private String text(int id) throws SQLException {
        // There is no null check: the text is whatever getString gives for the property.
        return property(id).getString();
    }

    private boolean yes(int id) throws SQLException {
        // The literal comes first, so a null text answers false instead of throwing. Only exactly
        // "Y" is true, so "y" or "Yes" count as false.
        return "Y".equals(text(id));
    }

    private int number(int id) throws SQLException {
        try {
            // A failure converting the value with getInt is turned into an SQLException here, and
            // so is a failed lookup passed up from property.
            return property(id).getInt();
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    private boolean bits(int id, int mask) throws SQLException {
        // True when any bit of the mask is set. For example, an ALTER_TABLE value of 0x20 tested
        // with mask 0x21 answers true.
        return 0 != (number(id) & mask);
    }

    /** Catalogs are usable only when the connection has them (three-part naming). */
    private boolean catalogUsage(int mask) throws SQLException {
        // The && short-circuits, so the usage property is not read when catalogs are not
        // supported.
        return yes(CATALOG_NAME_SUPPORT) && bits(CATALOG_USAGE, mask);
    }

    /** The names of the functions whose bits are set in the property. */
    private String functions(int id, String[] names) throws SQLException {
        // The mask is read once, then bit i is tested against names[i]. Bits at or above
        // names.length are ignored, as are set bits whose name is null.
        int mask = number(id);
        StringJoiner joiner = new StringJoiner(",");
        for (int i = 0; i < names.length; i++) {
            if (0 != (mask & (1 << i)) && null != names[i]) {
                joiner.add(names[i]);
            }
        }
        // With no matching bits the joiner yields an empty string, not null.
        return joiner.toString();
    }

    private static int[] conversion(int sqlType) {
        // Linear scan that takes the first row whose java.sql.Types code matches; unknown codes
        // give null. BIT and BOOLEAN share property 108 and bit 0x1000, so either reads the same
        // list.
        return Arrays.stream(CONVERSIONS).filter(c -> c[0] == sqlType).findFirst().orElse(null);
    }

    /** Part 1 (major) or 2 (minor) of the server version. */
    private int serverVersion(int part) throws SQLException {
        // The first digits-dot-digits run in the product version is used: "12.04.0001" gives 12
        // and 4, since parseInt drops the leading zero. A null version becomes the text "null",
        // which does not match.
        Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)").matcher(String.valueOf(getDatabaseProductVersion()));
        // Without a match, both the major and minor version answer 0.
        return matcher.find() ? Integer.parseInt(matcher.group(part)) : 0;
    }

    private SQLException toSQLException(Exception e) {
        // The converter is given the engine connection's warning listener and this object's logger
        // along with the exception.
        return ExceptionConverter.getInstance().toSQLException(e, dsiConnection().getWarningListener(), m_logger);
    }
}
