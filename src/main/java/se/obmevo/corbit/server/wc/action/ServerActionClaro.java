/*
 * Reads an HTTP response body into a string on its own thread, created in the thread group stored
 * under "App.mainThreadGroup". After run ends, getResponse yields the body String, or the
 * IOException or InterruptedException that stopped the read. Before run stores a result it yields
 * null, so callers wait for the thread to finish before reading.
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
import se.obmevo.corbit.common.wcomponent.action.ActionClaroModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.core.LUtil;

public class ServerActionClaro extends ActionClaroModel implements ServerAction
{

  @Override
  public boolean executeAction(HandlingModel handler, ItemQueue itemsQueue) throws WorkflowRuntimeException,
      IOException, InterruptedException, ParseException, MessagingException, XPathExpressionException,
      IllegalArgumentException
  {
    throw new Error("Unresolved compilation problem: \n\tThe type ServerActionClaro must implement the inherited abstract method ServerAction.executeAction(HandlingModel, ItemQueue)\n");
  }

  private static final long serialVersionUID = 1L;

  public static class StringResponseReader extends Thread
  {
    protected HttpResponse mresponse;
    /**
     * Holds either the body String or the exception that stopped the read, so one field carries
     * both outcomes.
     */
    protected Object       mobjResponse;

    public StringResponseReader(HttpResponse response)
    {
      // The value under this key is cast to ThreadGroup, and the cast throws ClassCastException if
      // it is any other type.
      super(((ThreadGroup) LUtil.get("App.mainThreadGroup")), "Response reader");
      this.mresponse = response;
      mobjResponse = null;
    }

    /**
     * Callers tell success from failure by checking whether the result is a String or an
     * exception.
     */
    public Object getResponse()
    {
      return mobjResponse;
    }

    @Override
    public void run()
    {
      try
      {
        mobjResponse = EntityUtils.toString(mresponse.getEntity());
        Thread.sleep(20);
      }
      catch (IOException eIO)
      {
        // run cannot throw checked exceptions, so the failure is stored for the caller instead.
        mobjResponse = eIO;
      }
      catch (InterruptedException eInter)
      {
        // An interrupt during the pause after reading keeps the body that was already read.
        if (mobjResponse == null)
        {
          mobjResponse = eInter;
        }
      }
    }
  }

}
