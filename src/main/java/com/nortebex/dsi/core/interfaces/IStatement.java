package com.nortebex.dsi.core.interfaces;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

/**
 * A DSI statement: runs SQL on its parent connection.
 */
public interface IStatement {
    IConnection getParentConnection();

    /**
     * Parses sql on the server, so that getParameterColumns and getResultColumns describe it.
     */
    void prepare(String sql) throws ErrorException;

    /** The parameters of the prepared SQL, in order. */
    List<ColumnDescription> getParameterColumns();

    /** The columns the prepared SQL returns, or null when it returns no rows. */
    List<ColumnDescription> getResultColumns();

    /**
     * Runs sql: once without parameters when parameterSets is null, else once per parameter set
     * (a batch). Returns one element per result, in order: an IResultSet for rows, or a Long
     * update count. In a batch, a set that fails gives its ErrorException as its element and the
     * sets after it are not run.
     */
    List<Object> execute(String sql, List<DataWrapper[]> parameterSets) throws ErrorException;

    /**
     * Adds a parameter set to a batch of sql. Returns true when the set was sent at once (a
     * streaming batch insert, ended by the next execute(sql, empty list)), false when the caller
     * keeps it for execute.
     */
    boolean addBatch(String sql, DataWrapper[] parameters) throws ErrorException;

    /** Runs one of the catalog queries of DatabaseMetaData. */
    IResultSet executeMetadata(MetadataSourceID sourceID, Map<MetadataSourceColumnTag, String> restrictions) throws ErrorException;

    void setMaxRows(long maxRows);

    void setQueryTimeout(int seconds);

    void setWarningListener(IWarningListener listener);

    void cancel() throws ErrorException;

    void close();
}
