/*
 * Holds the server-side feedback upload action and a thread class that reads an HTTP response body
 * into a string away from the calling thread. The caller starts StringResponseReader, waits for it
 * to finish and then calls getResponse, which holds the body text, the IOException that stopped
 * the read, or an InterruptedException when no text was read.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionFeedbackUploadModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.core.LUtil;

/**
 * Server side feedback upload action.
 */

public class ServerActionFeedbackUpload extends ActionFeedbackUploadModel implements ServerAction
{
   private static final long serialVersionUID = 1L;

   // ===== Feedback action
   @Override
   public boolean executeAction(HandlingModel model, ItemQueue queue)
         throws WorkflowRuntimeException, IOException, InterruptedException, ParseException, MessagingException, XPathExpressionException, IllegalArgumentException
   {
      throw new Error("Not implemented");
   }


   public static class StringResponseReader extends Thread
   {
      protected HttpResponse   mresponse;
      /**
       * Typed as Object because it holds either the body string or the exception that ended the
       * read.
       */
      protected Object               mobjResponse;

      public StringResponseReader(HttpResponse response)
      {
         // Runs in the application's main thread group.
         super((ThreadGroup) LUtil.get("App.mainThreadGroup"), "Response reader");
         mresponse = response;
         mobjResponse = null;
      }

      /**
       * Callers must check the type of the result, because it may be an exception rather than a
       * String.
       */
      public Object getResponse()
      {
         return mobjResponse;
      }

      @Override
      public void run()
      {
			try {
				// EntityUtils reads the whole entity into one string, and gives null when the
				// response has no entity.
				mobjResponse = EntityUtils.toString(mresponse.getEntity());

			    // If the thread is interrupted during this pause, the string already read is
			    // kept.
			    Thread.sleep(20);

			} catch (IOException eIO) {
				// The IOException itself is stored as the result, so the failure reaches the
				// reading thread instead of being thrown on this one.
				mobjResponse = eIO;
			} catch (InterruptedException eInter) {
			    if (mobjResponse == null) mobjResponse = eInter;
			}
      }
	}//class
}//class
