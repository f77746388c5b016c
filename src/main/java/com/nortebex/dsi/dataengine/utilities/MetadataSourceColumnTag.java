package com.nortebex.dsi.dataengine.utilities;

/**
 * Names of the restrictions (arguments) a catalog query of MetadataSourceID takes.
 */
public enum MetadataSourceColumnTag {
    /**
     * Appending keeps existing ordinal() values; inserting or reordering shifts them.
     */
    CATALOG_NAME,
    SCHEMA_NAME,
    TABLE_NAME,
    TABLE_TYPE,
    COLUMN_NAME,
    PROCEDURE_NAME,
    FUNCTION_NAME,
    TYPE_NAME,
    PRIMARY_KEY_CATALOG_NAME,
    PRIMARY_KEY_SCHEMA_NAME,
    PRIMARY_KEY_TABLE_NAME,
    FOREIGN_KEY_CATALOG_NAME,
    FOREIGN_KEY_SCHEMA_NAME,
    FOREIGN_KEY_TABLE_NAME,
    UNIQUE,
    APPROXIMATE,
    SCOPE,
    NULLABLE,
    DATA_TYPE
}
