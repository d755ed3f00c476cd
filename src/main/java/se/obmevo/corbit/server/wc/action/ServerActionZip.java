/*
 * Packs a configured list of source files and folders into one zip archive at a destination
 * resolved from the handled item. executeAction resolves the destination, then expands each source
 * path's macros and checks that it exists, failing before any output is opened; only then does it
 * stream every source into a ZipArchiveOutputStream. insertFileToZip and insertFolderToZip call
 * each other recursively, build entry names by joining parent folder names with "/", and skip
 * hidden files. Per-step messages collect in a temporary logger whose text is written as one
 * collapsible block when zipping ends.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

import se.obmevo.IFileItem;
import se.obmevo.LogListener;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.TemporaryULLogger;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionZipModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;

public class ServerActionZip extends ActionZipModel implements ServerAction {

	private static final long serialVersionUID = 1L;

 
	
	@Override
	public boolean executeAction ( HandlingModel handler, ItemQueue iq ) throws WorkflowRuntimeException, IOException, InterruptedException, ParseException, XPathExpressionException, IllegalArgumentException, MessagingException
	{
		TemporaryULLogger 					loggerIntern 							= new TemporaryULLogger();
		List<FTFile>						lstSource								= new ArrayList<FTFile>();
		FTFile 								fileT								= null;
		IFileItem							fileDestination							= getDestinationFile(this, handler, iq.getItem(), getSourceFile(this, handler, iq.getItem()), loggerIntern);
		
		
		
		for ( String strSource : getSources())
		{
			fileT = new FTFile ( ServerActionUtil.renderMacro(strSource, handler, iq.getItem()));
			// A missing source throws here, before the destination is opened, so no archive is
			// created or truncated while any source is absent.
			if (!fileT.fileExists())
				throw new WorkflowRuntimeException(WorkflowRuntimeError.SOURCE_NOT_FOUND, fileT.getFilePath());
			else
			{
				loggerIntern.log(Level.FINE,  "Adds source file <b>" + fileT.getFilePath() + "</b>");
				lstSource.add(fileT);
			}
		}
		
		ZipArchiveOutputStream 		zipOut 			= null;
		FileOutputStream			outputFile		= null;
		try
		{
			outputFile					= new FileOutputStream(fileDestination.getLocalFile());
			
			zipOut						= new ZipArchiveOutputStream(outputFile);
			// Each source goes in at the archive root with empty folders kept, so a folder "docs"
			// holding "a.txt" becomes the entry "docs/a.txt".
			for ( int i = 0, length = lstSource.size(); i < length; i++)
				insertFileToZip("", lstSource.get(i).getLocalFile(), zipOut, true, loggerIntern);
		}
		
		finally
		{
			
			// Written in finally, so the collected log appears even when zipping throws.
			log(Level.FINER, LUtil.logWrapCollapsible("Zip " + lstSource.size() + "items &rarr; <b>" +  fileDestination + "</b>", loggerIntern.getLog()));
			// finish writes the zip's closing directory before close; if either fails, the raw
			// stream is closed quietly and a new WorkflowRuntimeException replaces any earlier
			// error.
			try { if (zipOut != null) { zipOut.finish(); zipOut.close(); } }
			catch (Exception e){IOUtils.closeQuietly(outputFile); LUtil.log(Level.SEVERE, "Could not close output zip entry " + outputFile, e ); throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, ""); }
		}
		// True whenever nothing escaped; files that could not be added were only logged as
		// warnings.
		return true;
	}
	
	/**
	 * Adds one file under strPath, or hands a directory to insertFolderToZip; hidden files are
	 * left out without a log line.
	 */
	private void insertFileToZip(String strPath, File file, ZipArchiveOutputStream zipOut, boolean fAddEmptyFolder, LogListener logger) throws IOException
	{
		ZipArchiveEntry zipIn = null;
		if (!LUtil.isHidden(file))
		{
			if (file.isDirectory())
				insertFolderToZip(strPath, file, zipOut, fAddEmptyFolder, logger);
			else 
			{
					
				try 
				{
					// With strPath "docs" and file "a.txt" the name is "docs/a.txt"; an empty
					// strPath gives just "a.txt".
					zipIn = zipOut.createArchiveEntry(file, 
							(strPath.isEmpty() ? "" : strPath + "/") + file.getName());

					zipOut.putArchiveEntry(zipIn);
					try(InputStream input = Files.newInputStream(file.toPath())) {
						IOUtils.copy(input, zipOut);
					}
					zipOut.closeArchiveEntry();
					
				}
				catch ( Exception e )
				{ 
					// A failed entry is logged and zipping goes on with the next file; logger may
					// be null.
					if (logger != null && logger.isLogging(Level.WARNING))
							logger.log(Level.WARNING, "Could not add zip entry " + file, e); 
				}
			}
			
		}
		
	}
	
	/**
	 * Children get this folder's name appended to strPath, so nesting depth in the archive follows
	 * the disk.
	 */
	private void insertFolderToZip( String strPath, File file,  ZipArchiveOutputStream zipOut, boolean fAddEmptyFolder, LogListener logger) throws IOException
	{
		String[] rgstrFile = null;

		boolean fFiles = false;
		
		if (file.isDirectory())
		{
			rgstrFile	= file.list();
			// A null from list() counts as an empty folder.
			for ( int i = 0, length = rgstrFile == null ? 0 : rgstrFile.length; i < length; i++)
			{
				if (!LUtil.isHidden(new File ( file, rgstrFile[i])))
				{
					fFiles = true;
					insertFileToZip((strPath.isEmpty() ? "" : strPath + "/") + file.getName(), new File (file, rgstrFile[i]), zipOut, fAddEmptyFolder, logger);
				}
			}
			
			// A folder without visible content is stored as an explicit directory entry
			if (!fFiles && fAddEmptyFolder)
			{

				ZipArchiveEntry zipIn = zipOut.createArchiveEntry(file, 
						(strPath.isEmpty() ? "" : strPath + "/") + file.getName() + "/");
				zipOut.putArchiveEntry(zipIn);
				zipOut.closeArchiveEntry();
			}
			
		}
		else
			insertFileToZip(strPath, file, zipOut, fAddEmptyFolder, logger);
		rgstrFile = null;
	}

		
}
