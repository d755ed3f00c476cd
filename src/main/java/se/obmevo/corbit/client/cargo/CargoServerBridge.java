/*
 * Holds the selected Cargo server model in a JavaFX property and keeps a CargoUtil configured for
 * it. It also fills observable lists of job and file statuses, profiles and job and file metadata
 * from the server during a connection check. Setting serverProperty detaches the "LUT" listener
 * from the old model, logs out the old util, builds a new CargoUtil from the new model's VCID key
 * files and pushes the model's address data into it. Each later "LUT" change pushes the data
 * again. checkConnection probes host and port, logs in, replaces the lists, reports progress
 * through the model's setConnectionStatus and logs out. Each raw list is created on first use and
 * wrapped by a sorted view that puts negative system IDs last.
 */
package se.obmevo.corbit.client.cargo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

import se.obmevo.ThreadIDHolder;
import se.obmevo.cargo.system.MetadataModel;
import se.obmevo.cargo.system.Profile;
import se.obmevo.cargo.system.Status;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.cargo.CargoUtil;
import se.obmevo.corbit.common.cargo.ICargoServerDelegate;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.TextUtil;

public class CargoServerBridge implements ThreadIDHolder, ICargoServerDelegate
{

  /**
   * Returned by getCurrentThreadID when asked for CONNECTION_THREAD_CLASS. It is volatile, so a
   * read from another thread sees the latest write.
   */
  private volatile int CONNECTION_THREAD_ID = 0;
  private static final String CONNECTION_THREAD_CLASS = "connectionThread";

  /**
   * Created once by getListenerModelChange, so the same instance is both added to and removed from
   * server models; removePropertyChangeListener needs that identity to find it.
   */
  private PropertyChangeListener mlistenerModelChange;

  private ObjectProperty<ClientCargoServerModel> mpropServer;
  private ObservableList<Status> mlstJobStatus;
  private SortedList<Status> mlstJobStatusSorted;
  private ObservableList<Status> mlstFileStatus;
  private SortedList<Status> mlstFileStatusSorted;
  private ObservableList<Profile> mlstProfile;
  private SortedList<Profile> mlstProfileSorted;
  private ObservableList<MetadataModel> mlstFileMetadata;
  private SortedList<MetadataModel> mlstFileMetadataSorted;
  private ObservableList<MetadataModel> mlstJobMetadata;
  private SortedList<MetadataModel> mlstJobMetadataSorted;
  private CargoServerThread mthrConn;

  /**
   * Replaced on every serverProperty change and set to null by cleanup; getCargoUtil returns it as
   * is, so it is null before a server is set.
   */
  private CargoUtil mutil;
  private Logger mlogger;
  private String mstrLogID;
  private BooleanProperty mpropConnectionChecking;

  /**
   * Required by ICargoServerDelegate; a finished Cargo thread triggers no work here.
   */
  @Override
  public void cargoThreadDone(int iThreadID)
  {
  }

