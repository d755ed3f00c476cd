package se.obmevo.corbit.server.wc.action;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdfwriter.COSWriter;
import org.apache.pdfbox.pdmodel.PDDocument;

import se.obmevo.IFileItem;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.TemporaryULLogger;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionPDFMergeModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;

/**
 * Merges the PDFs named by the configured source entries into one destination file, in the order
 * the entries and folder files are listed. Merge errors are rethrown as a
 * WorkflowRuntimeException; otherwise the action returns true, even when nothing was merged.
 */
public class ServerActionPDFMerge extends ActionPDFMergeModel implements ServerAction
{
   private static final long serialVersionUID = 1L;

   /**
    * Handles a file or folder and add its entry (pages) to a list to merge if it is a PDF.
    * 
    * @param fileSource
    * @param lstFilesToMerge
    * @param loggerIntern
    *           the logger
    */
   private void addFilesToMerge(File fileSource, List< File > lstFilesToMerge, TemporaryULLogger loggerIntern)
   {
      File[] files = null;
      // A null or missing entry adds nothing and only logs a warning.
      if(fileSource != null && fileSource.exists())
      {
         // Folder entry: adds the PDF files of the folder
         if(!fileSource.isFile())
         {
            loggerIntern.log(Level.FINER, "Folder entry, checking folder files");
            // listFiles returns null when the folder cannot be listed; the count guard below then
            // treats it as an empty folder.
            files = fileSource.listFiles();
            // Files of a folder are merged in the order left by this sort.
            LUtil.sortfilesAlphabetically(files);

            int count = (files == null) ? 0 : files.length;
            // Checks file by file
            for(int i = 0; i < count; i++)
            {
               // Only one folder level is read: a subfolder goes to checkFileOkToMerge, not back
               // here, so its contents are never added.
               if(checkFileOkToMerge(files[i], loggerIntern))
               {
                  lstFilesToMerge.add(files[i]);
               }
            }
         }
         else
         {
            if(checkFileOkToMerge(fileSource, loggerIntern))
            {
               // The list is not de-duplicated, so a file named by two entries is merged twice.
               lstFilesToMerge.add(fileSource);
            }
         }
      }
      else
      {
         loggerIntern.log(Level.WARNING, "Could not find entry <b>" + (fileSource == null ? "-" : fileSource.getPath()) + "</b>");
      }
      files = null;
   }

   /**
    * Checks that the file is a PDF. Lists log entries if error.
    * 
    * @param file
    *           the entry to check.
    * @param loggerIntern
    *           the logger
    * @return true if a PDF.
    */
   private boolean checkFileOkToMerge(File file, TemporaryULLogger loggerIntern)
   {
      boolean fOk = false;
      if(file != null && file.exists())
      {
         if(LUtil.isPDF(new FTFile(file), loggerIntern))
         {
            fOk = true;
         }
         else
         {
            loggerIntern.log(Level.WARNING, "Entry is not a PDF: <b>" + (file == null ? "-" : file.getPath()) + "</b>");
         }
      }
      else
      {
         loggerIntern.log(Level.WARNING, "Could not find entry <b>" + (file == null ? "-" : file.getPath()) + "</b>");
      }
      return fOk;
   }

   /**
    * Does the mergeing of the submitted list of PDF files.
    * 
    * @param handler
    *           the handling model.
    * @param lstFileSource
    *           the list of source files to merge.
    * @param fileDestination
    * @param loggerIntern
    *           the logger
    * @throws IOException
    */
   private void doMerge(HandlingModel handler, List< File > lstFileSource, IFileItem fileDestination, TemporaryULLogger loggerIntern) throws IOException
   {
      PDFMergerUtility merger = new PDFMergerUtility();
      PDDocument docMerge = null;
      loggerIntern.log(Level.FINE, "Merging " + lstFileSource.size() + " files");
      try
      {
         int count = (lstFileSource == null) ? 0 : lstFileSource.size();
         for(int i = 0; i < count; i++)
         {
            loggerIntern.log(Level.FINE, "Adding source file " + lstFileSource.get(i).getPath());
            // Each source is closed when this block ends, so its pages must be appended to
            // docMerge inside the block.
            try (PDDocument docTmp = Loader.loadPDF(lstFileSource.get(i)))
            {
               if(docMerge != null)
               {
                  merger.appendDocument(docMerge, docTmp);
               }
               else
               {
                  // Initial document is written to the destination file and loaded from there
                  writeDoc(docTmp, fileDestination, loggerIntern);
                  docMerge = Loader.loadPDF(Files.readAllBytes(fileDestination.getLocalFile().toPath()));
               }
            }
         }
      }
      finally
      {
         // This also runs when a later source fails to load or append, so the destination then
         // holds the sources merged up to that point before the exception reaches the caller.
         if(docMerge != null)
         {
            loggerIntern.log(Level.FINE, "Writes destination PDF <b>" + fileDestination.getFilePath() + "</b>");
            try
            {
               writeDoc(docMerge, fileDestination, loggerIntern);
            }
            finally
            {
               try
               {
                  // A failure on close is ignored so it cannot hide an exception from the merge loop.
                  docMerge.close();
               }
               catch(Exception e)
               {
                  // Noop
               }
            }
         }
      }

      merger = null;
      docMerge = null;

   }

