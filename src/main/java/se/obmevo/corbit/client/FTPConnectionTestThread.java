/*
 * Tests an FTP, FTPS or SFTP server on a background thread, using settings read from a data
 * source, and reports each stage to a delegate. runImpl drives the sequence. It first checks that
 * the address and port are reachable, then builds a client through createConnection, logs in and
 * lists the configured folder. The number of files found and a per-file tooltip become the final
 * status. Every getter reads the data source again on each call and falls back to fixed defaults
 * when it is null. setConnectionStatus drops updates when no delegate is set.
 */
package se.obmevo.corbit.client;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import se.obmevo.LThread;
import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.common.IFTPConnectionTestDataSource;
import se.obmevo.corbit.common.util.FTPUtil;
import se.obmevo.core.ftp.AFTPConnection;
import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.FTPSConnectionStrategy;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.core.ftp.jscape.FTPConnection;
import se.obmevo.core.ftp.jscape.FTPSConnection;
import se.obmevo.core.ftp.jsch.SFTPConnection;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.TextUtil;

public class FTPConnectionTestThread extends LThread
{
  /**
   * Target of the CONNECTING, CONNECTED and ERROR updates sent during runImpl.
   */
  private IConnectionTestDelegate mdelegate;

  /**
   * Source of all connection settings; only the reference is kept, so each getter sees the values
   * current at the time of the call.
   */
  private IFTPConnectionTestDataSource mdatasource;



  public FTPConnectionTestThread(int iID, ThreadIDHolder holder, IConnectionTestDelegate delegate,
      IFTPConnectionTestDataSource datasource, String strThreadKey)
  {
    super(iID, holder, strThreadKey, "FTP test connection");
    mdatasource = datasource;
    mdelegate = delegate;
  }



  /**
   * Builds the client for the chosen protocol without connecting it, and attaches streamDebug
   * through a PrintStream so the protocol exchange is captured; a null stream passes a null log.
   * Passive mode applies only to FTP and FTPS, FTPS also takes the connection strategy, and SFTP
   * takes a private key path only when it is non-empty. Host, user, password, port and encoding
   * are then set the same way for every protocol.
   */
  private AFTPConnection createConnection(OutputStream streamDebug)
  {
    Object o = null;
    switch (getFTPConnectionType())
    {
      case FTP:
      {
        o = new FTPConnection(null, streamDebug == null ? null : new PrintStream(streamDebug));
        ((AFTPConnection) o).setPassive(isFTPPassive());
      }
        break;
      case FTPS:
      {
        o = new FTPSConnection(null, streamDebug == null ? null : new PrintStream(streamDebug));
        ((AFTPConnection) o).setPassive(isFTPPassive());
        ((FTPSConnection) o).setConnectionStrategy(getFTPSConnectionStrategy());
      }
        break;
      case SFTP:
        o = new SFTPConnection(null, streamDebug == null ? null : new PrintStream(streamDebug));
        if (getSFTPAuthPublicKeyPrivateKeyPath() != null && !getSFTPAuthPublicKeyPrivateKeyPath().isEmpty())
          ((SFTPConnection) o).setPrivateKeyPath(getSFTPAuthPublicKeyPrivateKeyPath());
        break;
      default:
        break;
    }
    ((AFTPConnection) o).setHost(getFTPServerAddress());
    ((AFTPConnection) o).setUser(getFTPUser());
    ((AFTPConnection) o).setPassword(getFTPPassword());
    ((AFTPConnection) o).setPort(getFTPServerPort());
    ((AFTPConnection) o).setEncoding(getFTPEncoding());

    return (AFTPConnection) o;
  }



  public IFTPConnectionTestDataSource getDataSource()
  {
    return mdatasource;
  }



  public IConnectionTestDelegate getDelegate()
  {
    return mdelegate;
  }



  public FTPConnectionType getFTPConnectionType()
  {
    // Like the getters below, returns a fixed default when no data source is set: FTP here, empty
    // strings for text, -1 for the port, true for both flags and IMPLICIT_SSL for the strategy.
    return getDataSource() == null ? FTPConnectionType.FTP : getDataSource().getFTPConnectionType();
  }



  public String getFTPEncoding()
  {
    return getDataSource() == null ? "" : getDataSource().getFTPEncoding();
  }



  public String getFTPPassword()
  {
    return getDataSource() == null ? "" : getDataSource().getFTPPassword();
  }



  public FTPSConnectionStrategy getFTPSConnectionStrategy()
  {
    return getDataSource() == null ? FTPSConnectionStrategy.IMPLICIT_SSL
        : getDataSource().getFTPSConnectionStrategy();
  }



  public String getFTPServerAddress()
  {
    return getDataSource() == null ? "" : getDataSource().getFTPServerAddress();
  }



  public String getFTPServerPath()
  {
    return getDataSource() == null ? "" : getDataSource().getFTPServerPath();
  }



  public int getFTPServerPort()
  {
    return getDataSource() == null ? -1 : getDataSource().getFTPServerPort();
  }



  public String getFTPUser()
  {
    return getDataSource() == null ? "" : getDataSource().getFTPUser();
  }