  /**
   * Checks the connection to server.
   */
  public void checkConnection()
  {
    // Raised before any network work so watchers can show progress. It is cleared again before
    // the method returns.
    checkingConnectionProperty().set(true);
    // Set only after a successful login, so the finally block logs out only then; a rejected or
    // throwing login leaves it false.
    boolean fLogout = false;

    // A server must already be set: getModel() returns the property value and is dereferenced
    // here, outside any try block. An empty address skips all network work and reports CLOSED.
    if(!getModel().getCargoServerAddress().isEmpty())
    {
      try
      {
        Thread.sleep(50);

        // start server/port check
        getModel().setConnectionStatus(ConnectionStatus.CONNECTING.getValue(),
            TextUtil.get("connectionStartedAtServerAndPort", //$NON-NLS-1$
                new String[]
                { getModel().getCargoServerAddress(), getModel().getCargoServerPort() + "" }), //$NON-NLS-1$
            null);
        Thread.sleep(10);
        // A login is tried only if this host and port probe passes; otherwise the else branch
        // reports connectionServerError with the address and port.
        if(CommonUtil.isConnectionOk(getModel().getCargoServerAddress(),
            getModel().getCargoServerPort(),
            5000))
        {
          getModel().setConnectionStatus(ConnectionStatus.CONNECTING.getValue(),
              TextUtil.get("connectionServerOkCheckingUser"), //$NON-NLS-1$
              null);

          ByteArrayOutputStream streamDebug = new ByteArrayOutputStream();

          try
          {
            try
            {
              // A false result, meaning the login was refused, gives the generic server error. An
              // exception instead gives the authentication error in the catch below.
              if(getCargoUtil().doLogin(getModel().getCargoUser(),
                  getModel().getCargoPassword()))
              {
                fLogout = true;
                Thread.sleep(10);
                // setAll replaces each list in one change, so each sorted view re-sorts once per
                // list rather than once per item.
                jobStatuses().setAll(getCargoUtil().getJobStatuses());
                fileStatuses().setAll(getCargoUtil().getFileStatuses());
                profiles().setAll(getCargoUtil().getProfiles());

                Thread.sleep(10);
                List<MetadataModel> lstMeta = getCargoUtil().getMetadata();
                ObservableList<MetadataModel> lstMetaFile = FXCollections.observableArrayList();
                ObservableList<MetadataModel> lstMetaJob = FXCollections.observableArrayList();
                // An entry flagged both as job and as file metadata goes into both lists; one
                // flagged as neither is dropped.
                lstMeta.forEach(meta ->
                {
                  if(meta.isJobMeta())
                    lstMetaJob.add(meta);

                  if(meta.isFileMeta())
                    lstMetaFile.add(meta);
                });
                // The metadata lists are built separately and then swapped in, so each observable
                // list fires a single change.
                fileMetadata().setAll(lstMetaFile);
                jobMetadata().setAll(lstMetaJob);

                getModel().setConnectionStatus(ConnectionStatus.CONNECTED.getValue(),
                    TextUtil.get("connectionServerConnected", //$NON-NLS-1$
                        new String[]
                        { getModel().getCargoServerAddress() }),
                    null);
              } else
              {
                getModel().setConnectionStatus(ConnectionStatus.ERROR.getValue(),
                    TextUtil.get("connectionServerError", //$NON-NLS-1$
                        new String[]
                        { getModel().getCargoServerAddress(),
                            getModel().getCargoServerPort() + "" }), //$NON-NLS-1$
                    null);
              }

            } catch(Exception e)
            {
              // The exception is not rethrown: it is logged and shown as an authentication error,
              // with its message as the detail.
              CorbitClientUtil.getLogManager().log(Level.WARNING, "Could not login to Cargo", e); //$NON-NLS-1$
              Thread.sleep(50);
              getModel().setConnectionStatus(ConnectionStatus.ERROR.getValue(),
                  TextUtil.get("connectionServerErrorAuthentication"), //$NON-NLS-1$
                  e.getLocalizedMessage());
            }
          } finally
          {
            // Cleared as soon as the login attempt ends, before the logout is started.
            checkingConnectionProperty().set(false);
            if(fLogout)
            {
              // log out from Cargo
              try
              {
                // A logout failure is only logged, so it never replaces the status already
                // reported above.
                getCargoUtil().doLogoutAsync();
              } catch(Exception e)
              {
                CorbitClientUtil.getLogManager().log(Level.WARNING, "Could not logout from Cargo", e); //$NON-NLS-1$
              }
            }
            // close the streamDebug, if it was opened
            if(streamDebug != null)
            {
              try
              {
                // get the log string and print it
                String str = streamDebug.toString("UTF-8"); //$NON-NLS-1$
                // Printed only when the buffer holds text, so an empty log produces no output.
                if(str != null && !str.isEmpty())
                {
                  System.out.println(new StringBuilder("Cargo transaction log\n") //$NON-NLS-1$
                      .append(str)
                      .toString());
                }

              } catch(UnsupportedEncodingException e)
              {
                // do nothing
              }

              try
              {
                streamDebug.close();
              } catch(Exception e)
              {
                // do nothing
              }
            }
          }
        } else
        {
          // not ok to connect
          getModel().setConnectionStatus(ConnectionStatus.ERROR.getValue(),
              TextUtil.get("connectionServerError", //$NON-NLS-1$
                  new String[]
                  { getModel().getCargoServerAddress(), getModel().getCargoServerPort() + "" }), //$NON-NLS-1$
              null);
        }

      } catch(InterruptedException e)
      {
        // Restores the interrupt flag that the exception cleared, so callers can still see the
        // interruption; any of the sleeps above can land here.
        Thread.currentThread().interrupt();
        getModel().setConnectionStatus(ConnectionStatus.ERROR.getValue(),
            TextUtil.get("connectionServerError", //$NON-NLS-1$
                new String[]
                { getModel().getCargoServerAddress(), getModel().getCargoServerPort() + "" }), //$NON-NLS-1$
            e.getLocalizedMessage());
      } catch(Exception e)
      {
        // this is a generic error
        checkingConnectionProperty().set(false);
        getModel().setConnectionStatus(ConnectionStatus.ERROR.getValue(),
            TextUtil.get("connectionServerError", //$NON-NLS-1$
                new String[]
                { getModel().getCargoServerAddress(), getModel().getCargoServerPort() + "" }), //$NON-NLS-1$
            e.getLocalizedMessage());
      }
    } else
    {
      // An empty address means no server is configured: CLOSED with an empty message, not ERROR.
      getModel().setConnectionStatus(ConnectionStatus.CLOSED.getValue(),
          "", //$NON-NLS-1$
          null);
    }
    // Reached on every path that does not throw, including the empty-address branch.
    checkingConnectionProperty().set(false);

  }

