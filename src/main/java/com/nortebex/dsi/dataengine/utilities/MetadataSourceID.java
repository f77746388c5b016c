/*
 * Plain constants naming the catalog queries, each carrying no data; the restriction names those
 * queries take are the separate MetadataSourceColumnTag constants.
 */
package com.nortebex.dsi.dataengine.utilities;

/**
 * The catalog queries of DatabaseMetaData.
 */
public enum MetadataSourceID {
    TABLES,
    CATALOG_ONLY,
    SCHEMA_ONLY,
    TABLETYPE_ONLY,
    COLUMNS,
    PRIMARY_KEYS,
    FOREIGN_KEYS,
    TYPE_INFO,
    PROCEDURES,
    PROCEDURE_COLUMNS,
    FUNCTIONS,
    FUNCTION_COLUMNS,
    INDEX_INFO,
    BEST_ROW_IDENTIFIER,
    UDTS,
    COLUMN_PRIVILEGES,
    TABLE_PRIVILEGES,
    SUPER_TABLES,
    SUPER_TYPES,
    VERSION_COLUMNS,
    ATTRIBUTES,
    PSEUDO_COLUMNS
}
