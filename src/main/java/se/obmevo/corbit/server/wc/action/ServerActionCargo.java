/*
 * Runs one configured task against a Cargo server as a workflow step. executeAction looks up the
 * server model by VCID and points that model's logger at this action's log for the duration of the
 * call. It then logs in and dispatches on the task type to a helper that builds the matching task
 * model from the task setup XML. Afterwards it logs out and restores the previous logger, with
 * ServerActionUtil.preHandling before the task and postHandling on every exit path.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.cargo.CargoTaskAddFileToJobModel;
import se.obmevo.corbit.common.cargo.CargoTaskAttachFileToFileModel;
import se.obmevo.corbit.common.cargo.CargoTaskCreateJobModel;
import se.obmevo.corbit.common.cargo.CargoTaskForceUpdateModel;
import se.obmevo.corbit.common.cargo.CargoTaskUpdateFileModel;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionCargoModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.ServerCargoServerModel;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;

public class ServerActionCargo extends ActionCargoModel implements ServerAction {

   private static final long serialVersionUID = 1L;

   private CargoServerModel mpropServer;

   public CargoServerModel cargoServerProperty() {
      return mpropServer;
   }

   @Override
   protected void checkModelPropertiesImpl() {
      // Logs the model properties as an HTML table at INFO level once the base checks have run.
      super.checkModelPropertiesImpl();

      String strOld = null;

      log(Level.INFO,
            LUtil.logWrapCollapsible("Cargo model transformation", LUtil.mapToHTMLTable(getModelProperties())));

      strOld = null;
   }

   /**
    * Factory for the server-side Cargo server model; being protected, it can be overridden to
    * supply another instance.
    */
   protected ServerCargoServerModel createCargoServerModel() {
      return new ServerCargoServerModel();
   }

   @Override
   public boolean executeAction(HandlingModel handler, ItemQueue iq) throws WorkflowRuntimeException, IOException,
         InterruptedException, ParseException, MessagingException, XPathExpressionException, IllegalArgumentException {
      // Null when no configured Cargo server has this VCID; that case is reported only after the
      // logger step and preHandling have run.
      ServerCargoServerModel modServer = (ServerCargoServerModel) CorbitServer.getCargoServerManager().getDataWithVCID(
            getCargoServerVCID());
      boolean fSuccess = true;
      FTFile fileSource = getSourceFile(this, handler, iq.getItem());
      // The server model's current logger is saved here and put back in the outer finally, so the
      // swap lasts only for this call.
      Logger logger = modServer == null ? null : modServer.getUtil().getLogger();

      try {
         if (modServer != null) {
            modServer.getUtil().setLogger(getLogUtil().getLogger());
         }

         log(Level.FINER, LogUtil.wrapCollapsible("Cargo action with task <b>" + getTask() + "</b>", toHTMLString()));
         ServerActionUtil.preHandling(this, handler, iq, fileSource);

         if (modServer == null) {
            log(Level.SEVERE, "Could not find Cargo Server with VCID " + getCargoServerVCID());
            throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, getCargoServerVCID());
         }

         try {
            // When login returns false no task runs, no error is raised and the action still
            // returns true.
            if (modServer.login()) {
               // Each helper builds a fresh task model from getCargoTaskSetup and hands it, with
               // this action, to the matching server call; UPDATE_FILE also receives the whole
               // ItemQueue.
               switch (getTask()) {
               case ADD_FILE_TO_JOB:
                  taskAddFileToJob(modServer, handler, iq.getItem());
                  break;
               case ATTACH_FILE_TO_FILE:
                  taskAttachFileToFile(modServer, handler, iq.getItem());
                  break;
               case CREATE_JOB:
                  taskCreateJob(modServer, handler, iq.getItem());
                  break;
               case FORCE_UPDATE:
                  taskForceUpdate(modServer, handler, iq.getItem());
                  break;
               case UPDATE_FILE:
                  taskUpdateFile(modServer, handler, iq, iq.getItem());
                  break;
               default:
                  // nothing to do
                  break;
               }

               if (!fSuccess) {
                  throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, "");
               }
            }
         } catch (Exception e) {
            // Any exception from login or the task is logged here and wrapped in a new
            // WorkflowRuntimeException.
            log(Level.SEVERE, "Could not handle Cargo call", e);
            throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, e);
         } finally {
            if (modServer != null) {
               // Logout runs whenever a server was found, even if login returned false or threw,
               // and it comes before postHandling and the logger restore.
               modServer.logout();
            }
         }
      } finally {
         ServerActionUtil.postHandling(this, handler, iq, fileSource);
         if (modServer != null) {
            modServer.getUtil().setLogger(logger);
         }
      }
      modServer = null;

      return true;
   }

   private void taskAddFileToJob(ServerCargoServerModel modServer, HandlingModel handler, IItemWrapper item)
         throws ParseException {
      CargoTaskAddFileToJobModel task = new CargoTaskAddFileToJobModel();

      // A ParseException from filling or running the task propagates to the catch in
      // executeAction, which wraps it.
      task.setXML(getCargoTaskSetup());
      modServer.doAddFileToJob(task, handler, item, this);
      task = null;
   }

   private void taskAttachFileToFile(ServerCargoServerModel modServer, HandlingModel handler, IItemWrapper item)
         throws ParseException {
      CargoTaskAttachFileToFileModel task = new CargoTaskAttachFileToFileModel();

      task.setXML(getCargoTaskSetup());
      modServer.doAttachFileToFile(task, handler, item, this);
      task = null;
   }

   private void taskCreateJob(ServerCargoServerModel modServer, HandlingModel handler, IItemWrapper item)
         throws ParseException {
      CargoTaskCreateJobModel task = new CargoTaskCreateJobModel();

      task.setXML(getCargoTaskSetup());
      modServer.doCreateJob(task, handler, item, this);
      task = null;
   }

   private void taskForceUpdate(ServerCargoServerModel modServer, HandlingModel handler, IItemWrapper item)
         throws ParseException {
      CargoTaskForceUpdateModel task = new CargoTaskForceUpdateModel();

      task.setXML(getCargoTaskSetup());
      modServer.doForceUpdate(task, handler, item, this);
      task = null;
   }

   private void taskUpdateFile(ServerCargoServerModel modServer, HandlingModel handler, ItemQueue iq, IItemWrapper item)
         throws ParseException, XPathExpressionException, IllegalArgumentException, WorkflowRuntimeException,
         IOException, InterruptedException, MessagingException {
      CargoTaskUpdateFileModel task = new CargoTaskUpdateFileModel();

      task.setXML(getCargoTaskSetup());

      modServer.doUpdateFile(task, handler, iq, item, this);

      task = null;
   }
}