  /**
   * Created on first use, named "checks connection" on this bean, and starting as false.
   */
  public BooleanProperty checkingConnectionProperty()
  {
    if(mpropConnectionChecking == null)
    {
      mpropConnectionChecking = new SimpleBooleanProperty(this, "checks connection", false); //$NON-NLS-1$
    }
    return mpropConnectionChecking;
  }

  /**
   * After this, getCargoUtil returns null until serverProperty changes again. The property keeps
   * its model, but that model no longer triggers resetUtil.
   */
  public void cleanup()
  {
    if(serverProperty().get() != null)
      serverProperty().get().removePropertyChangeListener("LUT", //$NON-NLS-1$
          getListenerModelChange());
    if(mutil != null)
      getCargoUtil().doLogoutAsync();
    mutil = null;
  }

  public ObservableList<MetadataModel> fileMetadata()
  {
    if(mlstFileMetadata == null)
      mlstFileMetadata = FXCollections.observableArrayList();
    return mlstFileMetadata;
  }

  public SortedList<MetadataModel> fileMetadataSorted()
  {
    if(mlstFileMetadataSorted == null)
    {
      // Wraps fileMetadata(), so the view re-sorts whenever that list changes. Entries with a
      // negative system ID sort after the others; within each group names compare ignoring case,
      // e.g. IDs 3 "beta", -1 "alpha", 2 "Alpha" give Alpha, beta, alpha.
      mlstFileMetadataSorted = new SortedList<MetadataModel>(fileMetadata(),
          new Comparator<MetadataModel>()
          {
            @Override
            public int compare(MetadataModel o1, MetadataModel o2)
            {
              // The != of the two sign tests is true only when exactly one ID is negative; that
              // entry gets 1 and sorts last. Otherwise the names decide.
              return (o1.getSystemID() < 0 != o2.getSystemID() < 0
                  ? (o1.getSystemID() < 0 ? 1 : -1)
                  : o1.getDataName().compareToIgnoreCase(o2.getDataName()));
            }
          });
    }
    return mlstFileMetadataSorted;
  }

