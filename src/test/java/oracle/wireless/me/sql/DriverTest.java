/*
 * Tests the library's public calls end to end against StandInServer, started once for the class on
 * a free loopback port. Every test shares one H2 in-memory database kept alive by
 * DB_CLOSE_DELAY=-1, so tables outlive the test that made them and each test must use its own
 * table names. Failures are told apart only by the SQLException message, which assertFails
 * compares with a JDBCConstants value.
 */
package oracle.wireless.me.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Each job of the library as a caller uses it, against the stand-in server on a free loopback
 * port, with an in-memory database and chunks of two rows.
 */
public class DriverTest {

  private static StandInServer _server;

  @BeforeClass
  public static void startServer() throws Exception {
    _server = serve("jdbc:h2:mem:drivertest;DB_CLOSE_DELAY=-1");
  }

  @AfterClass
  public static void stopServer() throws Exception {
    _server.close();
  }

  @Before
  public void pointAtServer() {
    // Runs before every test because connectFailures re-points the driver at other ports; without
    // it, later tests would use those ports.
    DriverManager.init("socket://127.0.0.1:" + _server.getPort());
  }

  @Test
  public void connectGivesWorkingConnection() throws Exception {
    Connection conn = DriverManager.getConnection();
    assertEquals(0, conn.createStatement().executeUpdate("CREATE TABLE CONNECTED (ID INT)"));
  }

  @Test
  public void connectFailures() throws Exception {
    int freePort;
    // Port 0 gets a free port and the socket is closed at once, so nothing listens there and
    // connecting gives CHANNEL_ERROR.
    try (ServerSocket probe = new ServerSocket(0)) {
      freePort = probe.getLocalPort();
    }
    DriverManager.init("socket://127.0.0.1:" + freePort);
    assertFails(JDBCConstants.CHANNEL_ERROR, DriverManager::getConnection);

    // IFEXISTS=TRUE makes H2 refuse to open a file database that does not exist, so the server's
    // CONNECT throws, sends the failure header, and the client reports CONNECT_ERROR.
    StandInServer noDatabase = serve("jdbc:h2:./target/missing;IFEXISTS=TRUE");
    try {
      DriverManager.init("socket://127.0.0.1:" + noDatabase.getPort());
      assertFails(JDBCConstants.CONNECT_ERROR, DriverManager::getConnection);
    } finally {
      noDatabase.close();
    }
  }

  @Test
  public void createStatement() throws Exception {
    Connection conn = DriverManager.getConnection();
    Statement stmt = conn.createStatement();
    ResultSet rs = stmt.executeQuery("SELECT 'one'");
    assertTrue(rs.next());
    assertEquals("one", rs.getString(1));

    conn.close();
    assertFails(JDBCConstants.STMT_CREATE_ERROR, conn::createStatement);
  }

  @Test
  public void executeUpdateCounts() throws Exception {
    Statement stmt = DriverManager.getConnection().createStatement();
    stmt.executeUpdate("CREATE TABLE COUNTED (ID INT, NAME VARCHAR(10))");
    assertEquals(1, stmt.executeUpdate("INSERT INTO COUNTED VALUES (1, 'a')"));
    stmt.executeUpdate("INSERT INTO COUNTED VALUES (2, 'b')");
    stmt.executeUpdate("INSERT INTO COUNTED VALUES (3, 'c')");
    // Only IDs 2 and 3 match ID > 1, so the count is 2.
    assertEquals(2, stmt.executeUpdate("UPDATE COUNTED SET NAME = 'z' WHERE ID > 1"));
  }

  @Test
  public void executeUpdateFailures() throws Exception {
    Statement stmt = DriverManager.getConnection().createStatement();
    // Null and empty SQL both give INVALIDSQL_ERROR, while SQL that the database rejects gives
    // EXECU_FAILED_ERROR.
    assertFails(JDBCConstants.INVALIDSQL_ERROR, () -> stmt.executeUpdate(null));
    assertFails(JDBCConstants.INVALIDSQL_ERROR, () -> stmt.executeUpdate(""));
    assertFails(JDBCConstants.EXECU_FAILED_ERROR, () -> stmt.executeUpdate("INSERT INTO NOWHERE VALUES (1)"));
  }

