/*
 * Pairs a timeout listener with a worker thread for the QXP action, and its executeAction throws
 * an Error on every call. The listener holds one HandleThread and calls its timeout method
 * whenever an action event reaches it. The thread starts in the handling state with no timeout,
 * and timeout moves it to the timed-out state and interrupts it. Callers learn how it ended by
 * polling isHandling, isTimeout and getException. The thread also implements
 * RESTConnectionListener, so it can be registered for REST connection callbacks.
 */
package se.obmevo.corbit.server.wc.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.ParseException;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.common.ActionException;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionQXPModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.core.LUtil;
import se.obmevo.restapi.RESTConnectionListener;

public class ServerActionQXP extends ActionQXPModel implements ServerAction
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
		throw new Error("Unresolved compilation problem: \n\tThe type ServerActionQXP must implement the inherited abstract method ServerAction.executeAction(HandlingModel, ItemQueue)\n");
	} // ServerActionQXP.executeAction

	/**
	 * Timeout handler 
	 */
	public class TimeoutActionListener implements ActionListener
	{
		/**
		 * The thread to stop; each event delivered to this listener calls timeout on it.
		 */
		public HandleThread mthr;
		
		public TimeoutActionListener(HandleThread thr)
		{
			mthr = thr;
		}
		
		@Override
		public void actionPerformed(ActionEvent evt)
			{ mthr.timeout(); }
	}
	
	/**
	 * Worker thread for the QXP action
	 */
	public class HandleThread extends Thread implements RESTConnectionListener
	{
		private HandlingModel mhandler;
		private FTFile file;
		private ActionException mexception;
		private boolean mfHandling;
		private boolean mfTimeout;
		private ServerActionQXP maction;
		
		public HandleThread(HandlingModel objWorkflow, FTFile file, ServerActionQXP action)
		{
			// Joins the application's main thread group, fetched through LUtil, and is named after
			// the action; the cast throws ClassCastException if the stored value is not a
			// ThreadGroup.
			super((ThreadGroup)LUtil.get("App.mainThreadGroup"), "QXP action " + action.getName());
			// As a daemon, this thread does not keep the JVM alive at shutdown.
			setDaemon(true);
			this.mhandler = objWorkflow;
			this.file = file;
			// Only timeout clears this flag in this class.
			this.mfHandling = true;
			this.maction = action;
		}
		
		public void connectionError(String strError)
			{ }
		
		public void connectionOk(String strMessage)
			{ }
		
		public void connectionStarted()
			{ }
		
		public ActionException getException()
			{ return mexception; }
		
		public boolean isHandling()
			{ return mfHandling; }
		
		public boolean isTimeout()
			{ return mfTimeout; }
		
		public void progress(Object objSource, long lSent, long lTotal)
			{ }
		
		@Override
		public void run()
			{ }
		
		public void timeout()
		{
			// Both flags are set before the interrupt, so code woken by it already sees isTimeout
			// true and isHandling false.
			mfTimeout	= true;
			mfHandling	= false;
			interrupt();
		}
	}
} // ServerActionQXP
