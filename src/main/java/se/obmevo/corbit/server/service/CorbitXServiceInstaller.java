/*
 * Installs the server as a launchd daemon on macOS. main first unloads the daemon, then writes its
 * plist file, then loads it again, running each launchctl step through sudo and logging any
 * failure. The exit status tells only whether the plist could be written.
 */
package se.obmevo.corbit.server.service;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.core.LUtil;
import se.obmevo.util.CommonUtil;

public class CorbitXServiceInstaller {
    /**
     * Created lazily as the global logger and passed to each launchctl command that is run.
     */
    private static Logger mlogger;
    
    /**
     * Writing, loading and unloading all use this one path, so the three steps act on the same
     * daemon file.
     */
    public static File getLaunchDaemonFile() {
        return new File("/Library/LaunchDaemons/se.obmevo.filetrain.service.plist");
    }
    
    private static Logger getLogger() {
        if (mlogger == null)
            mlogger = Logger.getGlobal();
        return mlogger;
    }
    
    /**
     * RunAtLoad starts the program when it is loaded. KeepAlive with SuccessfulExit true makes
     * launchd restart it after an exit with status 0. A write error is printed and gives false.
     */
    private static boolean installServiceFile() {
        File fileDaemon = getLaunchDaemonFile();
        StringBuffer strPList = new StringBuffer();
        strPList.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        strPList.append("\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
        strPList.append("\n<plist version=\"1.0\">");
        strPList.append("\n\t<dict>");
        strPList.append("\n\t\t<key>Label</key><string>se.obmevo.filetrain.service</string>");
        strPList.append("\n\t\t<key>MajorVersion</key><string>").append(8).append("</string>");
        strPList.append("\n\t\t<key>VersionName</key><string>").append("8.0").append("</string>");
        strPList.append("\n\t\t<key>ProgramArguments</key>");
        strPList.append("\n\t\t<array>");
        strPList.append("\n\t\t\t<string>").append("Contents/bin/Corbit.sh").append("</string>");
        strPList.append("\n\t\t</array>");
        strPList.append("\n\t\t<key>RunAtLoad</key><true/>");
        strPList.append("\n\t\t<key>KeepAlive</key><dict><key>SuccessfulExit</key><true/></dict>");
        strPList.append("\n\t\t<key>StandardErrorPath</key><string>error.txt</string>");
        strPList.append("\n\t\t<key>StandardOutPath</key><string>out.txt</string>");
        strPList.append("\n\t</dict>");
        strPList.append("\n</plist>");

        try {
            // The plist is written as UTF-8 to match its XML declaration; the final false is
            // passed to writeFile as given.
            LUtil.writeFile(fileDaemon, strPList.toString(), "UTF-8", false);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        
        fileDaemon = null;
        strPList = null;
        return true;
    }
    
    public static void main(String[] rgstr) {
        LUtil.init("Corbit Service Installer");

        try {
            // Unloading first means the daemon is loaded from the rewritten plist afterwards. A
            // failure here is only logged, and the install goes on.
            stopService();
        } catch (IOException | InterruptedException e) {
            LUtil.log(Level.SEVERE, "Unable to stop the Corbit service", e);
        }
        boolean fInstalled = installServiceFile();
        
        try {
            startService();
        } catch (IOException | InterruptedException e) {
            LUtil.log(Level.SEVERE, "Unable to start the Corbit service", e);
        }
        // The service is loaded again also when the plist could not be written, so the service
        // unloaded above runs on; the exit status is then non-zero. A failed load still exits 0.
        System.exit(fInstalled ? 0 : 1);
    }
    
    private static void startService() throws IOException, InterruptedException {
        // Runs launchctl load on the daemon file under sudo. IOException and InterruptedException
        // go back to main, which logs them.
        CommonUtil.runCommand(getLogger(), new String[] {"sudo", "launchctl", "load",  getLaunchDaemonFile().getPath()});
    }
    
    private static void stopService() throws IOException, InterruptedException {
        CommonUtil.runCommand(getLogger(), new String[] {"sudo", "launchctl", "unload",  getLaunchDaemonFile().getPath()});
    }
}
