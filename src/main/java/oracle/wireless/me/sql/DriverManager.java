package oracle.wireless.me.sql;

/**
 * Driver can configured and accessed to get the database connection.
 *
 * <p> There can be only one DriverManager class under a MidletSuite. Static nature
 * of field <code> _iasUrl </code> deals with this.  Even mulltiple
 * instances of the DriverManager cannot have different <code>_iasUrl</code>.
 * 
 */
public class DriverManager {

  /**
   * Assign the url for the IAS BIOS
   * Used for creating socket connection
   * to BIOS in IAS.
   *
   * @param iasUrl the url to setup socket connection.
   */
  public static void init(String iasUrl) {
    // A static field, so a later init changes the target of every connection and statement in the
    // suite, including ones already made. Without init the URL stays null and every request fails
    // with CHANNEL_ERROR.
    _iasUrl = iasUrl;
  }

  /**
   * Returns database connection.
   *
   * @return Connection database connection object.
   */
  public static Connection getConnection() throws SQLException {
    // Each call asks the server for a new connection handle; connections are not shared or pooled.
    return new Connection();
  }

  /**
   * Returns the url for the IAS BIOS
   * Used for creating socket connection
   * to BIOS in IAS.
   *
   * @return the url to setup socket connection.
   */
  static String getIasUrl() {
    return _iasUrl;
  }

  /////////////////////////////////////////////////////////////////////////
  // PRIVATE
  /////////////////////////////////////////////////////////////////////////

  private static String _iasUrl = null;

}