  public String getSFTPAuthPublicKeyPrivateKeyPath()
  {
    return getDataSource() == null ? "" : getDataSource().getSFTPAuthPublicKeyPrivateKeyPath();
  }



  public boolean isFTPIgnoringInvisible()
  {
    return getDataSource() == null ? true : getDataSource().isFTPIgnoringInvisible();
  }



  public boolean isFTPPassive()
  {
    return getDataSource() == null ? true : getDataSource().isFTPPassive();
  }



  @Override
  public void runImpl()
  {
    // An empty address, which includes the case with no data source, clears the status instead of
    // running a test.
    if (!getFTPServerAddress().isEmpty())
    {
      try
      {
        // The pauses go through sleepAndCheck, whose InterruptedException reaches the outer
        // handler and ends the run without a final status.
        sleepAndCheck(450);

        setConnectionStatus(ConnectionStatus.CONNECTING,
            TextUtil.get("connectionStartedAtServerAndPort", getFTPServerAddress(), "" + getFTPServerPort()),
            null);
        sleepAndCheck(350);

        // Checks that the port accepts a connection, with 5000 as the limit, before any login is
        // tried; if it does not, the address and port are reported as an error.
        if (CommonUtil.isConnectionOk(getFTPServerAddress(), getFTPServerPort(), 5000))
        {
          setConnectionStatus(ConnectionStatus.CONNECTING, TextUtil.get("connectionServerOkCheckingUser"), null);
          // Collects the client's protocol log, which the finally block prints to standard output
          // whatever the outcome.
          ByteArrayOutputStream streamDebug = new ByteArrayOutputStream();
          AFTPConnection conn = null;
          try
          {
            conn = createConnection(streamDebug);
            sleepAndCheck(350);

            conn.setConnectionTimeout(1000 * 1000);
            conn.connect();
            try
            {
              // A listing failure, such as a missing folder, is reported as a folder error and
              // still leads to the disconnect below; a failure in connect skips to the
              // authentication error instead.
              List<LFtpFile> lstFile = FTPUtil.listFiles(conn, getFTPServerPath(),
                  isFTPIgnoringInvisible(), false);
              StringBuffer strTooltip = new StringBuffer();
              String rgsize[] = null;
              for (LFtpFile f : lstFile)
              {
                try
                {
                  // fileSize gives a two-element result whose elements are appended with no
                  // separator; if this fails for one file, a -?- bullet is added and the remaining
                  // files are still listed.
                  rgsize = CommonUtil.fileSize(f.fileSize());
                  strTooltip.append("\n   \u2022 ").append(f.getFilePath()).append(", ").append(rgsize[0])
                      .append(rgsize[1]);
                }
                catch (Exception e)
                {
                  strTooltip.append("\n   \u2022 -?-");
                }
              }
              // Success reports the folder path and the number of entries, with one bullet line
              // per file as the tooltip.
              setConnectionStatus(ConnectionStatus.CONNECTED,
                  TextUtil.get("connectionFTPServerOk", getFTPServerPath(), "" + lstFile.size()),
                  strTooltip.toString());
            }
            catch (Exception ex)
            {
              setConnectionStatus(ConnectionStatus.ERROR,
                  TextUtil.get("connectionFTPServerErrorFolder", getFTPServerPath()), ex.getLocalizedMessage());
            }
            try
            {
              if (conn != null)
                conn.disconnect();
            }
            catch (Exception ex)
            {
            }
          }
          catch (InterruptedException e)
          {
            // Rethrown so the outer catch ends the run quietly rather than reporting an
            // authentication error.
            throw e;
          }
          catch (Exception e)
          {
            sleepAndCheck(50);
            if (streamDebug != null)
            {
              // Adds the error to the captured log so the printed transaction log shows why the
              // connection failed.
              streamDebug.write(
                  new StringBuilder("Error connecting: ").append(e.getMessage()).toString().getBytes());
            }
            setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionServerErrorAuthentication"),
                e.getLocalizedMessage());
          }
          finally
          {
            // Disconnect errors are ignored so that the log is still printed and the stream
            // closed.
            try
            {
              if (conn != null)
                conn.disconnect();
            }
            catch (Exception ex)
            {
            }
            if (streamDebug != null)
            {
              try
              {
                System.out.println(new StringBuilder("FTP transaction log\n")
                    .append(streamDebug.toString("UTF-8")).toString());
              }
              catch (UnsupportedEncodingException e)
              {
              }
              try
              {
                streamDebug.close();
              }
              catch (Exception ex)
              {
              }
            }
          }
        }
        else
        {
          setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionServerError",
              getFTPServerAddress(), "" + getFTPServerPort()), null);
        }
      }
      catch (InterruptedException e)
      {
      }
      catch (Exception e)
      {
        setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionServerError",
            getFTPServerAddress(), "" + getFTPServerPort()), e.getLocalizedMessage());
      }
    }
    else
    {
      setConnectionStatus(null, "", null);
    }
  }



  private void setConnectionStatus(ConnectionStatus status, String strStatus, String strTooltip)
  {
    if (getDelegate() != null)
      getDelegate().setConnectionStatus(status, strStatus, strTooltip);
  }
}
