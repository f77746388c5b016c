-- The server's catalog views, which the driver's DatabaseMetaData queries read (one view per kind
-- of catalog query, columns named in lower case as the JDBC result columns). Run at start-up.
CREATE SCHEMA v_catalog;
CREATE ALIAS v_catalog.type_code FOR 'com.nortebex.stubs.StandInServer.typeCode';

-- The server's types (code as in RowDescription) with their java.sql.Types code.
CREATE VIEW v_catalog.types AS SELECT code, type_name, data_type, "precision", literal_prefix, literal_suffix,
    create_params, 1 AS nullable, code IN (8, 9, 115) AS case_sensitive, CASE WHEN code IN (8, 9, 115) THEN 3 ELSE 2 END AS searchable,
    FALSE AS unsigned_attribute, FALSE AS fixed_prec_scale, FALSE AS auto_increment, type_name AS local_type_name,
    0 AS minimum_scale, maximum_scale, CAST(NULL AS INT) AS sql_data_type, CAST(NULL AS INT) AS sql_datetime_sub,
    CASE WHEN code IN (6, 7, 16) THEN 10 END AS num_prec_radix
FROM (VALUES (5, 'BOOLEAN', 16, 1, NULL, NULL, NULL, 0), (6, 'INTEGER', -5, 19, NULL, NULL, NULL, 0),
    (7, 'FLOAT', 8, 15, NULL, NULL, NULL, 0), (8, 'CHAR', 1, 65000, '''', '''', 'length', 0),
    (9, 'VARCHAR', 12, 65000, '''', '''', 'max length', 0), (10, 'DATE', 91, 10, '''', '''', NULL, 0),
    (11, 'TIME', 92, 15, '''', '''', NULL, 6), (12, 'TIMESTAMP', 93, 26, '''', '''', NULL, 6),
    (13, 'TIMESTAMPTZ', 93, 32, '''', '''', NULL, 6), (14, 'INTERVAL', 1111, 65, '''', '''', NULL, 6),
    (15, 'TIMETZ', 92, 21, '''', '''', NULL, 6), (16, 'NUMERIC', 2, 1024, NULL, NULL, 'precision,scale', 1024),
    (17, 'VARBINARY', -3, 65000, '''', '''', 'max length', 0), (20, 'UUID', 1111, 36, '''', '''', NULL, 0),
    (115, 'LONG VARCHAR', -1, 32000000, '''', '''', 'max length', 0), (116, 'LONG VARBINARY', -4, 32000000, '''', '''', 'max length', 0),
    (117, 'BINARY', -2, 65000, '''', '''', 'length', 0), (300, 'ARRAY', 2003, 65000, NULL, NULL, NULL, 0),
    (301, 'ROW', 2002, 65000, NULL, NULL, NULL, 0))
    AS t(code, type_name, data_type, "precision", literal_prefix, literal_suffix, create_params, maximum_scale);

CREATE VIEW v_catalog.table_types AS SELECT * FROM (VALUES 'GLOBAL TEMPORARY', 'LOCAL TEMPORARY', 'SYSTEM TABLE', 'TABLE', 'VIEW')
    AS t(table_type);

CREATE VIEW v_catalog.tables AS SELECT table_schema AS table_schem, table_name,
    CASE WHEN table_schema IN ('information_schema', 'pg_catalog', 'v_catalog') THEN 'SYSTEM TABLE'
        WHEN table_type = 'BASE TABLE' THEN 'TABLE' ELSE table_type END AS table_type, remarks,
    CAST(NULL AS VARCHAR) AS type_cat, CAST(NULL AS VARCHAR) AS type_schem, CAST(NULL AS VARCHAR) AS type_name,
    CAST(NULL AS VARCHAR) AS self_referencing_col_name, CAST(NULL AS VARCHAR) AS ref_generation
FROM information_schema.tables;

CREATE VIEW v_catalog.schemas AS SELECT schema_name AS table_schem FROM information_schema.schemata;

CREATE VIEW v_catalog.columns AS SELECT c.table_schema AS table_schem, c.table_name, c.column_name, t.data_type, t.type_name,
    COALESCE(CASE WHEN c.character_maximum_length <= 2147483647 THEN c.character_maximum_length END, CASE WHEN c.numeric_precision_radix = 10 THEN c.numeric_precision END, t."precision") AS column_size,
    CAST(NULL AS INT) AS buffer_length, COALESCE(c.datetime_precision, c.numeric_scale) AS decimal_digits, t.num_prec_radix,
    CASE c.is_nullable WHEN 'YES' THEN 1 ELSE 0 END AS nullable, c.remarks, c.column_default AS column_def, t.sql_data_type,
    t.sql_datetime_sub, c.character_octet_length AS char_octet_length, c.ordinal_position, c.is_nullable,
    CAST(NULL AS VARCHAR) AS scope_catalog, CAST(NULL AS VARCHAR) AS scope_schema, CAST(NULL AS VARCHAR) AS scope_table,
    CAST(NULL AS INT) AS source_data_type, c.is_identity AS is_autoincrement,
    CASE c.is_generated WHEN 'NEVER' THEN 'NO' ELSE 'YES' END AS is_generatedcolumn
FROM information_schema.columns c JOIN v_catalog.types t ON t.code = v_catalog.type_code(c.data_type);

CREATE VIEW v_catalog.primary_keys AS SELECT k.table_schema AS table_schem, k.table_name, k.column_name,
    k.ordinal_position AS key_seq, c.constraint_name AS pk_name
FROM information_schema.table_constraints c JOIN information_schema.key_column_usage k
    ON k.constraint_schema = c.constraint_schema AND k.constraint_name = c.constraint_name
WHERE c.constraint_type = 'PRIMARY KEY';

-- Rule codes as DatabaseMetaData.importedKey*: cascade 0, restrict 1, set null 2, no action 3, set default 4; not deferrable 7.
CREATE VIEW v_catalog.foreign_keys AS SELECT p.table_schema AS pktable_schem, p.table_name AS pktable_name,
    p.column_name AS pkcolumn_name, f.table_schema AS fktable_schem, f.table_name AS fktable_name, f.column_name AS fkcolumn_name,
    f.ordinal_position AS key_seq,
    CASE r.update_rule WHEN 'CASCADE' THEN 0 WHEN 'RESTRICT' THEN 1 WHEN 'SET NULL' THEN 2 WHEN 'SET DEFAULT' THEN 4 ELSE 3 END AS update_rule,
    CASE r.delete_rule WHEN 'CASCADE' THEN 0 WHEN 'RESTRICT' THEN 1 WHEN 'SET NULL' THEN 2 WHEN 'SET DEFAULT' THEN 4 ELSE 3 END AS delete_rule,
    r.constraint_name AS fk_name, r.unique_constraint_name AS pk_name, 7 AS deferrability
FROM information_schema.referential_constraints r
    JOIN information_schema.key_column_usage f ON f.constraint_schema = r.constraint_schema AND f.constraint_name = r.constraint_name
    JOIN information_schema.key_column_usage p ON p.constraint_schema = r.unique_constraint_schema
        AND p.constraint_name = r.unique_constraint_name AND p.ordinal_position = f.position_in_unique_constraint;

-- Index type 3 = DatabaseMetaData.tableIndexOther.
CREATE VIEW v_catalog.index_info AS SELECT table_schema AS table_schem, table_name, NOT is_unique AS non_unique,
    CAST(NULL AS VARCHAR) AS index_qualifier, index_name, 3 AS type, ordinal_position, column_name,
    CASE ordering_specification WHEN 'DESC' THEN 'D' ELSE 'A' END AS asc_or_desc, CAST(0 AS BIGINT) AS cardinality,
    CAST(0 AS BIGINT) AS pages, CAST(NULL AS VARCHAR) AS filter_condition
FROM information_schema.index_columns;

-- Scope 2 = bestRowSession, pseudo column 1 = bestRowNotPseudo.
CREATE VIEW v_catalog.best_row AS SELECT k.table_schem, k.table_name, k.key_seq, 2 AS scope, c.column_name, c.data_type,
    c.type_name, c.column_size, c.buffer_length, c.decimal_digits, 1 AS pseudo_column
FROM v_catalog.primary_keys k JOIN v_catalog.columns c
    ON c.table_schem = k.table_schem AND c.table_name = k.table_name AND c.column_name = k.column_name;

-- Procedure type 1 = no result, 2 = returns a result; function type 1 = functionNoTable.
CREATE VIEW v_catalog.routines AS SELECT routine_schema AS procedure_schem, routine_name AS procedure_name,
    CAST(NULL AS VARCHAR) AS reserved1, CAST(NULL AS VARCHAR) AS reserved2, CAST(NULL AS VARCHAR) AS reserved3, remarks,
    CASE WHEN data_type IS NULL THEN 1 ELSE 2 END AS procedure_type, 1 AS function_type, specific_name
FROM information_schema.routines;

-- Column type: parameters 1 (in), the result 5 (procedureColumnReturn) or 4 (functionReturn); nullable 2 = unknown.
CREATE VIEW v_catalog.routine_columns AS SELECT r.routine_schema AS procedure_schem, r.routine_name AS procedure_name,
    a.column_name, a.column_type, CASE a.column_type WHEN 5 THEN 4 ELSE 1 END AS function_column_type, t.data_type, t.type_name,
    COALESCE(a.character_maximum_length, CASE WHEN a.numeric_precision_radix = 10 THEN a.numeric_precision END, t."precision") AS "precision",
    COALESCE(a.character_octet_length, t."precision") AS length, a.numeric_scale AS scale, t.num_prec_radix AS radix,
    2 AS nullable, CAST(NULL AS VARCHAR) AS remarks, CAST(NULL AS VARCHAR) AS column_def, t.sql_data_type, t.sql_datetime_sub,
    a.character_octet_length AS char_octet_length, a.ordinal_position, '' AS is_nullable, r.specific_name
FROM information_schema.routines r JOIN (
    SELECT specific_schema, specific_name, parameter_name AS column_name, 1 AS column_type, ordinal_position, data_type,
        character_maximum_length, character_octet_length, numeric_precision, numeric_precision_radix, numeric_scale
    FROM information_schema.parameters
    UNION ALL SELECT specific_schema, specific_name, '', 5, 0, data_type,
        character_maximum_length, character_octet_length, numeric_precision, numeric_precision_radix, numeric_scale
    FROM information_schema.routines WHERE data_type IS NOT NULL) a
    ON a.specific_schema = r.specific_schema AND a.specific_name = r.specific_name
JOIN v_catalog.types t ON t.code = v_catalog.type_code(a.data_type);

CREATE VIEW v_catalog.table_privileges AS SELECT table_schema AS table_schem, table_name, grantor, grantee,
    privilege_type AS privilege, is_grantable FROM information_schema.table_privileges;

CREATE VIEW v_catalog.column_privileges AS SELECT table_schema AS table_schem, table_name, column_name, grantor, grantee,
    privilege_type AS privilege, is_grantable FROM information_schema.column_privileges;
