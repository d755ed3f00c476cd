package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionDeleteModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.email.EmailLocker;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.email.LEmailUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * Server side handling action for deleting file or email.
 *
 */
public class ServerActionDelete extends ActionDeleteModel implements ServerAction, EmailLocker
{
	/** Version ID of serializeable compatability. */
	private static final long serialVersionUID = 1;

	@Override
	public String getEmailLockerID() {
		return getVIID();
	}


	/**
	 * Constructor
	 */
	public ServerActionDelete() {
		super();
	}


	/**
	 * Executes the action.
	 * 
	 * @param hmod handler to use
	 * @param iq item queue to handle
	 * @return true if file should move to next action, false if not
	 * @throws WorkflowRuntimeException if workflow runtime error
	 * @throws IOException if I/O error 
	 * @throws InterruptedException if interruption 
	 * @throws MessagingException if messaging error 
	 * @throws XPathExpressionException if XPath expression error 
	 * @throws IllegalArgumentException if illegal argument error
	 * @throws ParseException if parse error
	 */
	@Override
	public boolean executeAction(HandlingModel hmod, final ItemQueue iq) throws WorkflowRuntimeException, IOException, InterruptedException, MessagingException, XPathExpressionException, IllegalArgumentException, ParseException
	{
		if(iq.getItem() instanceof LEmailData)
		{
			hmod.log(Level.FINE, LogUtil.wrapCollapsible("Deletes email", (((LEmailData)iq.getItem()).getMessage() == null) ? "no loaded message" : StringUtil.htmlEscape(LEmailUtil.getMessageInfo(((LEmailData)iq.getItem()).getMessage()))));
			try
			{
				LEmailUtil.deleteMessage(this, ((LEmailData)iq.getItem()).getFolder(), LEmailData.getEmailID(((LEmailData)iq.getItem()).getMessage()), getName() + " deleting email");
			}
			catch(MessagingException | InterruptedException e)
			{
				log(Level.SEVERE, new Object[] { "Error when deleting email", e });
				throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, e);
			}
		}
		else
		{
			FTFile										fileSource = getSourceFile(this, hmod, iq.getItem());
			
			try
			{
				ServerActionUtil.preHandling(this, hmod, iq, fileSource);
				
				log(Level.FINE, new Object[] { "Deletes <b>" + fileSource + "</b>" });
				if(fileSource != null)
				{
					boolean fDeleted = false;
					int iTries = 3;
					
					do
					{
						fDeleted = fileSource.deleteFile();
						--iTries;
						if(fDeleted)
						{
							hmod.reportRemoved(fileSource);
						}
						else
						{
							log(Level.WARNING, new Object[] { "Delete failed for " + fileSource + ", " + iTries + " tries left." });
							if(iTries == 0)
							{
								throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, "");
							}
							
							try
							{
								Thread.sleep(500);
							}
							catch(InterruptedException e)
							{
								throw e;
							}
						}
					}
					while((!fDeleted) && (iTries > 0));
					
					fileSource = null;
				}
			}
			finally
			{
				ServerActionUtil.postHandling(this, hmod, iq, fileSource);
			}
		}
		
		return true;
	}
}