  @Test
  public void queryReadsAllChunksInOrder() throws Exception {
    Statement stmt = DriverManager.getConnection().createStatement();
    stmt.executeUpdate("CREATE TABLE CHUNKED (ID INT, NAME VARCHAR(10))");
    for (int i = 1; i <= 5; i++) {
      stmt.executeUpdate("INSERT INTO CHUNKED VALUES (" + i + ", 'row" + i + "')");
    }
    // With two rows per chunk, the five rows arrive as chunks of 2, 2 and 1. The short last chunk
    // makes the server close its result. The second false checks that next stays false after the
    // end.
    ResultSet rs = stmt.executeQuery("SELECT ID, NAME FROM CHUNKED ORDER BY ID");
    for (int i = 1; i <= 5; i++) {
      assertTrue(rs.next());
      // Every value comes back as a string because the server sends getString for each column.
      assertEquals(String.valueOf(i), rs.getString(1));
      assertEquals("row" + i, rs.getString(2));
    }
    assertFalse(rs.next());
    assertFalse(rs.next());
  }

  @Test
  public void queryFailures() throws Exception {
    Statement stmt = DriverManager.getConnection().createStatement();
    ResultSet rs = stmt.executeQuery("SELECT 'a', 'b'");
    // Reading before the first next gives BEG_OF_RS_ERROR. Columns start at 1, so 0 and 3 are out
    // of range for two columns. Reading after next returns false gives END_OF_RS_ERROR.
    assertFails(JDBCConstants.BEG_OF_RS_ERROR, () -> rs.getString(1));
    assertTrue(rs.next());
    assertFails(JDBCConstants.INVALID_COL_INDEX, () -> rs.getString(0));
    assertFails(JDBCConstants.INVALID_COL_INDEX, () -> rs.getString(3));
    assertFalse(rs.next());
    assertFails(JDBCConstants.END_OF_RS_ERROR, () -> rs.getString(1));
    assertFails(JDBCConstants.EXECQ_FAILED_ERROR, () -> stmt.executeQuery("SELECT * FROM NOWHERE"));
  }

  @Test
  public void commitAndRollback() throws Exception {
    Connection conn = DriverManager.getConnection();
    Statement stmt = conn.createStatement();
    stmt.executeUpdate("CREATE TABLE KEPT (NAME VARCHAR(10))");
    stmt.executeUpdate("INSERT INTO KEPT VALUES ('undone')");
    // The server turns off auto-commit, so rollback undoes the insert. The table itself must
    // survive the rollback, or the query below would fail.
    conn.rollback();
    assertFalse(stmt.executeQuery("SELECT NAME FROM KEPT").next());

    stmt.executeUpdate("INSERT INTO KEPT VALUES ('done')");
    conn.commit();
    // A second connection sees only the committed row.
    ResultSet seen = DriverManager.getConnection().createStatement().executeQuery("SELECT NAME FROM KEPT");
    assertTrue(seen.next());
    assertEquals("done", seen.getString(1));
    assertFalse(seen.next());

    conn.close();
    // On a closed connection, commit gives CINVALID_ERROR but rollback gives ROLLBK_ERROR.
    assertFails(JDBCConstants.CINVALID_ERROR, conn::commit);
    assertFails(JDBCConstants.ROLLBK_ERROR, conn::rollback);
  }

  @Test
  public void statementClose() throws Exception {
    Statement stmt = DriverManager.getConnection().createStatement();
    stmt.close();
    assertFails(JDBCConstants.SINVALID_ERROR, () -> stmt.executeQuery("SELECT 1"));
  }

  @Test
  public void connectionClose() throws Exception {
    Connection conn = DriverManager.getConnection();
    Statement stmt = conn.createStatement();
    conn.close();
    // Statements of a closed connection fail as well. The server drops a connection's cursors when
    // it closes that connection.
    assertFails(JDBCConstants.CINVALID_ERROR, () -> stmt.executeUpdate("CREATE TABLE LATE (ID INT)"));
  }

  @Test
  public void chainsExceptions() {
    SQLException first = new SQLException("first");
    SQLException second = new SQLException("second");
    SQLException third = new SQLException("third");
    // The second call adds third after second at the end of the chain instead of replacing second.
    first.setNextException(second);
    first.setNextException(third);
    assertSame(second, first.getNextException());
    assertSame(third, second.getNextException());
    assertNull(third.getNextException());
  }

  private static StandInServer serve(String jdbcUrl) throws Exception {
    // Port 0 picks any free port, and 2 rows per chunk makes short results span several chunks.
    StandInServer server = new StandInServer(0, jdbcUrl, 2);
    Thread thread = new Thread(server);
    // A daemon thread does not keep the JVM alive if close is never reached.
    thread.setDaemon(true);
    thread.start();
    return server;
  }

  private static void assertFails(String message, ThrowingRunnable call) {
    assertEquals(message, assertThrows(SQLException.class, call).getMessage());
  }

}
