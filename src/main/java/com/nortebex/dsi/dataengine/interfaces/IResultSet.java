package com.nortebex.dsi.dataengine.interfaces;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.support.exceptions.ErrorException;

import java.util.List;

/**
 * Rows of a result, read forward only. Column indexes are 0-based.
 */
public interface IResultSet {
    /**
     * A column's position in this list is the 0-based index that getData takes.
     */
    List<ColumnDescription> getColumns();

    boolean moveToNextRow() throws ErrorException;

    /**
     * Puts the value of a column of the current row into out (a SQL NULL sets out to null).
     * maxSize -1 reads all of it; returns true when more remains past maxSize.
     */
    boolean getData(int column, long offset, long maxSize, DataWrapper out) throws ErrorException, IncorrectTypeException;

    void close() throws ErrorException;
}
