package com.nortebex.dsi.core.utilities;

/**
 * Target Context of JDBC Data Access API
 */
public abstract class JdbcContext extends DataAccessApiContext {

     @Override
     final public Api GetApi() {
          return Api.JDBC;
     }
}