   /**
    * Executes the PDF merge action.
    * 
    * @param handler
    *           the handling model.
    * @param iq
    *           the item queue.
    * @return true.
    * @throws WorkflowRuntimeException
    *            if a error is detected and flow stops.
    * @throws ParseException
    * @throws IOException
    * @throws MessagingException
    * @throws InterruptedException
    * @throws XPathExpressionException
    * @throws IllegalArgumentException
    */
   @Override
   public boolean executeAction(HandlingModel handler, ItemQueue iq) throws WorkflowRuntimeException, ParseException, MessagingException, IOException, InterruptedException, XPathExpressionException, IllegalArgumentException
   {
      TemporaryULLogger loggerIntern = new TemporaryULLogger();
      FTFile fileSource = getSourceFile(this, handler, iq.getItem());
      IFileItem fileDestination = null;
      List< String > lstEntry = new ArrayList<>();
      List< File > lstFile = new ArrayList<>();

      try
      {
         // I. Prepare
         ServerActionUtil.preHandling(this, handler, iq, fileSource);

         // II. Handle file
         fileDestination = getDestinationFile(this, handler, iq.getItem(), fileSource, loggerIntern);
         // Puts source entry list to a list. It is separated set by set.
         for(String strEntry : getSources())
         {
            lstEntry.add(strEntry);
         }

         log(Level.FINE, "Gets all the source files to merge");
         getFilesToMerge(lstFile, lstEntry, handler, iq, loggerIntern);
         // With no valid PDF found, the action only logs a warning and still returns true.
         if(lstFile == null || lstFile.size() < 1)
         {
            loggerIntern.log(Level.WARNING, "No files to merge");
         }
         else if(fileDestination != null)
         {
            // Merges the PDF to one document
            try
            {
               doMerge(handler, lstFile, fileDestination, loggerIntern);
            }
            catch(Exception e)
            {
               loggerIntern.log(Level.SEVERE, "Error merging PDF", e);
               throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, e.getMessage());
            }
         }
         else
         {
            // A null destination skips the merge without an error.
            loggerIntern.log(Level.WARNING, "File destination was null (possible reason: destination file exists and no overwrite is set)");
         }

      }
      finally
      {
         // Runs on success and on exceptions, so the collected log and postHandling are never
         // skipped.
         log(Level.FINE, LUtil.logWrapCollapsible("Action <b>" + getName() + "</b> is done", loggerIntern.getLog()));

         // III. Wrap up and return
         ServerActionUtil.postHandling(this, handler, iq, fileSource);
      }

      loggerIntern = null;
      fileSource = null;
      fileDestination = null;
      lstEntry = null;
      lstFile = null;

      return true;
   }

   /**
    * Gets all files to merge to one PDF file.
    * 
    * @param lstFilesToMerge
    *           the list with files and folders
    * @param lstSourceEntry
    *           the list with entries (one entry can be one folder with several files)
    * @param handler
    *           the handling model
    * @param iq
    *           the item queue
    * @param loggerIntern
    *           the logger.
    * @throws ParseException
    */
   private void getFilesToMerge(List< File > lstFilesToMerge, List< String > lstSourceEntry, HandlingModel handler, ItemQueue iq, TemporaryULLogger loggerIntern) throws ParseException
   {
      String strEntry = null;
      String[] entries = null;
      File fileTmp = null;
      int count = lstSourceEntry.size();
      for(int i = 0; i < count; i++)
      {
         // Renders the list of sepaarated sources
         strEntry = lstSourceEntry.get(i);
         // Macros are rendered before splitting on ";", so one macro may expand into several
         // paths.
         strEntry = ServerActionUtil.renderMacro(strEntry, handler, iq.getItem());
         loggerIntern.log(Level.FINE, "Handling entry " + (i + 1) + ": <b>" + LUtil.string2safeXMLLog(strEntry) + "</b> (from " + LUtil.string2safeXMLLog(lstSourceEntry.get(i)) + ")");
         // Paths are taken in the order written. For example, "a.pdf;docs" merges a.pdf first,
         // then the PDFs in docs.
         entries = LUtil.separate(strEntry, ";", false);
         int entryCount = (entries == null) ? 0 : entries.length;

         // Checks each entry
         for(int j = 0; j < entryCount; j++)
         {
            loggerIntern.log(Level.FINE, "Adding file/folder <b>" + entries[j] + "</b>");
            // Each path may be a file or a folder; addFilesToMerge handles both.
            fileTmp = new File(entries[j]);
            addFilesToMerge(fileTmp, lstFilesToMerge, loggerIntern);
         }
      }

      strEntry = null;
      entries = null;
      fileTmp = null;
   }

   /**
    * Writes a document.
    * 
    * @param doc
    *           the document
    * @param fileResultTmpDest
    *           the path
    * @param loggerIntern
    *           the logger
    * @throws IOException
    */
   private void writeDoc(PDDocument doc, IFileItem fileResultTmpDest, TemporaryULLogger loggerIntern) throws IOException
   {
      String[] sizeParts = null;
      // Write errors are logged and rethrown as an IOException.
      try
      {
         try(OutputStream output = fileResultTmpDest.outputStream(false))
         {
            COSWriter writer = new COSWriter(output);
            writer.write(doc);
            // The size is read while the output stream is still open.
            sizeParts = LUtil.convertFileSize(new long[] {fileResultTmpDest.fileSize()});
            loggerIntern.log(Level.FINE, "PDF document is saved: <b>" + fileResultTmpDest.getFilePath() + "   size: " + sizeParts[0] + " " + sizeParts[1] + " </b>");
         }
      }
      catch(Exception e)
      {
         loggerIntern.log(Level.SEVERE, "Could not write PDF document", e);
         throw new IOException("Could not write PDF document", e);
      }
      sizeParts = null;
   }

}
