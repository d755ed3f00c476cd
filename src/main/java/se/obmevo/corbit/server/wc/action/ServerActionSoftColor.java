/*
 * Holds the soft color action's server entry point, whose executeAction throws an Error on every
 * call, and a ProcessReader helper thread. ProcessReader drains a BufferedReader in the
 * background, collecting it line by line into a buffer. A caller constructs it with a reader,
 * starts it, and reads the collected text through getString.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionSoftColorModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.core.LUtil;

public class ServerActionSoftColor extends ActionSoftColorModel implements ServerAction
{
	/**
	 * Version information
	 */
	private static final long serialVersionUID = 1L;

	
	@Override
	public boolean executeAction(HandlingModel model, ItemQueue queue)
			throws WorkflowRuntimeException, IOException, InterruptedException, ParseException, MessagingException, XPathExpressionException,
			IllegalArgumentException
	{
		throw new Error("Unresolved compilation problem: \n\tThe type ServerActionSoftColor must implement the inherited abstract method ServerAction.executeAction(HandlingModel, ItemQueue)\n");
	} // ServerActionSoftColor.executeAction
	
	/**
	 * ProcessReader reads a process in a thread
	 */
	public static class ProcessReader extends Thread
	{
		/**
		 * Being a StringBuffer, this buffer synchronizes each call, so getString from another
		 * thread returns the text collected so far.
		 */
		StringBuffer mstr;
		BufferedReader mreader;
		
		public ProcessReader(String strName, BufferedReader reader)
		{
			// Joins the application's main thread group as a daemon, so an unfinished read does
			// not keep the JVM alive.
			super((ThreadGroup)LUtil.get("App.mainThreadGroup"), strName);
			
			setDaemon(true);
			mstr = new StringBuffer();
			mreader = reader;
		}
		
		public String getString()
			{ return mstr.toString(); }

		@Override
		public void run()
		{
			String strLine	= null;
			boolean fFirst	= true;
			
			try
			{
				while((strLine = mreader.readLine()) != null)
				{
					// Lines are joined with newline separators and no trailing newline: reading a
					// and then b gives a, newline, b.
					mstr.append(fFirst ? "" : "\n").append(strLine);
					
					fFirst = false;
				}
			}
			catch(Exception obj)
				{ /* Void */ }
			finally
			{
				// The reader is closed after the stream ends or reading fails, and errors from
				// both are ignored, so getString returns whatever was read.
				try
					{ mreader.close(); }
				catch(Exception obj)
					{ /* Void */ }
			}
		} // ProcessReader.run
	} // ProcessReader
} // ServerActionSoftColor
