package oracle.wireless.me.sql;

import java.util.Vector;

/**
 * Java ME implementation of JDBC ResultSet.
 * A table of data representing a database result set. These are usually generated
 * by executing a statement that queries the database.
 *
 * <P>A <code>ResultSet</code> maintains a cursor pointing to its current row of data.  
 * Initially the cursor is positioned before the first row. The <I>next</I> method
 * moves the cursor to the next row, and because it returns false when there are no
 * more rows in the ResultSet object, it can be used in a while loop to iterate through
 * the result set.
 *
 * <code>ResultSet</code> supports only forward moving cursor
 */

public class ResultSet {
   
  // Java ME compatible vector for storing result set.
  private Vector _rSet;

  // Size of result set.
  private int _rsSize;

  // Index of current row.
  private int _curRowIndex;
	
  // Reference to the Java ME Statement object. 
  private Statement _oraStmt;

  /**
   * ResultSet constructor to construct result set returned by statement
   * once executing query.
   * 
   * @param rs        result set in Java ME compatible vector.
   * @param stmt      Java ME Statement object 
   */
  ResultSet(Vector rs, Statement stmt) {
     // Holds only the first chunk of rows; later chunks are fetched from the Statement when this
     // one runs out.
     _rSet = rs; 
    _rsSize = rs.size();
    _curRowIndex = -1;
    _oraStmt = stmt;
  } 

  /**
   * Moves cursor pointer into next row of result set.
   * 
   * @return boolean true if next row exist otherwise false.
   */
  public synchronized boolean next() throws SQLException {
    // When the cursor passes the end of a chunk, the next chunk replaces this one. For example,
    // with 3 rows, the fourth call fetches again and sets the index to 0. An empty fetch means the
    // end, and every later call fetches again.
    _curRowIndex++;
    if (_curRowIndex >= _rsSize) {
      _rSet = _oraStmt.nextResultChunk();	   
      _rsSize = _rSet.size();
      _curRowIndex = 0;
    }
    // Once a new chunk is loaded, the result depends only on its size: an empty chunk returns
    // false.
    if (_rsSize > 0) {
      return true;
    } else {
      return false;
    }
  }
	
  /**
   * Gets result of string type at position of current pointer
   * or specified column index
   *
   * @param colIndex  column index for getting result value
   *
   * @return result of string type
   */
  public synchronized String getString(int colIndex) throws SQLException {
    // Checked before the start-of-set test, so after the end has been reached the end error is
    // reported, not the start one.
    if ((_rsSize == 0) || (_curRowIndex >= _rsSize)) {
      throw new SQLException(JDBCConstants.END_OF_RS_ERROR);
    }
    if (_curRowIndex < 0) {
      throw new SQLException(JDBCConstants.BEG_OF_RS_ERROR);
    }
    Vector crow = (Vector) _rSet.elementAt(_curRowIndex);
    if (colIndex < 1 || colIndex > crow.size()) {
      throw new SQLException(JDBCConstants.INVALID_COL_INDEX);
    }
    // Columns are numbered from 1, so colIndex 1 reads element 0. Every value arrives as a UTF
    // string, so no type conversion happens.
    return (String) crow.elementAt(colIndex - 1);
  }

}
