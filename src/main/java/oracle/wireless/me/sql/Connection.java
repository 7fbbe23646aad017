package oracle.wireless.me.sql;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A Connection provides a connection with database.
 * After obtaining connection using <code>oracle.wireless.me.sql.DriverManager.getConnection</code>
 * Statment can be created using <code>createStatement()</code> method of Connection.
 *
 * <p>A <code>Connection</code> object establishes link with the server to run any SQL command
 * returns a <code>ResultSet</code>.
 *
 */
public class Connection {

    /**
     * Protocol version need to be send along with the request
     */
    public static final String PROT_VER = "1.0";

    /**
     * Constructor to make database connection.
     * Called by DriverManager.getConnection; requests a connection
     * from the server and sets hdbc.
     *
     * @throw SQLException if link to server fails or cannot create database connection.
     */
    Connection() throws SQLException {
        // Stays null if the link fails before a reply is read; the catch below then throws, so the
        // later equals() check only runs once a reply has arrived.
        String reply = null;
        StreamConnection serverCon = null;
        OutputStream biossos = null;
        InputStream biosins = null;
        try {
            // Obtains a stream connection from the IAS 
            serverCon = 
              (StreamConnection)Connector.open(DriverManager.getIasUrl(),
                              Connector.READ_WRITE);
            // Open stream to talk to IAS 
            // Every request opens its own stream connection, writes one request, reads one reply
            // and closes. No socket lasts between calls; only the handle ties them together.
            biossos = serverCon.openOutputStream();
            DataOutputStream biosdos = new DataOutputStream(biossos);
            // Send protocol version and request connect
            biosdos.writeUTF("$$"+PROT_VER+"B");
            // The request code must follow the version header. The server reads the header first,
            // then the code that tells it which fields come next.
            biosdos.writeInt(JDBCConstants.CONNECT);
            biosdos.flush();
            
            // Talk to IAS 
            biosins = serverCon.openInputStream();
            DataInputStream biosdis = new DataInputStream(biosins);
            // This reply includes if the request was successful 
            reply = biosdis.readUTF();
            // The handle follows only on the "R" reply. Any other reply leaves _hdbc at 0, which
            // the other methods treat as no connection.
            if (reply.equals("$$"+PROT_VER+"R")) {
                // Obtain the connection handle
                _hdbc = biosdis.readInt();
            }
            // Close failures are ignored. The reply has already been read, so they must not turn a
            // successful request into an error.
            try {
                biosdos.close();
                biosdis.close();
                biossos.close();
                biosins.close();
                serverCon.close();
            } catch (Exception e2) { }
        } catch (Exception e) {
            // Only the constructor prints the cause before it is replaced by the generic channel
            // error. The other methods drop the cause without printing it.
            System.err.println(e.toString());
            // Release what was opened before the failure; close failures are ignored here too.
            try {
                if (biosins != null) { biosins.close(); }
                if (biossos != null) { biossos.close(); }
                if (serverCon != null) { serverCon.close(); }
            } catch (IOException e2) {}
            throw new SQLException(JDBCConstants.CHANNEL_ERROR);
        }
        // If not successful probably server does not respond
        if (!reply.equals("$$"+PROT_VER+"R")) {
            throw new SQLException(JDBCConstants.CONNECT_ERROR);
        }
    }

    /**
     * Commits all processes in a given connection. The operation can only succeed after all
     * instructions have been received and successfully processed by the server.
     *
     * @throw SQLException if server fails to send confirmation.
     */
    public synchronized void commit() throws SQLException {
        // Check for a valid connection
        if (_hdbc <= 0) {
            // Only commit checks the handle on the client. rollback sends its request even with a
            // handle of 0 and relies on the server's reply.
            throw new SQLException(JDBCConstants.CINVALID_ERROR);
        } else {
            commit(true);
        }
    }

    /**
     * Rolls back all processes in a given connection. The work is undone.
     *
     * @throw SQLException if rollback fails.
     */
    public synchronized void rollback() throws SQLException {
        // The private commit(boolean) sends ROLLBK instead of COMMIT and reports ROLLBK_ERROR on
        // failure.
        commit(false); // Use private commit with a false value for Rollback
    }

    /**
     * Creates Statement object to for executing a sql statement
     * 
     * @return <code> Statement </code> object for executing SQL stmt.
     *
     * @throw SQLException if remote connection fails.
     */
    public synchronized Statement createStatement() throws SQLException {
        String reply = null;
        int hstmt = 0;
        StreamConnection serverCon = null;
        OutputStream biossos = null;
        InputStream biosins = null;
        try {
            // Obtains a stream connection from the IAS 
            serverCon = 
              (StreamConnection)Connector.open(DriverManager.getIasUrl(),
                              Connector.READ_WRITE);
            // Open stream to talk to IAS 
            biossos = serverCon.openOutputStream();
            DataOutputStream biosdos = new DataOutputStream(biossos);
            // Send protocol version 
            biosdos.writeUTF("$$"+PROT_VER+"B");
            biosdos.writeInt(JDBCConstants.STMT);
            // The server allocates the statement under this connection handle. A handle of 0 is
            // sent as is and left for the server to reject.
            biosdos.writeInt(_hdbc);
            biosdos.flush();
            
            // Talk to IAS 
            biosins = serverCon.openInputStream();
            DataInputStream biosdis = new DataInputStream(biosins);
            // This reply includes if the request was successful 
            reply = biosdis.readUTF();
            if (reply.equals("$$"+PROT_VER+"R")) {
                // Obtain the statement handle
                hstmt = biosdis.readInt();
            }
            try {
                // Close of the connection socket 
                biosdos.close();
                biosdis.close();
                biossos.close();
                biosins.close();
                serverCon.close();
            } catch (IOException e2) {}
        } catch (Exception e) {
            // Release what was opened before the failure; close failures are ignored here too.
            try {
                if (biosins != null) { biosins.close(); }
                if (biossos != null) { biossos.close(); }
                if (serverCon != null) { serverCon.close(); }
            } catch (IOException e2) {}
            throw new SQLException(JDBCConstants.CHANNEL_ERROR);
        }
        if (!reply.equals("$$"+PROT_VER+"R")) {
            throw new SQLException(JDBCConstants.STMT_CREATE_ERROR);
        }
        // A statement handle of 0 is not checked here; the Statement methods refuse it later with
        // SINVALID_ERROR.
        return new Statement(this, hstmt);
    }

