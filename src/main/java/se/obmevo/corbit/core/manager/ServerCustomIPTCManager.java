/*
 * Keeps the server's list of customized IPTC field definitions, loaded, saved and removed through
 * the database handler via the base manager's hooks, and rewrites the IPTC application record of
 * JPEG or TIFF images. saveIPTC copies the source to a temp file and reads the image's existing
 * entries. It then drops old entries according to the include-old flag and each edit's option, and
 * adds each edit's value, using getCustomizedIPTCWithField to decide whether a field is
 * repeatable. The result is copied next to the destination and moved over it. A finally block
 * closes the streams through close and deletes both temp files.
 */
package se.obmevo.corbit.core.manager;

import com.imagero.reader.IOParameterBlock;
import com.imagero.reader.ImageProcOptions;
import com.imagero.reader.iptc.IPTC;
import com.imagero.reader.iptc.IPTCEntry;
import com.imagero.reader.iptc.IPTCEntryCollection;
import com.imagero.reader.iptc.IPTC_Record;
import com.imagero.reader.iptc.IptcEntryMetaI;
import com.imagero.reader.jpeg.JpegFile;
import com.imagero.reader.tiff.TiffFile;
import com.imagero.reader.tiff.TiffUtils;
import com.imagero.reader.tools.IOUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.FileItem;
import se.obmevo.IFileItem;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.IPTCEditOption;
import se.obmevo.corbit.common.IPTCInsertModel;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.core.CorbitServer;
import se.obmevo.core.LUtil;
import se.obmevo.util.LFileUtil;

