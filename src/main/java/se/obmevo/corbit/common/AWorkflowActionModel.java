package se.obmevo.corbit.common;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.DestinationModel;
import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.core.email.LEmailAttachment;
import se.obmevo.core.ftp.LFtpFile;

/**
 * Base of the workflow actions: the action source, the destination taken from the model
 * properties and the output connectors.
 */
public abstract class AWorkflowActionModel extends AWComponentModel implements IWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Takes over the destination settings of the import wizard.
	 */
	@Override
	protected void applyTransferChange(String strKey, String strText, boolean fSelected) {
		super.applyTransferChange(strKey, strText, fSelected);
		if (strKey == null || !strKey.startsWith("action.destination.")) return;
		try {
			DestinationModel dest = DestinationModel.parseDestination(getModelProperties(), null);
			switch (strKey) {
				case "action.destination.fileName": dest.setFileName(strText); break;
				case "action.destination.keepFolderStructure": dest.setKeepFolderStructure(fSelected); break;
				case "action.destination.overwrite": dest.setOverwrite(fSelected); break;
				case "action.destination.rootFolder": dest.setRootFolder(strText); break;
				case "action.destination.routingFolder": dest.setRoutingFolder(strText); break;
				default: return;
			}
			Map<String, String> map = new HashMap<>();
			DestinationModel.exportDestination(dest, map, null);
			setModelProperties(map, false, false);
		} catch (XPathExpressionException | IOException | TransformerException e) {
			log(Level.WARNING, "Could not take over " + strKey, e);
		}
	}

	/**
	 * Returns the destination of the source file: the destination's root and routing folder (macros
	 * rendered), the source's folder path from its root when the structure is kept, and the
	 * destination file name or else the source name. Returns null when the file exists and the
	 * destination does not overwrite.
	 */
	protected static IFileItem getDestinationFile(AWorkflowActionModel mod, HandlingModel handler, IItemWrapper item, FTFile fileSource,
			TemporaryLogger logger) throws XPathExpressionException, IllegalArgumentException, IOException, ParseException {
		return getDestinationFile(mod, handler, item, fileSource, null, true, logger);
	}

	/**
	 * Returns the destination as above with the given name change (null or empty for the
	 * destination's own file name); with fFile false only the destination folder is returned.
	 */
	protected static IFileItem getDestinationFile(AWorkflowActionModel mod, HandlingModel handler, IItemWrapper item, FTFile fileSource,
			String strNameChange, boolean fFile, TemporaryLogger logger)
			throws XPathExpressionException, IllegalArgumentException, IOException, ParseException {
		DestinationModel dest = DestinationModel.parseDestination(mod.getModelProperties(), null);
		String strRouting = CorbitMacroUtil.renderMacroString(dest.getRoutingFolder(), handler, item);
		String strName = strNameChange == null || strNameChange.isEmpty() ? dest.getFileName() : strNameChange;
		FTFile fileResult = new FTFile(CorbitMacroUtil.renderMacroString(dest.getRootFolder(), handler, item));

		if (strRouting != null && strRouting.length() > 0) fileResult = fileResult.appendFileName(strRouting);
		if (dest.getKeepFolderStructure() && fileSource != null && fileSource.getPathFromRoot().length() > 0) {
			fileResult = fileResult.appendFileName(fileSource.getPathFromRoot());
		}
		if (!fileResult.fileExists()) fileResult.mkdirs();
		if (logger != null) logger.log("Destination folder " + fileResult.getPath());
		if (!fFile) return fileResult;

		strName = strName == null || strName.isEmpty() ? (fileSource == null ? null : fileSource.getFileName())
				: CorbitMacroUtil.renderMacroString(strName, handler, item);
		if (strName == null || strName.isEmpty()) return null;
		fileResult = fileResult.appendFileName(strName);
		if (fileResult.fileExists() && !dest.getOverwrite()) {
			if (logger != null) logger.log("Destination file " + fileResult.getPath() + " exists and is not overwritten");
			return null;
		}
		return fileResult;
	}

	/**
	 * Returns the file the action works on: the external file of the action source (macros
	 * rendered) or the handled item, FTP files and attachments fetched to a local file.
	 */
	protected static FTFile getSourceFile(AWorkflowActionModel mod, HandlingModel handler, IItemWrapper item)
			throws IOException, MessagingException, InterruptedException, ParseException {
		WorkflowActionSourceModel source = mod.getActionSource();

		if (source.getSourceType() == WorkflowActionSourceType.EXTERNAL_FILE) {
			return new FTFile(CorbitMacroUtil.renderMacroString(source.getExternalFilePath(), handler, item));
		}
		if (item instanceof FTFile) return (FTFile) item;
		if (item instanceof LFtpFile) return handler.getLocalFtpFile((LFtpFile) item, true);
		if (item instanceof LEmailAttachment) return new FTFile(handler.getLocalAttachmentFile((LEmailAttachment) item).getFilePath());
		if (item instanceof IFileItem) return new FTFile(((IFileItem) item).getFilePath());
		return null;
	}

	public WorkflowActionSourceModel getActionSource() {
		return new WorkflowActionSourceModel(this);
	}

	@Override
	public List<WorkflowConnectorBase> getAdditionalOutputs() {
		return new ArrayList<WorkflowConnectorBase>();
	}

	@Override
	public WorkflowComponentCategoryType getCategory() {
		return WorkflowComponentCategoryType.ACTION;
	}

	@Override
	public List<String> getConnectorOutputUIDs() {
		List<String> lst = new ArrayList<String>();
		if (getConnectorPassonUID() != null) lst.add(getConnectorPassonUID());
		for (WorkflowConnectorBase connector : getAdditionalOutputs()) lst.add(connector.getUID());
		return lst;
	}

	@Override
	public String getConnectorPassonUID() {
		return CONNECTOR_PASSON;
	}

	public void setActionSource(WorkflowActionSourceModel source) {
		WorkflowActionSourceModel sourceThis = getActionSource();
		sourceThis.setSourceType(source == null ? null : source.getSourceType());
		sourceThis.setExternalFilePath(source == null ? null : source.getExternalFilePath());
	}

	/**
	 * Returns whether the action removes the item it handles.
	 */
	public boolean willRemoveOriginalItem() {
		return false;
	}
}
