/*
 * Sends logout and login requests to a Cargo server as multipart HTTP POSTs. Each call builds its
 * own HTTP client with a 15-second connect timeout and closes it in a finally block. After
 * executing the request, the response is handed to a reader thread, and the caller polls until
 * that thread ends. Login parses the reader's text as a server response and extracts the session
 * id with XPath; logout sends that id back as "suid".
 */
package se.obmevo.corbit.server.util;

import java.io.IOException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

import se.obmevo.LogListener;
import se.obmevo.cargo.CargoServerResponse;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.core.LUtil;
import se.obmevo.www.LHttpUtil;

public class CorbitCargoUtil {

  /**
   * Does nothing when the session id is null or empty. Otherwise it posts the logout request and
   * waits for the reader thread, and the response text is never read.
   */
  public static void cargoLogout(String strServer, String strSUID,
      LogListener logger) throws ClientProtocolException, IOException {
    CloseableHttpClient client = null;
    HttpPost method = null;
    MultipartEntityBuilder entity = null;
    HttpResponse response = null;
    FTUtil.CargoStringResponseReader reader = null;
    // Only the connect timeout is configured, so waiting for response data is governed by the
    // client's defaults.
    RequestConfig requestConfig =
        RequestConfig.custom().setConnectTimeout(15000).build();

    if (strSUID != null && strSUID.length() > 0) {
      client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig)
          .build();
      try {
        method = new HttpPost(strServer);
        entity = LHttpUtil.createEntityBuilder(null);
        LHttpUtil.addHttpTextParameter(entity, "cargoRequest", "cargoLogout",
            null);
        LHttpUtil.addHttpTextParameter(entity, "suid", strSUID, null);
        method.setEntity(entity.build());
        // The reader starts only after execute returns, so a connection failure throws before any
        // thread exists and the finally block still closes the client.
        response = client.execute(method);
        reader =
            new FTUtil.CargoStringResponseReader(response);
        reader.start();
        // The reader runs on its own thread. Polling every 10 ms blocks the caller until that thread
        // ends. An interrupt ends the wait and stays set on the calling thread.
        while (reader.isAlive()) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
          }
        }
      } finally {
        // Runs whether execute or the wait loop completes or throws, so the client's connections
        // are released on every path once it is built.
        client.close();
      }
    }

    client = null;
    method = null;
    entity = null;
    response = null;
    reader = null;
    requestConfig = null;
  }

  public static String cargoLogin(String strServer, String strUserName, String strPassword,
      LogListener logger) throws InterruptedException, IOException,
      XPathExpressionException, IllegalArgumentException {
    CloseableHttpClient client = null;
    HttpPost method = null;
    MultipartEntityBuilder entity = null;
    HttpResponse response = null;
    FTUtil.CargoStringResponseReader reader = null;
    String strResponse = null;
    CargoServerResponse responseCargo = null;
    String strSUID = null;
    RequestConfig requestConfig =
        RequestConfig.custom().setConnectTimeout(15000).build();

    //
    // login and get the suid
    //
    client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig)
        .build();
    try {
      method = new HttpPost(strServer);
      entity = LHttpUtil.createEntityBuilder(null);
      LHttpUtil.addHttpTextParameter(entity, "cargoRequest", "cargoLogin", null);
      LHttpUtil.addHttpTextParameter(entity, "client", "external", null);
      LHttpUtil.addHttpTextParameter(entity, "user", strUserName, null);
      LHttpUtil.addHttpTextParameter(entity, "pw", strPassword, null);
      method.setEntity(entity.build());
      response = client.execute(method);
      reader = new FTUtil.CargoStringResponseReader(response);
      reader.start();
      // Unlike cargoLogout, an interrupt here escapes as InterruptedException without draining the
      // reader, and the finally block still closes the client.
      while (reader.isAlive()) {
        Thread.sleep(10);
      }
      // Read only after the thread has ended, so the reader has finished consuming the response.
      strResponse = reader.getResponse();
      if (strResponse != null && strResponse.length() > 0) {
        // The text must parse as a Cargo response before its body element can be queried.
        responseCargo = new CargoServerResponse(strResponse);
        strSUID = (String) LUtil.getXPathResult(
            responseCargo.getResponseBodyElement(), "//session/@suid", null,
            XPathConstants.STRING);
      }
    } finally {
      client.close();
    }
    
    client = null;
    method = null;
    entity = null;
    response = null;
    reader = null;
    responseCargo = null;
    requestConfig = null;
    return strSUID;
  }

}
