package com.nortebex.utilities;

import com.nortebex.dataengine.ColumnDescription;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Column descriptions of the result sets the driver builds itself.
 */
public final class MetaDataFactory {
    /** Protocol type codes (ColumnDescription). */
    private static final int INTEGER = 6;
    private static final int VARCHAR = 9;

    private MetaDataFactory() {
    }

    /** The columns of DatabaseMetaData.getClientInfoProperties. */
    public static List<ColumnDescription> createClientInfoPropertiesMetadata() {
        return Arrays.asList(column("NAME", VARCHAR), column("MAX_LEN", INTEGER), column("DEFAULT_VALUE", VARCHAR), column("DESCRIPTION", VARCHAR));
    }

    private static ColumnDescription column(String name, int typeOid) {
        return new ColumnDescription(name, typeOid, -1, 0, 0, 0, Collections.emptyList());
    }
}
