/*
 * Extracts the zip archive given as the item's source into the folder of the resolved destination.
 * executeAction resolves the source and destination, logs the plan, and uses the handler's local
 * copy when the source is on FTP. It then calls doHandle and turns a false result into a
 * WorkflowRuntimeException. doHandle walks the archive's entries and maps each one to a result
 * file through ServerActionUtil.getResultFile. Entries whose path would leave the destination
 * folder are skipped; the rest become directories or are copied in with overwrite.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.TemporaryULLogger;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionUnzipModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;

public class ServerActionUnzip extends ActionUnzipModel implements ServerAction
{
	/**
	 * Version information
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returns true if the source is missing, if there is no destination, or if every entry was
	 * handled. Returns false when Files.copy reports fewer than one byte for a file entry, for
	 * example an empty file in the archive, and extraction stops at that entry.
	 */
	private boolean doHandle(
		HandlingModel handler,
		FTFile fileSource,
		IFileItem fileDestination,
		IItemWrapper item)
			throws IOException, ParseException, XPathExpressionException, IllegalArgumentException
	{
		IFileItem fileUnzipTmp						= null;
		ZipFile fileZip				= null;
		Enumeration<? extends ZipEntry> enmUnzip  	= null;
		ZipEntry zipEntry						= null;
		boolean fSuccess							= true;
		// Counts every entry passed to getResultFile, including ones later skipped; the first
		// entry gets index 0 because the increment comes after the call.
		int iIndex						= 0;
		
		// Make sure that there is something to unzip
		if ((fileSource == null) || !fileSource.fileExists())
		{
			log(
				Level.WARNING, 
				"Source file not found <b>" + (fileSource == null ? "" : fileSource.getPath()) + "</b>");	
			
			// A missing source counts as success, so the caller carries on after the warning.
			return true;
		}
		
		if (fileDestination != null) // else, /dev/null
		{
			try
			{
				// The source is opened by its path, and the finally block below closes it even if
				// an entry fails.
				fileZip = new ZipFile(fileSource.getFilePath());
				enmUnzip = fileZip.entries();
				
				// The destination's parent folder, made absolute and normalized, is the boundary
				// that every extracted path is checked against.
				final Path pathBase = new FTFile(fileDestination.getParentFilePath())
					.getLocalFile()
					.toPath()
					.toAbsolutePath()
					.normalize();
				
				while(enmUnzip.hasMoreElements())
				{
					zipEntry = enmUnzip.nextElement();
					fileUnzipTmp = ServerActionUtil.getResultFile(
						this,
						handler,
						fileSource, 
						zipEntry,  
						new FTFile(fileDestination.getParentFilePath()),
						true,
						-1,
						iIndex++);
					
					// Entries must stay inside the destination folder
					if (!fileUnzipTmp.getLocalFile().toPath().toAbsolutePath().normalize().startsWith(pathBase))
					{
						log(
							Level.WARNING, 
							"Skips zip entry outside destination folder <b>" + zipEntry.getName() + "</b>");
						
						// Skipping with continue lets the remaining entries extract; a result path
						// such as base/../x.txt normalizes outside base and is skipped.
						continue;
					}
						
					// Directory entries only create folders. File entries first create their
					// parent folders, because archives need not list a folder before its files.
					if (zipEntry.isDirectory())
						fileUnzipTmp.mkdirs();
					else
					{
						fileUnzipTmp
							.copyWithParent()
							.mkdirs();
						
						// REPLACE_EXISTING lets an entry overwrite a file already at that path,
						// including one written by an earlier entry with the same name.
						if (Files.copy(
							fileZip.getInputStream(zipEntry), 
							fileUnzipTmp.getLocalFile().toPath(), 
							StandardCopyOption.REPLACE_EXISTING) < 1l)
						{
							fSuccess = false;
							
							break;
						}
					}
				}
			}
			finally
			{
				// Runs whether the loop finishes, breaks or throws, so the ZipFile is always
				// released.
				if (fileZip != null)
					fileZip.close();
			}
		}
		
		fileUnzipTmp 	= null;
		fileZip 		= null;
		enmUnzip 		= null;
		zipEntry 		= null;
		
		return fSuccess;
	} // ServerActionUnzip.doHandle
	
	@Override
	public boolean executeAction(HandlingModel handler, ItemQueue iq)
			throws WorkflowRuntimeException, IOException, InterruptedException, ParseException,	XPathExpressionException, IllegalArgumentException, MessagingException
	{
		TemporaryULLogger loggerIntern							= new TemporaryULLogger();
		FTFile fileSource										= getSourceFile(this, handler, iq.getItem());
		// The original source is kept for preHandling and postHandling, while doHandle may read
		// the local FTP copy instead.
		FTFile fileSourceHandle 							    = fileSource;
		final IFileItem fileDestination							= getDestinationFile(this, handler, iq.getItem(), fileSource, loggerIntern);
		
		try
		{
			// postHandling in the finally block runs even if doHandle or the source lookups throw.
			ServerActionUtil.preHandling(this, handler, iq, fileSource);
			log(Level.FINER, LUtil.logWrapCollapsible(
				"Unzip <b>" + fileSource + "</b> &rarr; <b>" + fileDestination + "</b>", 
				loggerIntern.getLog()));
			
			// FTP sources are unzipped from their local copy
			if (fileSource.getFTPFile() != null)
				fileSourceHandle = handler.getLocalFtpFile();
			
			// A false result becomes an UNKNOWN_ERROR exception with an empty message.
			if (!doHandle(handler, fileSourceHandle, fileDestination, iq.getItem()))
				throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, "");	
		}
		finally
			{ ServerActionUtil.postHandling(this, handler, iq, fileSource); }

		return true;
	} // ServerActionUnzip.executeAction
} // ServerActionUnzip
