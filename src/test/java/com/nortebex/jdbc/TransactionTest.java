package com.nortebex.jdbc;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

class TransactionTest {
    private static int count(Connection conn, String table) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select count(*) from " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void rollbackUndoesAndCommitKeeps() throws SQLException {
        try (Connection conn = StandIn.connect(); Connection other = StandIn.connect();
             Statement st = conn.createStatement()) {
            st.executeUpdate("create table txn_commit (i int)");
            assertTrue(conn.getAutoCommit());
            conn.setAutoCommit(false);
            st.executeUpdate("insert into txn_commit values (1)");
            assertEquals(1, count(conn, "txn_commit"));
            conn.rollback();
            assertEquals(0, count(conn, "txn_commit"));
            st.executeUpdate("insert into txn_commit values (2)");
            assertEquals(0, count(other, "txn_commit"));
            conn.commit();
            assertEquals(1, count(other, "txn_commit"));
            // back to autocommit: each statement is seen at once
            conn.setAutoCommit(true);
            st.executeUpdate("insert into txn_commit values (3)");
            assertEquals(2, count(other, "txn_commit"));
            assertThrows(SQLException.class, conn::commit);
        }
    }

    @Test
    void savepoints() throws SQLException {
        try (Connection conn = StandIn.connect("autocommit", "false"); Statement st = conn.createStatement()) {
            assertFalse(conn.getAutoCommit());
            st.executeUpdate("create table txn_sp (i int)");
            conn.commit();
            st.executeUpdate("insert into txn_sp values (1)");
            Savepoint first = conn.setSavepoint();
            st.executeUpdate("insert into txn_sp values (2)");
            Savepoint named = conn.setSavepoint("named");
            st.executeUpdate("insert into txn_sp values (3)");
            conn.rollback(first);
            assertEquals(1, count(conn, "txn_sp"));
            // the later savepoint went with the rollback; the first stays usable
            assertEquals("3B001", assertThrows(SQLException.class, () -> conn.rollback(named)).getSQLState());
            st.executeUpdate("insert into txn_sp values (4)");
            conn.releaseSavepoint(first);
            assertThrows(SQLException.class, () -> conn.rollback(first));
            conn.commit();
            assertEquals(2, count(conn, "txn_sp"));
            // a commit ends the transaction and its savepoints
            Savepoint stale = conn.setSavepoint("stale");
            conn.commit();
            assertThrows(SQLException.class, () -> conn.releaseSavepoint(stale));
            // so does a commit the server runs from SQL text
            Savepoint bySql = conn.setSavepoint();
            st.execute("commit");
            assertThrows(SQLException.class, () -> conn.rollback(bySql));
            assertThrows(SQLException.class, () -> conn.setSavepoint("x").getSavepointId());
            conn.rollback();
        }
    }

    @Test
    void readOnlyAndIsolation() throws SQLException {
        try (Connection conn = StandIn.connect("readonly", "true", "transactionisolation", "serializable");
             Statement st = conn.createStatement()) {
            assertTrue(conn.isReadOnly());
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, conn.getTransactionIsolation());
            SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("create table txn_ro (i int)"));
            assertEquals("25006", e.getSQLState());
            conn.setReadOnly(false);
            assertFalse(conn.isReadOnly());
            st.executeUpdate("create table txn_ro (i int)");

            for (int level : new int[] {Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED,
                    Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE}) {
                conn.setTransactionIsolation(level);
                assertEquals(level, conn.getTransactionIsolation());
            }
            assertThrows(SQLException.class, () -> conn.setTransactionIsolation(Connection.TRANSACTION_NONE));
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, conn.getTransactionIsolation());
        }
        try (Connection conn = StandIn.connect("transactionisolation", "server_default")) {
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, conn.getTransactionIsolation());
        }
    }

    @Test
    void errorKeepsTransaction() throws SQLException {
        try (Connection conn = StandIn.connect("autocommit", "false"); Statement st = conn.createStatement()) {
            st.executeUpdate("create table txn_err (i int primary key)");
            conn.commit();
            st.executeUpdate("insert into txn_err values (1)");
            Savepoint sp = conn.setSavepoint();
            // a plain error keeps the transaction and its savepoints
            assertThrows(SQLException.class, () -> st.executeUpdate("insert into txn_err values (1)"));
            conn.rollback(sp);
            conn.commit();
            assertEquals(1, count(conn, "txn_err"));
        }
    }
}