  public ObservableList<Status> fileStatuses()
  {
    if(mlstFileStatus == null)
      mlstFileStatus = FXCollections.observableArrayList();
    return mlstFileStatus;
  }

  /**
   * Same order as fileMetadataSorted: negative system IDs last, then names compared ignoring case.
   */
  public SortedList<Status> fileStatusesSorted()
  {
    if(mlstFileStatusSorted == null)
    {
      mlstFileStatusSorted = new SortedList<Status>(fileStatuses(), new Comparator<Status>()
      {

        @Override
        public int compare(Status o1, Status o2)
        {
          return (o1.getSystemID() < 0 != o2.getSystemID() < 0
              ? (o1.getSystemID() < 0 ? 1 : -1)
              : o1.getDataName().compareToIgnoreCase(o2.getDataName()));
        }
      });
    }
    return mlstFileStatusSorted;
  }

  /****************************************************/
  /** GENERIC HELPERS **/
  /**************************************************/
  public CargoUtil getCargoUtil()
  {
    return mutil;
  }

  /**
   * Any thread class other than CONNECTION_THREAD_CLASS, including null, gets 0.
   */
  @Override
  public int getCurrentThreadID(String strThreadClass)
  {
    if(CONNECTION_THREAD_CLASS.equals(strThreadClass))
      return CONNECTION_THREAD_ID;

    return 0;
  }