public class ServerCustomIPTCManager
  extends AServerManager<IPTCModel>
{

  @Override
  protected String getManagerName()
  {
    return "custom-iptc";
  }
  
  @Override
  protected List<IPTCModel> loadFromBackend() throws IOException
  {
    return CorbitServer.getDBServer().getHandlerCustomizedIPTC().getItems(null, null, true);
  }

  @Override
  protected void removeFromBackend(IPTCModel mod, String strUserVCID)
      throws SQLException, TransformerException, IOException
  {
    // Deletion is keyed on the model's VCID, with the acting user's VCID passed along to the
    // handler.
    CorbitServer.getDBServer().getHandlerCustomizedIPTC().deleteItem(mod.getVCID(), strUserVCID);
  }

  @Override
  protected IPTCModel saveToBackend(IPTCModel mod, String strUserVCID)
      throws SQLException, TransformerException, IOException
  {
    // The model returned by the handler, not the argument, is what callers get back.
    return CorbitServer.getDBServer().getHandlerCustomizedIPTC().saveItem(mod, strUserVCID);
  }

  /**
   * Gets the IPTC with the specified field id.
   * 
   * @param iField
   *          the field for the requested IPTC model
   * @return the model, if found, <em>null</em> if not found
   */
  public IPTCModel getCustomizedIPTCWithField(int iField)
  {
    // Locks the shared list from dataModels() so the scan cannot overlap other code synchronized
    // on it; the first model with a matching field wins, so later duplicates are never returned.
    synchronized(dataModels())
    {
      for (IPTCModel mod : dataModels())
        if (mod.getField() == iField)
          return mod;
      
      return null;
    }
  }
  
  /**
   * Saves the specified IPTC information (from the specified list) into the
   * image in the specified file item. The data is written, depending on the
   * edit mode, differently. If it the edit mode is "replace", any old data
   * is either maintained or removed, depending on the "include old"-flag.
   * @param fileSource the file to get the image from
   * @param fileDestination the file to save the image to (may be the same as
   *        the source file)
   * @param lstEdit the list with the information to be saved
   * @param strEncoding the encoding to use for the IPTC strings
   * @param fIncludeOld flag, whether any old values should be kept (if edit
   *        mode is using "replace"), or any non-matching (based on field)
   *        old values should be kept (if edit mode is using "append")
   * @param handler the handler that requested this operation
   * @return true on success, false otherwise
   */
  @SuppressWarnings("deprecation")
  public boolean saveIPTC(IFileItem fileSource, IFileItem fileDestination,
      List<IPTCInsertModel> lstEdit, String strEncoding, boolean fIncludeOld,
      HandlingModel handler) throws IOException
  {
    boolean                 fSuccess = false;
    IOParameterBlock        iopb = null, iopb2 = null;
    ImageProcOptions        options = null;
    IPTCEntryCollection     collection = null;
    IPTCEntry[][]           rgrgentry = null;
    IptcEntryMetaI          iptcEntryMeta = null;
    IPTCModel               custom = null;
    String                  strTmp = null, strTmp2 = null;
    IFileItem               fileDestTmp = null, fileDestXMPTmp = null;
    boolean                 fHasZero = false;
    List<IPTCEntry>         vmetaTmp = null;
    // A random number from 0 to 9999, a dash and the source name, for example "4821-photo.jpg", so
    // concurrent saves of the same file rarely pick the same temp name.
    String                  strTmpName = ((int)(Math.random() * 10000)) + "-" +
                                         fileSource.getFileName();
    String[]                rgstrTmp = null;
    IPTC                    iptc = new IPTC();
    TiffUtils               tiff = new TiffUtils();
    
    if (handler != null)
    	handler.log(Level.FINER, "IPTC for <b>" + fileSource + "</b> &rarr; <b>" +
    			fileDestination + "</b>");
    
    // First, write a temporary copy to work with, and then copy the
    // file/image to the right destination
    try {
	    fileDestTmp = new FileItem(LUtil.createTempFile("C-IPTC-", strTmpName));
	    if (handler != null)
	    	handler.log(Level.FINE, "Copying source to temp file <b>" + fileDestTmp + "</b>");
	    
	    // An IOException here is logged and rethrown before the main try starts, so the caller
	    // sees the failure and none of the IPTC work runs.
	    LFileUtil.copy(fileSource, fileDestTmp, false, false, null);
    }
    catch (IOException e) {
    	if (handler != null)
    		handler.log(Level.SEVERE, "Could not create temp file", e);
    	throw e;
    }
    
    try {
      // The library reads the original source file and writes its output to the temp copy; options
      // is built on this block and is what close() shuts later.
      iopb = new IOParameterBlock(fileSource.getLocalFile());
      iopb.setDestination(fileDestTmp.getLocalFile());
      options = new ImageProcOptions(iopb);
      
      // An image without IPTC yields null, and an empty collection lets both phases run the same
      // way.
      collection = iptc.getIPTC(options);
      if (collection == null)
        collection = new IPTCEntryCollection();
      
      // Remove old values
      rgrgentry = collection.getEntries(IPTC_Record.APPLICATION);
      if (handler != null)
    	  handler.log(Level.FINER, "Current IPTC entry count: ",
    			  (rgrgentry == null ? "none" : (rgrgentry.length + "")));
      
      int groupCount = (rgrgentry == null ? 0 : rgrgentry.length);
      for (int i = 0; i < groupCount; i++)
      {
        for (int k = 0; k < rgrgentry[i].length; k++)
        {
          iptcEntryMeta = rgrgentry[i][k].getEntryMeta();
          int iField = iptcEntryMeta.getDataset();
          if (iField == 0)
            fHasZero = true;
          // With include-old, only fields that some edit marks REPLACE are removed, otherwise
          // every old entry goes; for example, old fields 25 and 120 with one edit "25 REPLACE"
          // removes 25 and keeps 120.
          if (fIncludeOld)
          {
            boolean fAdd = true;
            
            for (IPTCInsertModel edit : lstEdit)
            {
              if (edit.getIPTCField() == iField &&
                  edit.getEditOption() == IPTCEditOption.REPLACE)
              {
                fAdd = false;
                break;
              }
            }
            
            if (!fAdd)
            {
            	if (handler != null)
            		handler.log(Level.FINER,
            				"Removes old value (due to replace): ", iField, ": '",
            				LUtil.string2safeXMLLog(new String(rgrgentry[i][k].getData(), strEncoding)), "'");
              collection.removeEntry(rgrgentry[i][k]);
            }
            else
            {
              // Decoded only for the log line, which shows at most the first 50 characters.
              strTmp2 = new String(rgrgentry[i][k].getData(), strEncoding);
              if (handler != null)
            	  handler.log(Level.FINER, "Keeps old value: ", iField, " [name: ",
            			  rgrgentry[i][k].getEntryMeta().getName(), ", repeat count: ",
            			  rgrgentry[i][k].getEntryMeta().getRepeatCount(),
            			  ", max size: ", rgrgentry[i][k].getEntryMeta().getMaxSize(),
            			  ", repeatable: ", rgrgentry[i][k].getEntryMeta().isRepeatable(),
            			  "]: '", LUtil.string2safeXMLLog(strTmp2.substring(0, Math.min(50, strTmp2.length()))), "'");
            }
          }
          else
          {
            if (handler != null)
            	handler.log(Level.FINER,
            			"Removes old value (due to not include old): ", iField, ": '",
            			LUtil.string2safeXMLLog(new String(rgrgentry[i][k].getData(), strEncoding)), "'");
            collection.removeEntry(rgrgentry[i][k]);
          }
        }
      }
      
      // Add new values
      if (handler != null)
    	  handler.log(Level.FINER, "Adds new entries: #",
    			  (lstEdit == null ? "0" : (lstEdit.size() + "")));
      for (IPTCInsertModel edit : lstEdit)
      {
        int iField = edit.getIPTCField();
        if (edit.getIPTCField() == 0)
          fHasZero = true;
        strTmp = edit.getValue();
        
        custom = getCustomizedIPTCWithField(iField);
        // A customized definition for the field decides repeatability (repeat count above 1);
        // without one, the library's metadata for the application record is used.
        boolean fRepeatable = (custom != null ?
            (custom.getRepeatCount() > 1) :
            IPTC.getEntryMeta(IPTC_Record.APPLICATION,
                iField).isRepeatable());
        
        boolean fAdd = true; // add as a new entry unless an existing one was updated
        groupCount = (rgrgentry == null ? 0 : rgrgentry.length);
        // Only the first old entry in the snapshot with the edit's dataset is acted on, because a
        // match clears fAdd and breaks out of both loops.
        for (int i = 0; fAdd && i < groupCount; i++)
        {
          for (int k = 0; k < rgrgentry[i].length; k++)
          {
            iptcEntryMeta = rgrgentry[i][k].getEntryMeta();
            if (iField != iptcEntryMeta.getDataset())
              continue;
            
            // A repeatable value is split on commas and each piece becomes its own entry, so
            // "sun,beach" gives two entries; APPEND and REPLACE both just add the pieces, since a
            // replaced field's old entries were already removed in the first phase.
            if (fRepeatable)
            {
              rgstrTmp = strTmp.split(",");
              switch (edit.getEditOption())
              {
              case APPEND:
                int count = (rgstrTmp == null ? 0 : rgstrTmp.length);
                for (int j = 0; j < count; j++)
                {
                	if (handler != null)
                		handler.log(Level.FINER, "Appends repetetive value: ", iField, ": '",
                				LUtil.string2safeXMLLog(new String(rgstrTmp[j].getBytes(strEncoding))), "'");
                  collection.addEntry(IPTC.getEntryMeta(IPTC_Record.APPLICATION, 
                      iField), rgstrTmp[j].getBytes(strEncoding));
                }
                break;
                
              case REPLACE:
                count = (rgstrTmp == null ? 0 : rgstrTmp.length);
                for (int j = 0; j < count; j++)
                {
                	if (handler != null)
                		handler.log(Level.FINER, "Inserts new value: ", iField, ": '",
                				LUtil.string2safeXMLLog(rgstrTmp[j]), "'");
                  collection.addEntry(IPTC.getEntryMeta(IPTC_Record.APPLICATION,
                      iField), rgstrTmp[j].getBytes(strEncoding));
                }
                break;
                
              case PRECEDE:
                // Every old entry of this field is pulled out of the collection and kept, the new
                // pieces are added, and the kept data is added back, so old "a" with value "x,y"
                // ends up ordered x, y, a.
                vmetaTmp = new ArrayList<IPTCEntry>();
                int groupCount2 = (rgrgentry == null ? 0 : rgrgentry.length);
                for (int j = 0; j < groupCount2; j++)
                {
                  for (int k2 = 0; k2 < rgrgentry[j].length; k2++)
                  {
                    if (iField == rgrgentry[j][k2].getEntryMeta().getDataset())
                    {
                      vmetaTmp.add(rgrgentry[j][k2]);
                      collection.removeEntry(rgrgentry[j][k2]);
                    }
                  }
                }
                count = (rgstrTmp == null ? 0 : rgstrTmp.length);
                for (int j = 0; j < count; j++)
                {
                	if (handler != null)
                		handler.log(Level.FINER, "Precedes repetetive value: ", iField, ": '",
                				LUtil.string2safeXMLLog(rgstrTmp[j]), "'");
                  collection.addEntry(IPTC.getEntryMeta(IPTC_Record.APPLICATION, 
                      iField), rgstrTmp[j].getBytes(strEncoding));
                }
                int count2 = vmetaTmp.size();
                for (int j = 0; j < count2; j++)
                {
                	if (handler != null)
                		handler.log(Level.FINER, "Adding repetetive value: ", iField, ": '",
                				LUtil.string2safeXMLLog(new String(vmetaTmp.get(j).getData(), strEncoding)), "'");
                  collection.addEntry(IPTC.getEntryMeta(IPTC_Record.APPLICATION,
                      iField), vmetaTmp.get(j).getData());
                }
                break;

              default:
                break;
              }
            }
            else
            {
            	// For a single-valued field the old text is joined to the new with one space when
            	// it is non-empty: APPEND of "Beach" to "Sunset" gives "Sunset Beach", PRECEDE
            	// gives "Beach Sunset", and any other option keeps only the new value.
            	strTmp2 = new String(rgrgentry[i][k].getData(), strEncoding);
            	
	            switch (edit.getEditOption())
	            {
	            case APPEND:
	            	strTmp = strTmp2 + (strTmp2.length() > 0 ? " " : "") + strTmp;
	              break;
	              
	            case PRECEDE:
	            	strTmp += (strTmp2.length() > 0 ? " " : "") + strTmp2;
	              break;

	            default:
	              break;
	            }
	            
	            // The old entry is swapped for one entry holding the combined text, so the field
	            // keeps a single value.
	            collection.removeEntry(rgrgentry[i][k]);
	            if (handler != null)
	            	handler.log(Level.FINER, "Inserts new value: ", iField, ": '",
	            			LUtil.string2safeXMLLog(strTmp), "'");
	            collection.addEntry(IPTC.getEntryMeta(IPTC_Record.APPLICATION, 
	                iField), strTmp.getBytes(strEncoding));
            }
            // Marks the edit as handled so the fallback add below is skipped; the break ends the
            // inner loop and the cleared flag ends the outer one.
            fAdd = false;
            break;
          }
        }
        
        // Reached only when no snapshot entry had this dataset; because the snapshot still holds
        // entries removed in the first phase, a replaced field takes the path above instead.
        if (fAdd)
        {
        	if (handler != null)
        		handler.log(Level.FINER, "Adds new value: ", iField, ": '",
        				LUtil.string2safeXMLLog(strTmp), "'");
          // The IPTC property is still not added, so add it
          collection.addEntry(
              IPTC.getEntryMeta(IPTC_Record.APPLICATION, iField),
              strTmp.getBytes(strEncoding));
        }
      }
      
      // Only TIFF and JPEG images get the collection written; for any other type the temp copy
      // still holds the unmodified source and is moved as is.
      if (options.getImageFile() instanceof TiffFile)
        tiff.insertIPTC(collection, (TiffFile) options.getImageFile(), 0, iopb);
      else if (((options.getImageFile()) instanceof JpegFile))
        iptc.insertIPTC(collection, iopb);

      // Copy data beside the destination file first, so that an existing destination is
      // deleted only once the new file is complete there
      fileDestXMPTmp = fileDestination.copyWithFileName("." + fileDestination.getFileName() + ".tmp");
      LFileUtil.copy(fileDestTmp, fileDestXMPTmp, false, false, null);
      if (fileDestination != null && fileDestination.fileExists())
      {
        if (handler != null)
        	handler.log(Level.FINER,
        			"Deletes destination file since it already exists: " + fileDestination);
        
      	fileDestination.deleteFile();
      }
      if (handler != null)
      	handler.log(Level.FINE, "Moves temp file ", fileDestXMPTmp,
      			" to destination: ", fileDestination);
      // Runs only after the old destination has been deleted, so the move does not meet an
      // existing file.
      LFileUtil.move(fileDestXMPTmp, fileDestination, false, null);
      // Set only after the move; any exception earlier leaves the method through the finally block
      // without reaching the return.
      fSuccess = true;
      
      if (handler != null)
      	handler.log(Level.FINE, "IPTC saved");
    }
    finally
    {
      // To be sure everything is closed correctly, try each close statement
      // separately
      try { close(iopb, options); } catch (Exception e) {}
      try { close(iopb2, null); } catch (Exception e) {}
      
      // Both temp files are deleted whether or not the save worked; after a successful move the
      // dot-prefixed file may already be gone.
      if (fileDestTmp != null)
    	  fileDestTmp.deleteFile();
      if (fileDestXMPTmp != null)
    	  fileDestXMPTmp.deleteFile();
    }
    iopb = iopb2 = null;
    options = null;
    collection = null;
    rgrgentry = null;
    iptcEntryMeta  = null;
    custom = null;
    strTmp = strTmp2 = null;
    fileDestTmp = fileDestXMPTmp = null;
    vmetaTmp = null;
    rgstrTmp = null;
    iptc = null;
    tiff = null;
    
    return fSuccess;
  }

  
  /**
   * Closes opened streams.
   */
  public static void close(IOParameterBlock iopb, ImageProcOptions options)
  {
    // Each step sits in its own try so one failing close does not skip the rest; the order is the
    // image input stream, the image file, the reader, then the parameter block.
    try { if (options != null && options.getImageFile() != null &&
              options.getImageFile().getInput() != null)
            options.getImageFile().getInput().close(); } catch (Exception e) {}
    try { if (options != null && options.getImageFile() != null)
            options.getImageFile().close(); } catch (Exception e) {}
    try { if (options != null && options.getImageReader() != null)
            options.getImageReader().close(); } catch (Exception e) {}
    try { IOUtils.closeStream(iopb); } catch (Exception e) {}
  }
}
