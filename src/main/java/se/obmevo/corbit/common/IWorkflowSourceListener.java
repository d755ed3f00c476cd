package se.obmevo.corbit.common;

import java.util.EventListener;

import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;

/**
 * Listens to a workflow source: the items it hands over for handling, its errors and its
 * scanning state. The handle methods return whether the item was taken.
 */
public interface IWorkflowSourceListener extends EventListener {
	public boolean sourceHandleAsset(AWorkflowSourceModel source, PortfolioAssetModel asset, SourceDetectedItem detectedItem);

	public boolean sourceHandleEmail(AWorkflowSourceModel source, LEmailData email, SourceDetectedItem detectedItem);

	public boolean sourceHandleFile(AWorkflowSourceModel source, FTFile file, SourceDetectedItem detectedItem);

	public boolean sourceHandleFTPFile(AWorkflowSourceModel source, LFtpFile fileFTP, SourceDetectedItem detectedItem);

	/**
	 * Asks whether the object with the given ID should be handled.
	 */
	public boolean sourceHandleQuestion(AWorkflowSourceModel source, String strObjectID);

	public boolean sourceHandleTimer(AWorkflowSourceModel source);

	public void sourceRuntimeError(AWorkflowSourceModel source, WorkflowRuntimeError error, String strMessage);

	public void sourceScanning(AWorkflowSourceModel source, boolean fScanning);
}
