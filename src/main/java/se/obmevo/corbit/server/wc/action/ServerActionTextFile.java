/*
 * Writes rendered text to a file for the current item. The destination is resolved from the source
 * file, and the messages from that resolution are collected and logged as one collapsible entry.
 * The text content and the encoding name are then rendered as macros. If the rendered text is a
 * single file result, that result writes itself to the destination; otherwise the combined text is
 * written, appended or replacing the file as configured. preHandling and postHandling surround the
 * work, and postHandling runs even on failure.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IFileItem;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.TemporaryULLogger;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultFile;
import se.obmevo.corbit.common.wcomponent.action.ActionTextFileModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.FileUtil;

public class ServerActionTextFile extends ActionTextFileModel implements ServerAction
{
	/**
	 * Version information
	 */
	private static final long serialVersionUID = 1L;
	
	@Override
	public boolean executeAction(HandlingModel handler, ItemQueue iq)
			throws ParseException, MessagingException, IOException, InterruptedException, XPathExpressionException, IllegalArgumentException, WorkflowRuntimeException
	{
		MacroResultContainer macroText							= null;
		// The configured encoding name may contain macros, and it is rendered further down before
		// Charset.forName uses it.
		String strEnc											= getTextEncoding();
		
		TemporaryULLogger loggerIntern							= new TemporaryULLogger();
		FTFile fileSource										= getSourceFile(this, handler, iq.getItem());
		// May be null, which later leads to a warning instead of a write.
		IFileItem fileDestination								= getDestinationFile(this, handler, iq.getItem(), fileSource, loggerIntern);
		
		try
		{
			ServerActionUtil.preHandling(this, handler, iq, fileSource);
			
			log(
				Level.FINE, 
				LUtil.logWrapCollapsible(
					"Creates text file <b>" + fileDestination + "</b>", 
					loggerIntern.getLog()));
			
			// Rendering yields a container of results rather than a single string, which lets the
			// single-file case below be detected.
			macroText 		= CorbitMacroUtil.renderMacro(getTextContent(), handler, iq.getItem());
			// Charset.forName throws an unchecked exception for an unknown, malformed or null
			// name, so a bad rendered encoding ends the action after preHandling, with
			// postHandling still run.
			strEnc 			= ServerActionUtil.renderMacro(strEnc, handler, iq.getItem());
			
			// With no destination nothing is written, only a warning is logged, and the action
			// still returns true.
			if (fileDestination != null)
			{
				// A single file result is written directly from its source
				if ((macroText.results().size() == 1) && (macroText.results().get(0) instanceof MacroResultFile))
					((MacroResultFile)macroText.results().get(0)).writeToFile(
						fileDestination.getLocalFile().toPath(), 
						Charset.forName(strEnc),
						isAppendText());
				else
					FileUtil.writeFile(
						fileDestination.getLocalFile().toPath(), 
						macroText.toString(), 
						Charset.forName(strEnc),
						isAppendText());
			}
			else
				log(Level.WARNING, "No destination for text action");
		}
		finally
			{ ServerActionUtil.postHandling(this, handler, iq, fileSource); }
		
		// Clean
		macroText		= null;
		strEnc			= null;
		loggerIntern 	= null;
		fileSource		= null;
		fileDestination	= null;
		
		return true;
	} // ServerActionTextFile.executeAction
} // ServerActionTextFile
