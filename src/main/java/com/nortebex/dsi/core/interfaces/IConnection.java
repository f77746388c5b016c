/*
 * Declares what the JDBC layer calls on a connection: property access by numeric id, connecting
 * and reporting settings through request maps, transactions and savepoints, closing, listeners and
 * client info. DSIConnection implements the property, client info, listener and reset methods and
 * leaves the rest to its subclass.
 */
package com.nortebex.dsi.core.interfaces;

import com.nortebex.dsi.core.utilities.ClientInfoData;
import com.nortebex.dsi.core.utilities.ConnSettingRequestMap;
import com.nortebex.dsi.core.utilities.ConnSettingResponseMap;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ClientInfoException;
import com.nortebex.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.Map;

/**
 * A DSI connection, as the JDBC layer drives it. Properties are read and written by id.
 */
public interface IConnection {
    /**
     * DSIConnection throws BadPropertyKeyException for an id that has no value instead of
     * returning null.
     */
    Variant getProperty(int key) throws ErrorException;

    /**
     * DSIConnection rejects a null value with BadAttrValException.
     */
    void setProperty(int key, Variant value) throws ErrorException;

    IStatement createStatement() throws ErrorException;

    void connect(ConnSettingRequestMap requestMap) throws ErrorException;

    ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap requestMap) throws ErrorException;

    void beginTransaction() throws ErrorException;

    void commit() throws ErrorException;

    void rollback() throws ErrorException;

    void createSavepoint(String savepointName) throws ErrorException;

    void releaseSavepoint(String savepointName) throws ErrorException;

    void rollback(String savepointName) throws ErrorException;

    void close();

    void disconnect();

    boolean isAlive();

    void reset() throws ErrorException;

    ILogger getConnectionLog();

    /**
     * DSIConnection never returns null: before a listener is set, warnings are kept and handed to
     * the first one set.
     */
    IWarningListener getWarningListener();

    void setWarningListener(IWarningListener listener);

    void setTransactionStateListener(ITransactionStateListener listener);

    /**
     * DSIConnection keeps values on the client only, and a null value removes the name.
     */
    void setClientInfoProperty(String name, String value) throws ClientInfoException;

    String getClientInfoProperty(String name);

    Map<String, ClientInfoData> getClientInfoProperties();

    void setNetworkTimeout(int networkTimeout) throws IOException;

    int getNetworkTimeout();

    /** Whether Timestamp parameters bound with a Calendar carry the Calendar's time zone. */
    boolean getAddTzToTimestampParameters();
}
