package se.obmevo.corbit.server;

import se.obmevo.IFileItem;
import se.obmevo.corbit.common.HandlingModel;

/** 
 * Holds the handler and file used for parsing macros to real attribute data.
 */
public class CorbitMacroParser {
  private HandlingModel mhandler;
  
  private IFileItem     mfile;
  
  
  /**
   * Both references are stored exactly as passed, with no checks.
   */
  public CorbitMacroParser(HandlingModel handler, IFileItem file) {
    mhandler = handler;
    mfile    = file;
  }
}
