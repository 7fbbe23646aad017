/*
 * STAND-IN: a small replacement for the server that DriverManager.init points at, which this
 * project does not have. It is not part of the library. It speaks the protocol as Connection.java
 * and Statement.java write and read it, and hands the client's SQL as given to a real database
 * through JDBC (H2 in memory by default).
 *
 * Settings, as system properties: standin.port (default 9000), standin.url (JDBC URL) and
 * standin.chunk (rows per chunk, default 10). It listens on 127.0.0.1 only.
 */
package oracle.wireless.me.sql;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class StandInServer implements Runnable {

  /**
   * Starts the stand-in with the settings taken from system properties and serves until stopped.
   */
  public static void main(String[] args) throws IOException {
    StandInServer server = new StandInServer(Integer.getInteger("standin.port", 9000),
        System.getProperty("standin.url", "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1"),
        Integer.getInteger("standin.chunk", 10));
    System.out.println("Stand-in server at socket://127.0.0.1:" + server.getPort());
    server.run();
  }

  /**
   * Listens on the loopback address.
   *
   * @param port      port to listen on, 0 for any free one
   * @param jdbcUrl   database every CONNECT opens
   * @param chunkRows most rows sent in one EXECQ or NEXT reply
   */
  public StandInServer(int port, String jdbcUrl, int chunkRows) throws IOException {
    _listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    _jdbcUrl = jdbcUrl;
    _chunkRows = chunkRows;
  }

  /**
   * Returns the port it listens on.
   */
  public int getPort() {
    return _listener.getLocalPort();
  }

  /**
   * Serves one request per accepted connection, one after another, until closed.
   */
  public void run() {
    while (!_listener.isClosed()) {
      try (Socket socket = _listener.accept()) {
        serve(new DataInputStream(socket.getInputStream()),
            new DataOutputStream(socket.getOutputStream()));
      } catch (IOException e) {
        if (!_listener.isClosed()) {
          System.err.println(e);
        }
      }
    }
  }

  /**
   * Stops listening.
   */
  public void close() throws IOException {
    _listener.close();
  }

  /////////////////////////////////////////////////////////////////////////
  // PRIVATE
  /////////////////////////////////////////////////////////////////////////

  // Reads one whole request and writes its reply: R and the body, or the failure header.
  private void serve(DataInputStream in, DataOutputStream out) throws IOException {
    String header = in.readUTF();
    int code = in.readInt();
    int hdbc = (code >= JDBCConstants.STMT && code <= JDBCConstants.NEXT) ? in.readInt() : 0;
    int hstmt = (code >= JDBCConstants.SCLOSE && code <= JDBCConstants.NEXT) ? in.readInt() : 0;
    String sql = (code == JDBCConstants.EXECQ || code == JDBCConstants.EXECU) ? in.readUTF() : null;
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try {
      if (!header.equals("$$" + Connection.PROT_VER + "B")) {
        throw new IllegalArgumentException("wrong header " + header);
      }
      handle(code, hdbc, hstmt, sql, new DataOutputStream(body));
      out.writeUTF("$$" + Connection.PROT_VER + "R");
      body.writeTo(out);
    } catch (Exception e) {
      System.err.println(e);
      out.writeUTF("$$" + Connection.PROT_VER + "E");
      if (code == JDBCConstants.EXECQ || code == JDBCConstants.NEXT) {
        out.writeInt(0);
        out.writeInt(0);
      }
    }
    out.flush();
  }

  // Carries out one request and writes the body of its reply.
  private void handle(int code, int hdbc, int hstmt, String sql, DataOutputStream body)
      throws Exception {
    if (code == JDBCConstants.CONNECT) {
      java.sql.Connection db = java.sql.DriverManager.getConnection(_jdbcUrl);
      db.setAutoCommit(false);
      _connections.put(++_lastHandle, db);
      body.writeInt(_lastHandle);
      return;
    }
    java.sql.Connection db = _connections.get(hdbc);
    if (db == null) {
      throw new IllegalArgumentException("unknown connection handle " + hdbc);
    }
    Cursor cursor = _cursors.get(hstmt);
    if (code >= JDBCConstants.SCLOSE && (cursor == null || cursor._hdbc != hdbc)) {
      throw new IllegalArgumentException("unknown statement handle " + hstmt);
    }
    switch (code) {
      case JDBCConstants.STMT:
        _cursors.put(++_lastHandle, new Cursor(hdbc, db.createStatement()));
        body.writeInt(_lastHandle);
        break;
      case JDBCConstants.COMMIT:
        db.commit();
        break;
      case JDBCConstants.ROLLBK:
        db.rollback();
        break;
      case JDBCConstants.CCLOSE:
        _connections.remove(hdbc);
        _cursors.values().removeIf(c -> c._hdbc == hdbc);
        db.close();
        break;
      case JDBCConstants.SCLOSE:
        _cursors.remove(hstmt);
        cursor._stmt.close();
        break;
      case JDBCConstants.EXECQ:
        cursor._rows = null;
        cursor._rows = cursor._stmt.executeQuery(sql);
        writeChunk(cursor, body);
        break;
      case JDBCConstants.NEXT:
        writeChunk(cursor, body);
        break;
      case JDBCConstants.EXECU:
        body.writeInt(cursor._stmt.executeUpdate(sql));
        break;
      default:
        throw new IllegalArgumentException("unknown request code " + code);
    }
  }

  // Writes numrows, numcols, then at most _chunkRows rows of the cursor's result; 0 rows at the end.
  private void writeChunk(Cursor cursor, DataOutputStream body) throws Exception {
    ByteArrayOutputStream values = new ByteArrayOutputStream();
    DataOutputStream rowsOut = new DataOutputStream(values);
    int numrows = 0, numcols = 0;
    if (cursor._rows != null) {
      numcols = cursor._rows.getMetaData().getColumnCount();
      while (numrows < _chunkRows && cursor._rows.next()) {
        numrows++;
        for (int i = 1; i <= numcols; i++) {
          String value = cursor._rows.getString(i);
          rowsOut.writeUTF(value == null ? "" : value);
        }
      }
      if (numrows < _chunkRows) {
        cursor._rows.close();
        cursor._rows = null;
      }
    }
    body.writeInt(numrows);
    body.writeInt(numcols);
    values.writeTo(body);
  }

  // A statement handle's JDBC statement and its open result, if any.
  private static class Cursor {
    Cursor(int hdbc, java.sql.Statement stmt) {
      _hdbc = hdbc;
      _stmt = stmt;
    }

    private final int _hdbc;
    private final java.sql.Statement _stmt;
    private java.sql.ResultSet _rows;
  }

  private final ServerSocket _listener;
  private final String _jdbcUrl;
  private final int _chunkRows;
  private final Map<Integer, java.sql.Connection> _connections = new HashMap<>();
  private final Map<Integer, Cursor> _cursors = new HashMap<>();
  private int _lastHandle = 0;

}