    /**
     * Closes this Connection and releases any JDBC sources held in it. When
     * a Connection is garbage collected, it is not automatically closed.
     * 
     * @throw SQLException if link with server cannot be established or the connection cannot be closed.
     */
    public synchronized void close() throws SQLException {
        String reply = null;

        StreamConnection serverCon = null;
        OutputStream biossos = null;
        InputStream biosins = null;
        try {
            // Obtains a stream connection from the IAS 
            serverCon = 
              (StreamConnection)Connector.open(DriverManager.getIasUrl(),
                              Connector.READ_WRITE);
            // Open stream to talk to IAS 
            biossos = serverCon.openOutputStream();
            DataOutputStream biosdos = new DataOutputStream(biossos);
            // Send protocol version 
            biosdos.writeUTF("$$"+PROT_VER+"B");
            biosdos.writeInt(JDBCConstants.CCLOSE);
            biosdos.writeInt(_hdbc);
            biosdos.flush();
            
            // Talk to IAS 
            biosins = serverCon.openInputStream();
            DataInputStream biosdis = new DataInputStream(biosins);
            // This reply includes if the request was successful 
            reply = biosdis.readUTF();
            try {
                // Close of the connection socket 
                biosdos.close();
                biosdis.close();
                biossos.close();
                biosins.close();
                serverCon.close();
            } catch (IOException e2) {}
        } catch (Exception e) {
            // Release what was opened before the failure; close failures are ignored here too.
            try {
                if (biosins != null) { biosins.close(); }
                if (biossos != null) { biossos.close(); }
                if (serverCon != null) { serverCon.close(); }
            } catch (IOException e2) {}
            throw new SQLException(JDBCConstants.CHANNEL_ERROR);
        }
        // The handle is cleared only after the server confirms. If the close fails, the connection
        // keeps its handle and close can be tried again.
        if (!reply.equals("$$"+PROT_VER+"R")) {
            throw new SQLException(JDBCConstants.CCLOSE_ERROR);
        }
        // Set the connection handle to invalid
        _hdbc = 0;
    }

    /**
     * Returns the value of connection
     * 
     * @return connection handle value
     */  
    int getConnectionHdl() { 
      return _hdbc; 
    }

    /**
     * Returns PROT_VER, from which Statement builds its request and reply headers.
     */
    static String getProtocolVersion() {
      return PROT_VER;
    }

    // Variable caching the JDBC Connection handle that gets allocated on the
    // server
    private int _hdbc = 0;

    // Commits or rolls back the associated transaction depending on the specified
    // flag.
    private void commit(boolean isCommit) throws SQLException {
        // Same request layout for both cases: header, then COMMIT or ROLLBK, then the connection
        // handle. Only the request code and the error message differ.
        String reply = null;
        StreamConnection serverCon = null;
        OutputStream biossos = null;
        InputStream biosins = null;
        try {
            serverCon = 
              (StreamConnection)Connector.open(DriverManager.getIasUrl(),
                              Connector.READ_WRITE);
            // Open stream to talk to IAS 
            biossos = serverCon.openOutputStream();
            DataOutputStream biosdos = new DataOutputStream(biossos);
            // Send protocol version 
            biosdos.writeUTF("$$"+PROT_VER+"B");

            if (isCommit) {
                biosdos.writeInt(JDBCConstants.COMMIT);
            } else {
                biosdos.writeInt(JDBCConstants.ROLLBK);
            }

            biosdos.writeInt(_hdbc);
            biosdos.flush();
            
            // Talk to IAS 
            biosins = serverCon.openInputStream();
            DataInputStream biosdis = new DataInputStream(biosins);
            // This reply includes if the request was successful 
            reply = biosdis.readUTF();
            try {
                // Close of the connection socket 
                biosdos.close();
                biosdis.close();
                biossos.close();
                biosins.close();
                serverCon.close();
            } catch (IOException e2) {}
        } catch (Exception e) {
            // Release what was opened before the failure; close failures are ignored here too.
            try {
                if (biosins != null) { biosins.close(); }
                if (biossos != null) { biossos.close(); }
                if (serverCon != null) { serverCon.close(); }
            } catch (IOException e2) {}
            throw new SQLException(JDBCConstants.CHANNEL_ERROR);
        }
        // The reply header is the only success signal; no further body is read for commit or
        // rollback.
        if (!reply.equals("$$"+PROT_VER+"R")) {
            if (isCommit) {
                throw new SQLException(JDBCConstants.COMMIT_ERROR);
            } else {
                throw new SQLException(JDBCConstants.ROLLBK_ERROR);
            }
        }
    }

}
