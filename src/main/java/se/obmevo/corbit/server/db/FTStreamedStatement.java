package se.obmevo.corbit.server.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.obmevo.LogListener;

/** Statement that does streaming of data from result set */
public class FTStreamedStatement extends FTStatement {
  /**
   * mconn stays null and auto-close stays false, so close() closes neither the caller's connection
   * nor the logger.
   */
  public FTStreamedStatement(Connection conn, LogListener logger) throws SQLException {
    mstatement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    // The Integer.MIN_VALUE fetch size is what requests streaming here.
    mstatement.setFetchSize(Integer.MIN_VALUE);
    mstatement.setQueryTimeout(0);
    mloglistener = logger;
    mlCreated = System.currentTimeMillis();
  }
  
  /**
   * Ignored so the streaming fetch size set in the constructor cannot be replaced.
   */
  @Override public void setFetchSize(int iSize) throws SQLException {/*not valid for streamed */}
}
