package se.obmevo.corbit.server.wc.action;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.List;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdfwriter.COSWriter;
import org.apache.pdfbox.pdmodel.PDDocument;

import se.obmevo.IFileItem;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.TemporaryULLogger;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionPDFSplitModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;

/**
 * Splits the source PDF into one PDF per page, written to files under the destination folder.
 * Returns true even when the source is missing; a failed split throws a WorkflowRuntimeException.
 */
public class ServerActionPDFSplit extends ActionPDFSplitModel implements ServerAction
{
   private static final long serialVersionUID = 1L;

   /**
    * Executes the PDF split action.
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
      boolean fSuccess = true;
      TemporaryULLogger loggerIntern = new TemporaryULLogger();
      FTFile fileSource = getSourceFile(this, handler, iq.getItem());
      // fileSourceHandle is the file actually read. fileSource is still used for result naming and
      // for pre- and postHandling.
      FTFile fileSourceHandle = fileSource;
      IFileItem fileResultTmpDest = null; // A temporary destination store
      IFileItem fileDestinationFolder = null; // The destination store
      PDDocument doc = null;
      List< PDDocument > lstPage = null;

      // When the source is missing, neither preHandling nor postHandling runs.
      if(fileSource != null && fileSource.fileExists())
      {
         try
         {
            // I. Prepare
            ServerActionUtil.preHandling(this, handler, iq, fileSource);

            // II. Handle file
            // 1. Destination folder
            fileDestinationFolder = getDestinationFile(this, handler, iq.getItem(), fileSource, null, false, loggerIntern);
            loggerIntern.log(Level.FINER, "Splits PDF <b>" + fileSource + "</b>" + " &rarr; <b>" + fileDestinationFolder + "</b>");

            // 2. File management
            // For an FTP source the handler's local file is used.
            if(fileSource.getFTPFile() != null)
            {
               fileSourceHandle = handler.getLocalFtpFile();
            }

            // 3. Handle/execute
            if(fileSourceHandle != null && fileDestinationFolder != null)
            {
               try
               {
                  // Loads and parses file
                  doc = Loader.loadPDF(fileSourceHandle.getLocalFile());

                  // The split documents share objects with doc, so doc is closed only after every
                  // page has been written.
                  lstPage = splitFile(doc, loggerIntern);

                  // Saves each page as single PDF document
                  int count = (lstPage == null) ? 0 : lstPage.size();
                  for(int i = 0; i < count; i++)
                  {
                     // Page numbers passed on are 1-based: the first page is 1.
                     fileResultTmpDest = ServerActionUtil.getResultFileSplit(this, handler, fileSource, fileDestinationFolder, i + 1, true, -1);
                     // Creates the result's parent folders; the return value is ignored, and an
                     // existing folder is not an error.
                     new File(fileResultTmpDest.getParentFilePath()).mkdirs();
                     loggerIntern.log(Level.FINE, "Saves result split page " + (i + 1) + " to <b>" + fileResultTmpDest.getFilePath() + "</b>");
                     writePage(lstPage.get(i), fileResultTmpDest);
                     loggerIntern.log(Level.FINE, LUtil.logWrapCollapsible("\u2713 PDF Split", LUtil.getFileLogInfo(fileResultTmpDest)));
                     // Each page is closed as soon as it is written, so only one page document is
                     // released per step.
                     lstPage.get(i).close(); // Page document already saved to file
                  }
               }
               catch(Exception e)
               {
                  loggerIntern.log(Level.SEVERE, "Error splitting file <b>" + fileSource.getName() + "</b>", e);
                  // A failure on any page stops the remaining pages; those already written stay in
                  // place.
                  fSuccess = false;
               }
               finally
               {
                  if(lstPage != null)
                  {
                     for(PDDocument page : lstPage)
                     {
                        try
                        {
                           page.close(); // Already closed pages are left as they are
                        }
                        catch(Exception e)
                        {
                           // Noop
                        }
                     }
                  }
                  try
                  {
                     // doc is null when loading failed; the resulting exception is caught here
                     // like any close failure.
                     doc.close();
                  }
                  catch(Exception e)
                  {
                     // Noop
                  }
               }

               if(!fSuccess) // Checks the possible unsuccessful page store
               {
                  // Thrown only after doc is closed, with the destination folder path as the
                  // message.
                  throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, fileDestinationFolder.getFilePath());
               }
            }
            else if(fileSource != null && fileDestinationFolder == null)
            {
               loggerIntern.log(Level.WARNING, "No destination for source file");
            }
         }
         finally
         {
            log(Level.FINE, LUtil.logWrapCollapsible("Action <b>" + getName() + "</b> is done", loggerIntern.getLog()));

            // III. Wrap up and return
            ServerActionUtil.postHandling(this, handler, iq, fileSource);
         }
      }
      else
      {
         // Return true (not to be stalled) if source file is missing
         log(Level.WARNING, "Source file not found <b>" + (fileSource == null ? "" : fileSource.getPath()) + "</b>");
      }

      loggerIntern = null;
      fileSource = null;
      fileDestinationFolder = null;

      return true;
   }

   /**
    * Once the PDF document is loaded do the actual split.
    * 
    * @param doc
    *           the loaded document.
    * @return the list of pages.
    */
   private List< PDDocument > splitFile(PDDocument doc, TemporaryULLogger loggerIntern) throws IOException
   {
      Splitter splitter = null;
      List< PDDocument > lstSplit = null;
      splitter = new Splitter();
      // The Splitter's default settings produce one document per page.
      lstSplit = splitter.split(doc);
      loggerIntern.log(Level.FINER, "Splitting file result in " + (lstSplit == null ? 0 : lstSplit.size()) + " pages");
      // Only the local reference is cleared; the caller still owns and closes doc.
      doc = null;
      return lstSplit;
   }

   /**
    * Writes split page.
    * 
    * @param doc
    * @param fileResultTmpDest
    * @throws IOException
    */
   private void writePage(PDDocument doc, IFileItem fileResultTmpDest) throws IOException
   {
      OutputStream output = null;
      COSWriter writer = null;

      try
      {
         output = fileResultTmpDest.outputStream(false);
         writer = new COSWriter(output);
         writer.write(doc);
      }
      finally
      {
         // The stream is closed even when writing fails, and the write error still reaches the
         // caller.
         if(output != null)
         {
            output.close();
         }
      }
   }
}
