/*
 * Reports ODBC as the data access API and leaves subclasses to supply a charset and a byte-sized
 * maximum codepoint size for both the char and wide char kinds.
 */
package com.nortebex.dsi.core.utilities;

import java.nio.charset.Charset;

public abstract class OdbcContext extends DataAccessApiContext {

     /**
      * Final, so no subclass can report an API other than ODBC.
      */
     @Override
     final public Api GetApi() {
          return Api.ODBC;
     }

     abstract public Charset getSqlCCharEncoding();
     abstract public byte getSqlCCharMaxCodepointSize();
     abstract public Charset getSqlCWCharEncoding();
     abstract public byte getSqlCWCharMaxCodepointSize();
}
