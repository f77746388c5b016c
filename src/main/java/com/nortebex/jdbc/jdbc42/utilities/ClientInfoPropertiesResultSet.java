/*
 * Wraps a forward-only result set for the client info properties call and gives it column metadata
 * built from a fixed factory definition. The metadata is made on first request and cached for
 * later calls.
 */
package com.nortebex.jdbc.jdbc42.utilities;

import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.common.SStatement;
import com.nortebex.jdbc.jdbc42.S42ForwardResultSet;
import com.nortebex.jdbc.jdbc42.S42ResultSetMetaData;
import com.nortebex.support.ILogger;
import com.nortebex.support.LogUtilities;
import com.nortebex.utilities.MetaDataFactory;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A special result set for the getClientInfoProperties() call.
 */
public class ClientInfoPropertiesResultSet extends S42ForwardResultSet{

  /**
   * Base constructor.
   */
  public ClientInfoPropertiesResultSet(SStatement parentStatement, IResultSet resultSet, ILogger logger) throws SQLException{
    super(parentStatement,resultSet,logger);
    // The column name map is built once here, at construction, before any row is read.
    initializeColumnNameMap();
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger, new Object[0]);
      // Runs on every call, before the cache check, so column initialization happens even when
      // cached metadata already exists.
      initializeColumnsIfNeeded();
      if (null == m_resultMetaData) {
        // The column list comes from the factory, not from the wrapped result set. It is stored in
        // the shared columns field so that it matches the metadata object built next.
        m_resultSetColumns = MetaDataFactory.createClientInfoPropertiesMetadata();
        m_resultMetaData = new S42ResultSetMetaData(m_resultSetColumns, m_logger, m_warningListener);
      }
      return m_resultMetaData;
    } catch (Exception e) {
      // Any failure, runtime exceptions included, reaches the caller as an SQLException.
      throw ExceptionConverter.getInstance().toSQLException(e, this.m_warningListener, m_logger);
    }
  }
}
