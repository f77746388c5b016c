package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.support.exceptions.ErrorException;

import java.util.Map;

/**
 * The rows of one DatabaseMetaData catalog query (placeholder; the metadata job writes it).
 */
public class VMetadataSource {
    public VMetadataSource(VConnection conn, MetadataSourceID sourceID, Map<MetadataSourceColumnTag, String> params,
                           String unqualifiedSchemaPattern, String unqualifiedTableName, boolean queryShouldBeVFilter)
        throws ErrorException {
        throw new UnsupportedOperationException("TODO");
    }
}
