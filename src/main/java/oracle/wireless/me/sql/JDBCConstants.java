package oracle.wireless.me.sql;

/**
 * Set of constants used by the JDBC in Java ME. 
 * 
 */
class JDBCConstants {

  //MESSAGE - GENERAL PURPOSE MESSAGES
  public static final String CHANNEL_ERROR  = "Communication link failed";

  //MESSAGE - ERROR WHILE CREATING ORACONNECTION
  public static final String CONNECT_ERROR  = "Connection attempt failed";

  //MESSAGE - ERROR WHILE DOING COMMIT OR ROLLBACK
  public static final String COMMIT_ERROR   = "DB Commit failed";
  /**
   * Rollback shares its request path with commit but keeps a separate message, so callers can tell
   * the two failures apart.
   */
  public static final String ROLLBK_ERROR   = "DB Rollback failed";

  //MESSAGE - ERROR WHILE CREATING ORASTATEMENT 
  public static final String STMT_CREATE_ERROR = "Statement creation failed";

  //MESSAGE - ERROR WHILE CLOSING THE CONNECTION
  public static final String CCLOSE_ERROR      = "Close connection failed";

  //MESSAGE - ERROR WHEN CONNECTION OR STATEMENT IS INVALID
  public static final String CINVALID_ERROR    = "DB Connection is invalid";
  /**
   * Thrown when a Statement's handle is 0, either because creation returned none or because close
   * already cleared it.
   */
  public static final String SINVALID_ERROR    = "DB Statement is invalid";

  //MESSAGE - ERROR WHEN SQL STRING IS INVALID
  public static final String INVALIDSQL_ERROR  = "SQL invalid for execution";

  //MESSAGE - ERROR EXECUTION QUERY OR UPDATE FAILS  
  public static final String EXECQ_FAILED_ERROR = "Execute Qry failed";
  public static final String EXECU_FAILED_ERROR = "Execute Update failed";

  //MESSAGE - ERROR END OR BEGINNING OF RESULT SET REACHED  
  public static final String END_OF_RS_ERROR    = "End of ResultSet";
  /**
   * Raised for indexes outside 1..column count, since columns are numbered from 1.
   */
  public static final String INVALID_COL_INDEX  = "Column Index is invalid";
  public static final String NEXT_FAILED_ERROR  = "unable to move to next row";
  /**
   * The cursor starts before the first row, index -1, until next is called.
   */
  public static final String BEG_OF_RS_ERROR    = "next not called yet";

  //JDBC PROTOCOL FOR SENDING REQUEST
  public static final int CONNECT = 1; 
  /**
   * These codes are sent with writeInt right after the version header. The server must use the
   * same numbers, so none can be renumbered on one side only.
   */
  public static final int STMT    = 2;
  public static final int COMMIT  = 3; 
  public static final int ROLLBK  = 4;
  public static final int CCLOSE  = 5;
  public static final int SCLOSE  = 6;
  public static final int EXECQ   = 7;
  public static final int EXECU   = 8;
  public static final int NEXT    = 9;

}
