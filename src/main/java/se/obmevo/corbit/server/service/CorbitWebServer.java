/*
 * Tells the service framework how to run the web service: it gives a fixed service name, log id,
 * log folder and log file name, and creates a CorbitWebServerThread to run the embedded web
 * server. Closing a thread needs no extra work here.
 */
package se.obmevo.corbit.server.service;

public class CorbitWebServer extends ACorbitService {
    public static final String SERVICE_NAME = "Web Service";
    public static final String LOG_ID = "CorbitWebServer";
    public static final String LOG_FOLDER = "service/www";
    public static final String LOG_FILE_NAME = "WebServer";

    @Override
    protected ACorbitServiceThread createThread() {
        return new CorbitWebServerThread(this);
    }
    
    @Override
    public String getLogFileName() {
        return LOG_FILE_NAME;
    }
    
    @Override
    public String getLogFolder() {
        return LOG_FOLDER;
    }
    
    @Override
    public String getLogID() {
        return LOG_ID;
    }
    
    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    protected void threadClosing(ACorbitServiceThread thr) {
    }
}
