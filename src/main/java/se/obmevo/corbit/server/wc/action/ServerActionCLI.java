/*
 * Runs an external command as a workflow step and records its exit code, standard output and
 * standard error in the handler's object bucket. executeAction resolves the source and destination
 * files, calls ServerActionUtil.preHandling, then doHandle, and ends with postHandling on every
 * path. doHandle macro-renders the command and parameters, starts the process, and drains both of
 * its streams on ProcessReader threads while waiting for it to end. It then stores the three
 * results under keys derived from the action name, and a failed run becomes a
 * WorkflowRuntimeException in executeAction.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.TemporaryULLogger;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionCLIModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

public class ServerActionCLI extends ActionCLIModel implements ServerAction {

   private static final long serialVersionUID = 1L;

   /**
    * This class reads a process output or error stream fully to prohibit that the process block itself.
    */
   public class ProcessReader extends Thread {

      /**
       * Holds the lines joined by single newlines with no trailing newline; getString is read only
       * after the thread has been stopped.
       */
      StringBuffer mstr;
      BufferedReader mreader;

      public ProcessReader(String strName, BufferedReader reader) {
         // Runs in the thread group stored under App.mainThreadGroup and as a daemon, so a reader
         // still blocked on its stream does not keep the JVM alive.
         super((ThreadGroup) LUtil.get("App.mainThreadGroup"), strName);
         setDaemon(true);
         mstr = new StringBuffer();
         mreader = reader;
      }

      public String getString() {
         return mstr.toString();
      }

      @Override
      public void run() {
         String strLine = null;
         boolean fFirst = true;

         try {
            // Reads until end of stream, which comes when the process closes that stream; lines a
            // and b give "a\nb". A read error ends collection but keeps the lines read so far.
            while ((strLine = mreader.readLine()) != null) {
               mstr.append((fFirst ? "" : "\n")).append(strLine);
               fFirst = false;
            }
         } catch (Exception e) {
            try {
               mreader.close();
            } catch (Exception e1) {
            }
         } finally {
            try {
               mreader.close();
            } catch (Exception e) {
            }
         }
      }
   }

   private boolean doHandle(HandlingModel handler, FTFile fileSource, IFileItem fileDestination, IItemWrapper item)
         throws IOException, ParseException {
      String strCommand = getCommand();
      List<String> lstParam = new ArrayList<String>();
      String[] rgstrParameter = null;
      String strOut = null;
      String strErr = null;
      Runtime rt = null;
      Process process = null;
      ProcessReader outputReader = null;
      ProcessReader errorReader = null;
      boolean fExecuted = false; // Is process executed or not
      int iProcessOutput = 0; // Exit value of the process. 0 indicates ok.

      strCommand = ServerActionUtil.renderMacro(strCommand, handler, item);

      log(Level.FINE, "Main command <b>" + strCommand + "</b>");

      {
         // copy of list of parameters
         for (String strParam : getParameters()) {
            // Empty entries are dropped before rendering, but an entry whose macro renders to an
            // empty string is still passed as an empty argument.
            if (!strParam.isEmpty()) {
               lstParam.add(ServerActionUtil.renderMacro(strParam, handler, item));
            }
         }
      }

      try {
         rt = Runtime.getRuntime();
         // Slot 0 holds the command and the rendered parameters follow in order, because exec with
         // an array passes each element as one argument without a shell.
         rgstrParameter = new String[1 + lstParam.size()];
         rgstrParameter[0] = strCommand;

         for (int i = 1; i < rgstrParameter.length; i++) {
            rgstrParameter[i] = lstParam.get(i - 1);

            // remove quotes at beginning and end
            if (rgstrParameter[i].startsWith("\"") && rgstrParameter[i].endsWith("\"")) {
               // No shell removes quotes here, so "my file.pdf" becomes my file.pdf. A parameter
               // that is one lone quote character makes substring throw, and the catch below then
               // counts the run as not executed.
               rgstrParameter[i] = rgstrParameter[i].substring(1, rgstrParameter[i].length() - 1);
            }

            log(Level.FINE, "Parameter " + i + ": <b>" + StringUtil.htmlEscape(rgstrParameter[i]) + "</b>");
         }

         // start up process
         process = rt.exec(rgstrParameter);

         // command has been executed, remember this
         fExecuted = true;

         // starts reader for process output
         outputReader = new ProcessReader("Process output reader", new BufferedReader(new InputStreamReader(
               process.getInputStream())));
         outputReader.start();

         // starts reader for process errors
         errorReader = new ProcessReader("Process error reader", new BufferedReader(new InputStreamReader(
               process.getErrorStream())));
         // Both readers are running before waitFor, so the process can fill its output and error
         // pipes without stalling this wait.
         errorReader.start();

         // let thread wait for process to end
         iProcessOutput = process.waitFor();
      } catch (Exception e) {
         // Failures are logged, a started process is ended and the run counts as not executed.
         log(Level.SEVERE, "Error, could not execute command", e);
         fExecuted = false;
         if (process != null) {
            process.destroy();
         }
      } finally {
         if (process != null) {
            try {
               // The process's standard input pipe is closed on every path, including after a
               // failed run.
               process.getOutputStream().close();
            } catch (IOException e) {
            }
         }
         // stop threads
         if (outputReader != null) {
            // Each reader is passed to LUtil.interruptAndWait before its text is taken and
            // trimmed.
            LUtil.interruptAndWait(outputReader);
            strOut = outputReader.getString();
            strOut = strOut == null ? "" : strOut.trim();
         }

         if (errorReader != null) {
            LUtil.interruptAndWait(errorReader);
            strErr = errorReader.getString();
            strErr = strErr == null ? "" : strErr.trim();
         }
      }

      log(Level.FINER, "Sets object bucket key <b>" + StringUtil.htmlEscape(getName()) + "-processResult"
            + "</b> with value <b>" + iProcessOutput + "</b>");
      // Written on every path; when exec was not reached or failed before waitFor, the exit value
      // keeps its initial 0. An action named conv gets conv-processResult, conv-processOutput and
      // conv-processError.
      handler.setStrongBucketValue(getName() + "-processResult", new BucketString(iProcessOutput + ""));

      log(Level.FINER, "Sets object bucket key <b>" + StringUtil.htmlEscape(getName()) + "-processOutput"
            + "</b> with value <b>" + StringUtil.htmlEscape(strOut) + "</b>");
      // strOut stays null when the output reader was never created, and is then stored as an empty
      // string.
      handler.setStrongBucketValue(getName() + "-processOutput", new BucketString(strOut == null ? "" : strOut));

      log(Level.FINER, "Sets object bucket key <b>" + StringUtil.htmlEscape(getName()) + "-processError"
            + "</b> with value <b>" + StringUtil.htmlEscape(strErr) + "</b>");
      handler.setStrongBucketValue(getName() + "-processError", new BucketString(strErr == null ? "" : strErr));

      // clean up
      rgstrParameter = null;
      strCommand = null;
      strOut = null;
      strErr = null;
      rt = null;
      process = null;
      outputReader = null;
      errorReader = null;

      // False when exec was not reached or the run failed. A nonzero exit code still counts as
      // executed.
      return fExecuted;
   }

   @Override
   public boolean executeAction(HandlingModel handler, ItemQueue iq) throws WorkflowRuntimeException, IOException,
         InterruptedException, ParseException, MessagingException, XPathExpressionException, IllegalArgumentException {
      // Collects the destination lookup's log so it can be shown in the collapsible entry below.
      TemporaryULLogger loggerIntern = new TemporaryULLogger();
      FTFile fileSource = getSourceFile(this, handler, iq.getItem());
      final IFileItem fileDestination = getDestinationFile(this, handler, iq.getItem(), fileSource, loggerIntern);

      try {
         ServerActionUtil.preHandling(this, handler, iq, fileSource);

         log(Level.FINER,
               LUtil.logWrapCollapsible(
                     "Char converter <b>" + fileSource + "</b> &rarr; <b>" + fileDestination + "</b>",
                     loggerIntern.getLog()));

         // A false result becomes a WorkflowRuntimeException, but the bucket keys that doHandle
         // wrote remain set.
         if (!doHandle(handler, fileSource, fileDestination, iq.getItem())) {
            // errors are already logged by the doHandle() method
            throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, "");
         }
      } finally {
         ServerActionUtil.postHandling(this, handler, iq, fileSource);
      }

      return true;
   }

}