  /**
   * Any "LUT" change on the selected model re-pushes its scheme, address, path and port into the
   * current CargoUtil.
   */
  private PropertyChangeListener getListenerModelChange()
  {
    if(mlistenerModelChange == null)
    {
      mlistenerModelChange = new PropertyChangeListener()
      {

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
          resetUtil();
        }
      };
    }
    return mlistenerModelChange;
  }

  /**
   * Created once per bridge and keyed by getLogID, so repeated calls share one logger. The third
   * argument is the creation time as HHmmss followed by "-cargo", e.g. "142305-cargo".
   */
  public Logger getLogger()
  {
    if(mlogger == null)
    {
      mlogger = CorbitClientUtil.getLogManager().getLogger(getLogID(), //
          "connection test/cargo", //$NON-NLS-1$
          new StringBuilder(String.valueOf(CommonUtil.getTime("HHmmss"))) //$NON-NLS-1$
              .append("-cargo") //$NON-NLS-1$
              .toString());
    }
    return mlogger;
  }

  /**
   * A random UUID made on first use and then kept, so the log ID stays the same for the life of
   * this bridge.
   */
  public String getLogID()
  {
    if(mstrLogID == null)
      mstrLogID = UUID.randomUUID().toString();
    return mstrLogID;
  }

  /**
   * Returns null while no server is set; most methods here dereference it without checking.
   */
  public CargoServerModel getModel()
  {
    return serverProperty().get();
  }

  public ObservableList<MetadataModel> jobMetadata()
  {
    if(mlstJobMetadata == null)
      mlstJobMetadata = FXCollections.observableArrayList();
    return mlstJobMetadata;
  }

  /****************************************************/
  /** LISTS GETTERS **/
  /**************************************************/
  public SortedList<MetadataModel> jobMetadataSorted()
  {
    if(mlstJobMetadataSorted == null)
    {
      mlstJobMetadataSorted = new SortedList<MetadataModel>(jobMetadata(),
          new Comparator<MetadataModel>()
          {
            @Override
            public int compare(MetadataModel o1, MetadataModel o2)
            {
              return (o1.getSystemID() < 0 != o2.getSystemID() < 0
                  ? (o1.getSystemID() < 0 ? 1 : -1)
                  : o1.getDataName().compareToIgnoreCase(o2.getDataName()));
            }
          });
    }
    return mlstJobMetadataSorted;
  }

  public ObservableList<Status> jobStatuses()
  {
    if(mlstJobStatus == null)
      mlstJobStatus = FXCollections.observableArrayList();
    return mlstJobStatus;
  }

  /**
   * Same order as the other sorted views: negative system IDs last, then names ignoring case.
   */
  public SortedList<Status> jobStatusesSorted()
  {
    if(mlstJobStatusSorted == null)
    {
      mlstJobStatusSorted = new SortedList<Status>(jobStatuses(), new Comparator<Status>()
      {
        @Override
        public int compare(Status o1, Status o2)
        {
          return (o1.getSystemID() < 0 != o2.getSystemID() < 0
              ? (o1.getSystemID() < 0 ? 1 : -1)
              : o1.getDataName().compareToIgnoreCase(o2.getDataName()));
        }
      });
    }
    return mlstJobStatusSorted;
  }

  public ObservableList<Profile> profiles()
  {
    if(mlstProfile == null)
      mlstProfile = FXCollections.observableArrayList();
    return mlstProfile;
  }

  /**
   * Profiles use the same order: negative system IDs last, then names ignoring case.
   */
  public SortedList<Profile> profilesSorted()
  {
    if(mlstProfileSorted == null)
    {
      mlstProfileSorted = new SortedList<Profile>(profiles(), new Comparator<Profile>()
      {
        @Override
        public int compare(Profile o1, Profile o2)
        {
          return (o1.getSystemID() < 0 != o2.getSystemID() < 0
              ? (o1.getSystemID() < 0 ? 1 : -1)
              : o1.getDataName().compareToIgnoreCase(o2.getDataName()));
        }
      });
    }
    return mlstProfileSorted;
  }

  public ObjectProperty<ClientCargoServerModel> serverProperty()
  {
    if(mpropServer == null)
    {

      mpropServer = new SimpleObjectProperty<ClientCargoServerModel>(this, "server"); //$NON-NLS-1$
      // The order matters: detach from the old model, log out and drop the old util, then build
      // the new one. A null new value leaves mutil null.
      mpropServer.addListener((o, oldV, newV) ->
      {
        if(oldV != null)
        {
          oldV.removePropertyChangeListener("LUT", //$NON-NLS-1$
              getListenerModelChange());
        }

        if(getCargoUtil() != null)
        {
          getCargoUtil().doLogoutAsync();
        }
        mutil = null;

        // Key files are named from the VCID, relative to the working directory. For example, VCID
        // "a1" gives ext-cargo-a1.pvt and ext-cargo-a1.pub.
        if(newV != null)
        {
          // create utility
          mutil = new CargoUtil(new File(new StringBuilder("ext-cargo-") //$NON-NLS-1$
              .append(newV.getVCID())
              .append(".pvt") //$NON-NLS-1$
              .toString()),
              new File(new StringBuilder("ext-cargo-") //$NON-NLS-1$
                  .append(newV.getVCID())
                  .append(".pub") //$NON-NLS-1$
                  .toString()),
              5000);
          // Must follow the assignment of mutil, since resetUtil calls getCargoUtil().setData. It
          // reads serverProperty().get(), which already holds newV.
          resetUtil();

          // Attached after the first push, so only later "LUT" changes repeat it.
          newV.addPropertyChangeListener("LUT", //$NON-NLS-1$
              getListenerModelChange());
        }
      });
    }

    return mpropServer;
  }

  /**
   * Needs both a selected model and a util; it is called only from the serverProperty listener and
   * the model-change listener.
   */
  private void resetUtil()
  {
    ClientCargoServerModel mod = serverProperty().get();
    getCargoUtil().setData(mod.getCargoScheme(),
        mod.getCargoServerAddress(),
        mod.getCargoPath(),
        mod.getCargoServerPort());
  }
}
