package com.nortebex.dsi.core.utilities;

/**
 * Target Context of OLEDB Data Access API
 */
public abstract class OledbContext extends DataAccessApiContext {

     @Override
     public Api GetApi() {
          return Api.OLEDB;
     }
}
