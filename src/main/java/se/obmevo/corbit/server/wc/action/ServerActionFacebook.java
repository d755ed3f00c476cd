/*
 * Posts a workflow item's source file as a photo to a remote HTTP endpoint, using Apache
 * HttpClient. handleUploadPhoto builds a multipart request holding a caption, a published flag and
 * the file, and sends it to the destination's photos path. A reader thread collects the response
 * body while the calling thread waits for it. The response is then logged and stored in the
 * handler's bucket under the action name followed by ".response".
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.ConnectorItemPair;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionFacebookModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.util.StringUtil;
import se.obmevo.www.LHttpUtil;

/**
 * Action for uploading photos to Facebook.
 */

public class ServerActionFacebook extends ActionFacebookModel implements ServerAction
{
   private static final long serialVersionUID = 1L;

   /**
    *
    * @param model
    * @param file
    * @param item
    * @param wrapper
    * @return list of paired item and connector
    */
   protected List<ConnectorItemPair> handleItem(HandlingModel model, FTFile file, IFileItem item, IItemWrapper wrapper)
   {
      throw new Error("Not implemented");
   }

   /**
    * Uploads the source file as a photo to the destination.
    *
    * @param handler
    *           The model
    * @param fileSource
    *           The file
    * @param item
    *           The item
    * @return true
    * @throws InterruptedException
    * @throws ClientProtocolException
    * @throws IOException
    */
   protected boolean handleUploadPhoto(HandlingModel handler, FTFile fileSource, IItemWrapper item) throws InterruptedException, ClientProtocolException, IOException
   {
      CloseableHttpClient client = null;
      HttpPost method = null;
      MultipartEntityBuilder entity = null;
      HttpResponse response = null;
      FTUtil.CargoStringResponseReader reader = null;
      String strResponse = null;

      // The client is built before the try block, so the finally block can always close it.
      client = HttpClientBuilder.create().build();
      try
      {
      // Example: server host "h" and destination ID "42" give the target "h/42/photos".
      method = new HttpPost(getServerHost() + "/" + getDestinationID() + "/photos");
      handler.log(Level.FINER, "Photo upload to <b>" + StringUtil.htmlEscape(method.getURI().toString()));
      entity = LHttpUtil.createEntityBuilder(handler);
      LHttpUtil.addHttpTextParameter(entity, "caption", getCaption(), handler);
      // The flag is sent as the text "true" or "false".
      LHttpUtil.addHttpTextParameter(entity, "published", isPublishImmediately() ? "true" : "false", handler);
      LHttpUtil.addHttpFileParameter(entity, "file", fileSource.getFile(), handler);

      method.setEntity(entity.build());
      // Any exception from sending goes out of this method after the client has been closed in the
      // finally block.
      response = client.execute(method);
      reader = new FTUtil.CargoStringResponseReader(response);
      reader.start();

      // The response is polled every 10 ms until the reader thread ends; an interrupt during the
      // sleep throws InterruptedException out of the method.
      while (reader.isAlive())
      {
         Thread.sleep(10);
      }
      strResponse = reader.getResponse();
      handler.log(Level.FINER, "Photo upload response: " + StringUtil.htmlEscape(strResponse));
      // Example: for an action named "Post" the response is stored under "Post.response".
      handler.setStrongBucketValue(getName() + ".response", new BucketString(strResponse));
      }
      finally
      {
         // Closing the client runs even when building, sending or reading fails.
         client.close();
      }
      client = null;
      method = null;
      entity = null;
      response = null;
      reader = null;

      // All went well, no exception was thrown
      return true;
   }

   @Override
   public boolean executeAction(HandlingModel model, ItemQueue queue) throws WorkflowRuntimeException, IOException, InterruptedException, ParseException, MessagingException, XPathExpressionException, IllegalArgumentException
   {
      throw new Error("Not implemented");
   }
}//class
