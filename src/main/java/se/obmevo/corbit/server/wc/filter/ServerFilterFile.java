/*
 * Decides whether a queued item passes the file filter and names the connector to follow. Local
 * and FTP files must be regular files and, unless invisible items are handled, not hidden before
 * the shared filter utility is asked. An email instead has each attachment filtered and placed in
 * a new queue given to the handler, tied to its pass or noPass connector. Items failing the file
 * or visibility test, emails and other items all get null.
 */
package se.obmevo.corbit.server.wc.filter;

import java.util.List;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.ComponentConnectorPair;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.filter.FilterFileModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerFilter;
import se.obmevo.corbit.server.ServerHandlingModel;
import se.obmevo.corbit.server.WorkflowNavigator;
import se.obmevo.core.email.LEmailAttachment;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;

public class ServerFilterFile extends FilterFileModel implements ServerFilter {

	
	private static final long serialVersionUID = 1L;

	@Override
	public String filter(ServerHandlingModel handler, ItemQueue queue) throws WorkflowRuntimeException
	{
		String 				strFinalConnector		= null;
		boolean				fPassTmp				= false;
		ItemQueue 			queueAtt				= null;
		List<LEmailAttachment> 	vAtt					= null; 
		if (queue.getItem() instanceof IFileItem || queue.getItem() instanceof LFtpFile)
		{
			// Files found by the FTP source are filtered as the local ones
			LFtpFile fileFTP = queue.getItem() instanceof LFtpFile ? (LFtpFile)queue.getItem() : null;
			// An FTP entry counts as a file when it is not a directory; a local item must report
			// isFile.
			fPassTmp = fileFTP != null ? !fileFTP.isDirectory() : ((IFileItem)queue.getItem()).isFile();
			getTemporaryLogger().log("Test if file; result: " + fPassTmp);
			if (fPassTmp)
			{
				// For FTP a leading dot marks a hidden name, so ".env" fails here unless
				// isHandlingInvisible is set.
				fPassTmp = isHandlingInvisible() || !(fileFTP != null ? fileFTP.getName().startsWith(".") : ((IFileItem)queue.getItem()).isHidden());
				getTemporaryLogger().log("Test if invisible, result: " + fPassTmp);
				if (fPassTmp)
				{
					fPassTmp = CorbitServer.getFilterUtil().filter(this, handler, queue.getItem(), getTemporaryLogger());
					getTemporaryLogger().log("Filter check result: " + fPassTmp);
					strFinalConnector			= fPassTmp ? "pass" : "noPass";
				}		
			}
		}
		else if (queue.getItem() instanceof LEmailData)
		{
			// Each attachment is queued separately, routed to the pass or noPass connector
			vAtt = ((LEmailData)queue.getItem()).getAttachments();
			getTemporaryLogger().log("Filtering email attachments in file filter: #" + (vAtt == null ? 0 : vAtt.size()));
			for ( int i = 0, length = vAtt == null ? 0 : vAtt.size(); i < length; i++)
			{
				getTemporaryLogger().log("Filtering attachment " + vAtt.get(i));
				// Each attachment gets its own queue sharing the email's sub-workflow map, so the
				// connector targets below are looked up in that map.
				queueAtt = new ItemQueue ( (IItemWrapper) vAtt.get(i),  "Email attachments", null, WorkflowNavigator.getLogMiddle(this));
				queueAtt.setWorkflowMap(queue.getWorkflowMapSub());
				fPassTmp = CorbitServer.getFilterUtil().filter(this, handler, queueAtt.getItem(), getTemporaryLogger());
				getTemporaryLogger().log("Attachment " + vAtt.get(i) + " filter check result: " + fPassTmp);
				if (fPassTmp) {		
					// The pair records which component the chosen connector leads to.
					queueAtt.addSubHandler( new ComponentConnectorPair(getVIID(), "pass", getName(), 
							WorkflowNavigator.findConnectorEndComponentName(handler,  queueAtt.getWorkflowMapSub(), getVIID(), "pass")));
				}			
				else {
					queueAtt.addSubHandler( new ComponentConnectorPair(getVIID(), "noPass", getName(), 
							WorkflowNavigator.findConnectorEndComponentName(handler,  queueAtt.getWorkflowMapSub(), getVIID(), "noPass")));
				}

				// The email itself returns null, so it follows no connector; its attachments go on
				// only through these queues.
				handler.addHandlingQueue(0, queueAtt);
			}
			vAtt = null;
		}
		else 
			getTemporaryLogger().log ( "File filter ignores <b>" + (queue.getItem() != null ? queue.getItem().getName() : null) + "</b>");
		
		queueAtt = null;
		vAtt = null;
		return strFinalConnector;
	}

}
