/*
 * Base for server-side filter restrictions. filter runs the subclass's filterImpl and wraps the
 * listed checked exceptions, plus IllegalArgumentException and SecurityException, in a
 * WorkflowRuntimeException with UNKNOWN_ERROR. It then flips the result when the restriction model
 * asks for inversion. Subclasses use getLocalFile to reach an item's file on local disk and
 * parseMacro to render a macro against the handler and item.
 */
package se.obmevo.corbit.server;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import javax.mail.MessagingException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.blinkenlights.jid3.ID3Exception;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.IFileTrainFileItem;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.macro.MacroContainer;
import se.obmevo.core.email.LEmailAttachment;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;

public abstract class AServerFilterRestriction implements ServerFilterRestriction {
  /**
   * A WorkflowRuntimeException thrown by filterImpl passes through unwrapped, and so does any
   * other unchecked exception. In both cases the inversion step is skipped.
   */
  public boolean filter(HandlingModel handler, IItemWrapper item, FilterRestrictionModel mod, TemporaryLogger logger) throws WorkflowRuntimeException {
    boolean fPass;
    
    try {
      fPass = filterImpl(handler, item, mod, logger);
      
    } catch(XPathExpressionException | IllegalArgumentException | IOException | ParseException | MessagingException | InterruptedException | ID3Exception | SecurityException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException | InstantiationException | TransformerException e) {
      throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, e);
    }
    
    // Inversion happens after evaluation. For example, filterImpl returning true with invert set
    // makes filter return false.
    if(mod.isInvert())
      fPass = !fPass;
    
    return fPass;
  }
  
  public abstract boolean filterImpl(HandlingModel handler, IItemWrapper item, FilterRestrictionModel mod, TemporaryLogger logger) 
                       throws WorkflowRuntimeException, XPathExpressionException, IllegalArgumentException, IOException, ParseException,
                             MessagingException, InterruptedException, ID3Exception, SecurityException, NoSuchMethodException, 
                             IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, TransformerException;
  
  
  /**
   * Email attachments and FTP files are resolved through the handler, which is given true for FTP
   * files. Any other IFileItem is returned as it is. A null item, or one of no listed type, gives
   * null.
   */
  protected IFileItem getLocalFile(HandlingModel handler, IItemWrapper item) throws MessagingException, IOException, InterruptedException {
    if(item == null)
      return null;
    
    if(item instanceof LEmailAttachment)
      return handler.getLocalAttachmentFile((LEmailAttachment) item);
    
    if(item instanceof LFtpFile)
      return handler.getLocalFtpFile((LFtpFile) item, true);
    
    return item instanceof IFileItem ? (IFileItem) item : null;
  }
  
  
  /**
   * Each typed slot gets the item only when the item is of that type, and null otherwise. The slot
   * after the handler is always null, and the rendered result is turned into a String.
   */
  protected String parseMacro(HandlingModel handler, IItemWrapper item, MacroContainer macro) throws ParseException {
    return CorbitMacroUtil.renderMacro(
              macro, 
              handler, 
              null, 
              item instanceof IFileTrainFileItem ? (IFileTrainFileItem) item : null,
              item instanceof LFtpFile ? (LFtpFile) item : null,
              item instanceof LEmailData ? (LEmailData) item : null
            ).toString();
  }
}
