package oracle.wireless.me.sql;

/**
 * Exception thrown without error associated with a database. 
 * For Java ME API same API is provided NO Error initialization API.
 *
 */
public class SQLException extends Exception {

  /**
   * SQLState and vendorCode are never set by any constructor here, so the getters return null and
   * 0.
   */
  private String SQLState = null;
  private int vendorCode = 0;
  private SQLException next;

  /**
   *
   * @param reason  a description of the exception
   */
  public SQLException(String reason) {
    super(reason);
  }

  /**
   * Constructor null SQLException
   */
  public SQLException() {
        super();
  }

  /**
   * Retrieves the SQLState for this SQLException object.
   */
  public String getSQLState() {
    return SQLState;
  }

  /**
   * Retrieves the vendor-specific exception code for this SQLException object. 
   */
  public int getErrorCode() {
    return vendorCode;
  }

  /**
   * Retrieves the SQLException next exception chained to this 
   * SQLException object. 
   */
  public SQLException getNextException() {
    return next;
  }
    
  /**
   * Adds an SQLException object to the end of the chain. 
   */
  public synchronized void setNextException(SQLException ex) {
    // Walks to the tail so that the new exception is appended after any existing chain, not put in
    // place of it. Each call takes time in proportion to the chain length.
    SQLException theEnd = this;
    while (theEnd.next != null) {
       theEnd = theEnd.next;
    }
    theEnd.next = ex;
  }

}
