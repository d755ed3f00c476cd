/*
 * Applies a configured list of IPTC metadata edits to a workflow item's file. executeAction
 * resolves the source and destination files and renders each edit's value through macro
 * substitution against the handler and item. It then passes the rendered edits to the server's
 * custom IPTC manager, which writes to the destination when one was computed and otherwise back
 * over the source. ServerActionUtil pre-handling and post-handling bracket the work, and
 * post-handling runs in a finally block even when the save fails.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IFileItem;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.IPTCInsertModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.TemporaryULLogger;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionIPTCModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

public class ServerActionIPTC
		extends
			ActionIPTCModel
		implements
			ServerAction {

	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public boolean executeAction(HandlingModel handler, ItemQueue iq)
			throws WorkflowRuntimeException, IOException, InterruptedException,
			ParseException, XPathExpressionException, IllegalArgumentException,
			MessagingException {

		TemporaryULLogger loggerIntern = new TemporaryULLogger();
		final FTFile fileSource = getSourceFile(this, handler, iq.getItem());
		// The destination is computed before preHandling runs, and its calculation trace is
		// collected in loggerIntern for the first log entry.
		final IFileItem fileDestination = getDestinationFile(this, handler, iq.getItem(), fileSource, loggerIntern);

		IFileItem fileResult = null;
		List<IPTCInsertModel> lstEdit = new ArrayList<IPTCInsertModel>();
		String strValue = null;

		try {
			ServerActionUtil.preHandling(this, handler, iq, fileSource);

			log(Level.FINER, LUtil.logWrapCollapsible("IPTC for <b>" + fileSource + "</b> &rarr; <b>" + fileDestination + "</b>", loggerIntern.getLog()));

			// With no source file no edits are rendered or saved, yet post-handling still runs and
			// the method returns true.
			if(fileSource != null){

				// Render edits with macro substitutions.
				for(IPTCInsertModel edit : getEdits()){
					strValue = edit.getValue();
					try{
						// If rendering throws, strValue still holds the raw configured text, so
						// the edit is kept with its literal value rather than dropped.
						strValue = CorbitMacroUtil.renderMacroString(strValue, handler, iq.getItem());
						log(Level.FINER, LUtil.logWrapCollapsible("Edit field " + edit.getIPTCField() + " (" + edit.getEditOption() + ")", LUtil.string2safeXMLLog(StringUtil.htmlEscape(strValue))));
					}
					catch(ParseException e){
						log(Level.SEVERE, LUtil.logWrapCollapsible("Could not parse macro value", LUtil.string2safeXMLLog(StringUtil.htmlEscape(strValue))), e);
					}
					// New models hold the rendered values, leaving the configured edits unrendered
					// for the next item.
					lstEdit.add(new IPTCInsertModel(edit.getIPTCField(), strValue, edit.getEditOption()));
				}

				// Execute operation.
				boolean fSuccess = false;
				// TODO don't use a var and then condition.
				if(fileDestination != null){
					fileResult = fileDestination;
				}
				else{
					// No destination means the edits are written in place over the source.
					fileResult = fileSource;
				}

				try{
					fSuccess = CorbitServer.getCustomIPTCManager().saveIPTC(fileSource, fileResult, lstEdit, getEncoding(), true, handler);
				}
				catch(IOException e){
					// The IOException is only logged; fSuccess stays false, so the check below
					// turns it into a workflow failure.
					log(Level.SEVERE, "Could not save IPTC", e);
				}
				if(!fSuccess){
					throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, "");
				}

			}

		}
		finally{
			ServerActionUtil.postHandling(this, handler, iq, fileSource);
		}

		lstEdit = null;
		strValue = null;

		return true;
	}

}
