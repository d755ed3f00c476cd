/*
 * Runs the action's AppleScript on the current item and stores its outcome for later workflow
 * steps. The script text is macro-rendered against the handler and item, written to a temporary
 * file in the working directory and run with osascript. Two daemon threads drain standard output
 * and error while the action waits for the exit code. The exit code and the collected output are
 * then stored as strong bucket values named after the action, and the script file is deleted.
 * Pre-handling and post-handling of the source file wrap the whole run.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.logging.Logger;

import javax.mail.MessagingException;

import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionAppleScriptModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;

/**
 * The server action AppleScript.
 *
 */
public class ServerActionAppleScript extends ActionAppleScriptModel implements ServerAction {

    /**
     * @see {@linkplain Serializable}. tag for serializable objects. Must be updated if class chages.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public boolean executeAction(HandlingModel handler, ItemQueue iq) throws IOException,
            ParseException, InterruptedException, MessagingException {

        String[] rgstrParameter = null;
        File fileScript = null;
        Runtime rt = null;
        Process process = null;
        ProcessReader outputReader = null;
        String strRes = null;
        int iProcessOutput = -1;

        // Resolved before the try block so the finally clause can pass the same file to
        // post-handling.
        FTFile fileSource = getSourceFile(this, handler, iq.getItem());
        try {
            /* pre action handling of input files */
            ServerActionUtil.preHandling(this, handler, iq, fileSource);

            // The file name is the current time in milliseconds plus ".ascpt", and is relative, so
            // the file goes in the process's working directory.
            rt = Runtime.getRuntime();

            // create temporary script file
            fileScript =
                    new File(System.currentTimeMillis() + ".ascpt");

            // store script to file
            LUtil.writeFile(
                    fileScript,
                    CorbitMacroUtil
                            .renderMacroString(getScript(), handler, iq.getItem()), null, false);

            // specify parameters
            rgstrParameter = new String[2];
            // osascript is the macOS command that runs a script file; the file path is passed as
            // its only argument.
            rgstrParameter[0] = "osascript";
            rgstrParameter[1] = fileScript.getPath();

            // run script
            process = rt.exec(rgstrParameter);
            try (BufferedReader br =
                    new BufferedReader(new InputStreamReader(process.getInputStream())))

            {

                // The reader must start before waitFor, otherwise a script writing more than the
                // pipe buffer holds would block and never exit.
                outputReader = new ProcessReader("Process output reader", br);

                // start process reader
                outputReader.start();

                // Error output is drained as well, so the script cannot stall on a full error pipe.
                ProcessReader errorReader = new ProcessReader("Process error reader",
                        new BufferedReader(new InputStreamReader(process.getErrorStream())));
                errorReader.start();

                // Blocks until the script exits; the exit code is stored as text, e.g. 0 becomes
                // "0" under "ScriptProcessResult-" plus the action name.
                iProcessOutput = process.waitFor();

                // Always true here, since the reader was assigned above; the output is read only
                // after the reader thread has stopped.
                if (outputReader != null) {
                    // terminate and wait for reader thread
                    LUtil.interruptAndWait(outputReader);

                    // get string
                    strRes = outputReader.getString();
                }

                // store result value strong
                handler.setStrongBucketValue("ScriptProcessResult-" + getName(), new BucketString(
                        iProcessOutput + ""));

                // store result
                handler.setStrongBucketValue("ScriptResult-" + getName(), new BucketString(strRes));

            } finally {
                // cleanup
                if (process != null) {
                    // Also runs when waitFor is interrupted or storing a result fails, so an
                    // aborted run does not leave the script process behind.
                    process.destroy();
                }
                if (fileScript != null) {
                    // The temporary script file is removed whether the run succeeded or not.
                    LUtil.delete(fileScript, (Logger) null);
                }
            }

        } finally {
            /* post action handling of result files */
            ServerActionUtil.postHandling(this, handler, iq, fileSource);
        }

        rgstrParameter = null;
        fileScript = null;
        rt = null;
        process = null;
        outputReader = null;
        strRes = null;

        // Reaching this line means success; failures leave the method as exceptions after cleanup
        // and post-handling.
        return true;
    }

    /**
     * Process reader.
     *
     */
    public class ProcessReader extends Thread {

        // reference to wrapper string
        StringBuffer mstr = null;

        // reader
        BufferedReader mreader = null;


        /**
         * Constructor.
         *
         * @param String strName
         * @param BufferedReader reader
         */
        @SuppressWarnings("unchecked")
        public ProcessReader(String strName, BufferedReader reader) {
            // The thread joins the group stored under "App.mainThreadGroup" in LUtil's shared
            // values and gets the given name.
            super((ThreadGroup) LUtil.get("App.mainThreadGroup"), strName);
            // Daemon status keeps a reader blocked on a stream from holding the JVM open.
            setDaemon(true);
            // StringBuffer is synchronized, which matters because run appends on this thread while
            // getString is called from the action's thread.
            mstr = new StringBuffer();
            mreader = reader;
        }


        /**
         * Get string
         */
        public String getString() {
            return mstr.toString();
        }

        @Override
        public void run() {
            String strLine = null;
            boolean fFirst = true;
            try {
                // Reading ends at end of stream, which comes when the process closes its output,
                // or when an exception ends the loop.
                while ((strLine = mreader.readLine()) != null) {
                    // A newline goes only between lines, so output "a", "b" becomes "a\nb" with no
                    // trailing newline.
                    mstr.append((fFirst ? "" : "\n")).append(strLine);
                    fFirst = false;
                }
            } catch (Exception e) {
                // like soccer, ignore... ;)
            } finally {
                try {
                    // The reader is closed here even after an error; this thread owns the stream
                    // once started.
                    mreader.close();
                } catch (Exception e) {
                    // like soccer, ignore... ;)
                }
            }
        }
    }
}
