/*
 * Builds the column descriptions for result sets the driver makes without a server query. Each
 * column differs only in name and type OID, and the helper fills every other ColumnDescription
 * argument with the same values.
 */
package com.nortebex.utilities;

import com.nortebex.dataengine.ColumnDescription;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Column descriptions of the result sets the driver builds itself.
 */
public final class MetaDataFactory {
    private MetaDataFactory() {
    }

    /** The columns of DatabaseMetaData.getClientInfoProperties. */
    public static List<ColumnDescription> createClientInfoPropertiesMetadata() {
        // The order of the list is the column order of the result set, so NAME is column 1.
        return Arrays.asList(column("NAME", ColumnDescription.VARCHAR), column("MAX_LEN", ColumnDescription.INTEGER), column("DEFAULT_VALUE", ColumnDescription.VARCHAR), column("DESCRIPTION", ColumnDescription.VARCHAR));
    }

    private static ColumnDescription column(String name, int typeOid) {
        return new ColumnDescription(name, typeOid, -1, 0, 0, 0, Collections.emptyList());
    }
}
