import oracle.wireless.me.sql.Connection;
import oracle.wireless.me.sql.DriverManager;
import oracle.wireless.me.sql.ResultSet;
import oracle.wireless.me.sql.SQLException;
import oracle.wireless.me.sql.Statement;

/**
 * A caller's use of the library: creates a table, inserts a few rows, commits and prints them.
 * Its one argument is the server's URL, such as socket://127.0.0.1:9000.
 */
public class Example {

  public static void main(String[] args) throws SQLException {
    // init must run before getConnection; with no argument, args[0] throws
    // ArrayIndexOutOfBoundsException.
    DriverManager.init(args[0]);
    Connection conn = DriverManager.getConnection();
    Statement stmt = conn.createStatement();
    // Dropping first lets the example run again against a database that kept the table.
    stmt.executeUpdate("DROP TABLE IF EXISTS CONTACT");
    stmt.executeUpdate("CREATE TABLE CONTACT (NAME VARCHAR(40), PHONE VARCHAR(20))");
    stmt.executeUpdate("INSERT INTO CONTACT VALUES ('Ada', '555-0101')");
    stmt.executeUpdate("INSERT INTO CONTACT VALUES ('Grace', '555-0102')");
    stmt.executeUpdate("INSERT INTO CONTACT VALUES ('Linus', '555-0103')");
    // Inserts are not committed on their own (DriverTest shows rollback undoing them), so this
    // keeps the rows.
    conn.commit();
    ResultSet rs = stmt.executeQuery("SELECT NAME, PHONE FROM CONTACT ORDER BY NAME");
    while (rs.next()) {
      System.out.println(rs.getString(1) + " " + rs.getString(2));
    }
    stmt.close();
    conn.close();
  }

}
