package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IFileItem;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.TemporaryULLogger;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionMoveModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.LFileUtil;

public class ServerActionMove
		extends
			ActionMoveModel
		implements
			ServerAction {

	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public boolean executeAction(HandlingModel handler, ItemQueue iq)
			throws WorkflowRuntimeException, ParseException,
			MessagingException, IOException, InterruptedException,
			XPathExpressionException, IllegalArgumentException {

		boolean fMove = false;
		TemporaryULLogger loggerIntern = new TemporaryULLogger();
		final FTFile fileSource = getSourceFile(this, handler, iq.getItem());
		FTFile fileSourceHandle = fileSource;
		IFileItem fileDestination = null;

		if(fileSource != null && fileSource.fileExists()){
			try{
				ServerActionUtil.preHandling(this, handler, iq, fileSource);

				// Unlike the IPTC action, the destination here is computed after preHandling,
				// inside the try whose finally runs postHandling.
				fileDestination = getDestinationFile(this, handler, iq.getItem(), fileSource, loggerIntern);
				
				log(Level.FINER, "Moves <b>" + fileSource + "</b> &rarr; <b>" + fileDestination + "</b> " + LUtil.logWrapCollapsible("Destination calculation", loggerIntern.getLog()));

				if(fileSource.getFTPFile() != null){
					// An FTP-backed source is moved from the handler's local copy rather than from
					// the remote entry.
					fileSourceHandle = handler.getLocalFtpFile();
				}

				if(fileSourceHandle != null && fileDestination != null){
					fMove = LFileUtil.move(fileSourceHandle, fileDestination, false, handler);
					if(fMove){
						log(Level.FINE, LUtil.logWrapCollapsible("✓ Moved", LUtil.getFileLogInfo(fileDestination)));
					}
					else{
						// A move that returns false aborts the item, with the destination path as
						// the error detail.
						throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, fileDestination.getFilePath());
					}
				}
				else if(fileSource != null && fileDestination == null){
					// A missing destination only warns, so the item is neither moved nor reported
					// removed.
					log(Level.WARNING, "No destination (possible reason: destination file exists and no overwrite is set) for source file");
				}

				if(fMove){
					// The original source, not the local FTP handle, is reported removed, so the
					// handler sees the item it was given.
					handler.reportRemoved(fileSource);
				}

			}
			finally{
				ServerActionUtil.postHandling(this, handler, iq, fileSource);
			}
		}
		else{
			// A null source is logged with an empty path.
			log(Level.WARNING, "Source file not found <b>" + (fileSource == null ? "" : fileSource.getPath()) + "</b>");
		}

		// Cleanup
		loggerIntern = null;
		fileDestination = null;

		return true;
	}

}
