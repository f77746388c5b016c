package com.nortebex.jdbc;

import com.nortebex.stubs.StandInServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * One stand-in server for all tests, with a user for each password method.
 */
final class StandIn {
    /**
     * Started once per test JVM on port 0, so it takes any free port. It is never closed here.
     */
    static final StandInServer SERVER;

    static {
        try {
            SERVER = new StandInServer()
                    .addUser("dbadmin", "secret", "sha512")
                    .addUser("md5user", "md5pw", "md5")
                    .addUser("plainuser", "plainpw", "password")
                    .start(0);
        } catch (Exception e) {
            // If the server fails to start, class initialisation fails, and every test that
            // touches StandIn fails along with it.
            throw new ExceptionInInitializerError(e);
        }
    }

    private StandIn() {
    }

    /** jdbc:<subprotocol>://127.0.0.1:<port>/testdb, the subprotocol being DataSource's. */
    static String url() {
        return url(SERVER.getPort());
    }

    static String url(int port) {
        // The subprotocol is read from DataSource so these URLs follow whatever the driver
        // accepts.
        return "jdbc:" + new DataSource().getSubProtocol() + "://127.0.0.1:" + port + "/testdb";
    }

    static Connection connect(String... extra) throws SQLException {
        return connect(SERVER.getPort(), extra);
    }

    /** As dbadmin to the stand-in node on port, with extra properties (name, value, ...). */
    static Connection connect(int port, String... extra) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", "dbadmin");
        props.setProperty("password", "secret");
        // Extras are read as name/value pairs, and a trailing unpaired name is ignored. They are
        // set after user and password, so they can override them.
        for (int i = 0; i + 1 < extra.length; i += 2) {
            props.setProperty(extra[i], extra[i + 1]);
        }
        return DriverManager.getConnection(url(port), props);
    }
}
