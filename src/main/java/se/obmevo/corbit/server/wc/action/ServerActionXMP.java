/*
 * Applies a list of XMP edit entries to a source file's metadata and writes the result to a
 * destination file, or back to the source when there is none, through the exiftool external tool.
 * The parsed XMP document is cached in the handler's weak bucket under the source path, so several
 * XMP actions on the same file in one handler load it once and each sees the previous edits.
 * getExifToolCustomConfigText builds the ExifTool user-defined tag configuration for the
 * properties that were edited, which is passed along to the save call.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

import se.obmevo.IFileItem;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.TemporaryULLogger;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.XMPInsertModel;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionXMPModel;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ExifConfigContainer;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;
import se.obmevo.external.ExifTool;
import se.obmevo.util.LFileUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.xmp.XMPUtil;

public class ServerActionXMP extends ActionXMPModel implements ServerAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Groups the models by namespace and writes one ExifTool config text: a
	 * %Image::ExifTool::UserDefined hash with entries for standard namespaces, followed by
	 * separate tag tables for custom namespaces. An empty or null list yields only the opening and
	 * closing of that hash.
	 */
	private String getExifToolCustomConfigText(List<XMPModel> lstXMP) {
		StringBuffer strContent = new StringBuffer();
		StringBuffer strTmp = new StringBuffer();
		String strPrefix = null;
		String strNS = null;

		List<ExifConfigContainer> lstExif = new ArrayList<ExifConfigContainer>();
		ExifConfigContainer exif = null;

		List<String> lstCustom = new ArrayList<String>();

		// Namespaces are matched case-insensitively, and a group's prefix comes from the first
		// model seen with that namespace.
		for (int i = 0, iM = lstXMP == null ? 0 : lstXMP.size(); i < iM; i++) {
			strNS = lstXMP.get(i).getNamespaceURI();
			strPrefix = lstXMP.get(i).getPrefix();
			exif = null;
			for (ExifConfigContainer exifTmp : lstExif) {
				if (exifTmp.getNamespaceURI().equalsIgnoreCase(strNS)) {
					exif = exifTmp;
					break;
				}
			}
			if (exif == null) {
				exif = new ExifConfigContainer(strNS, strPrefix);
				lstExif.add(exif);
			}
			exif.addModel(lstXMP.get(i));
		}

		strContent.append("\n%Image::ExifTool::UserDefined = (\n");

		for (ExifConfigContainer exifTmp : lstExif) {
			// Custom namespaces cannot be written inline, so each becomes its own UserDefined
			// table, collected in lstCustom and appended after the main hash is closed.
			if (ExifConfigContainer.isCustomNamespace(exifTmp.getNamespaceURI())) {
				strTmp = new StringBuffer();
				strTmp.append("\n\n%Image::ExifTool::UserDefined::").append(exifTmp.getPrefix()).append(" = (\n").append("    GROUPS => { 0 => 'XMP', 1 => 'XMP-")
						.append(exifTmp.getPrefix()).append("' },\n").append("    NAMESPACE => { '").append(exifTmp.getPrefix()).append("' => '")
						.append(exifTmp.getNamespaceURI()).append("' },\n").append("    WRITABLE => 'string',\n");
				for (XMPModel xmp : exifTmp.xmpModels()) {
					// Only custom fields produce tag lines; other models in the group still cause
					// the namespace block to be emitted.
					if (xmp.isCustomField()) {
						strTmp.append("    '").append(xmp.getPropertyName()).append("' => {Writable => '").append(ExifConfigContainer.getWritable(xmp)).append("'")
								.append(ExifConfigContainer.isListItem(xmp) ? ", List => '" + ExifConfigContainer.getListTag(xmp) + "'" : "").append("},\n");
					}
				}
				strTmp.append(");\n");
				lstCustom.add(strTmp.toString());
			} else {
				// Namespaces that are not custom extend the existing Image::ExifTool::XMP table
				// for that prefix directly inside the main hash.
				strTmp = new StringBuffer();
				strTmp.append("    'Image::ExifTool::XMP::" + exifTmp.getPrefix() + "' => {\n");
				strTmp.append("    GROUPS => { 0 => 'XMP', 1 => 'XMP-").append(exifTmp.getPrefix()).append("' },\n").append("    NAMESPACE => { '").append(exifTmp.getPrefix())
						.append("' => '").append(exifTmp.getNamespaceURI()).append("' },\n").append("    WRITABLE => 'string',\n");
				for (XMPModel xmp : exifTmp.xmpModels()) {
					if (xmp.isCustomField()) {
						strTmp.append("    '").append(xmp.getPropertyName()).append("' => {Writable => '").append(ExifConfigContainer.getWritable(xmp)).append("'")
								.append(ExifConfigContainer.isListItem(xmp) ? ", List => '" + ExifConfigContainer.getListTag(xmp) + "'" : "").append("},\n");
					}
				}
				strTmp.append("    },\n");
				strContent.append(strTmp);
			}
		}

		// Each custom table is registered under XMP::Main as a SubDirectory keyed by its prefix,
		// which is what links the separate tables into the XMP group.
		if (!lstCustom.isEmpty()) {
			strTmp = new StringBuffer();
			strTmp.append("    'Image::ExifTool::XMP::Main' => {\n");
			for (ExifConfigContainer exifTmp : lstExif) {
				if (ExifConfigContainer.isCustomNamespace(exifTmp.getNamespaceURI())) {
					strTmp.append("        '").append(exifTmp.getPrefix()).append("' => {\n").append("            SubDirectory => {\n")
							.append("                TagTable => 'Image::ExifTool::UserDefined::").append(exifTmp.getPrefix()).append("',\n")
							.append("            },\n").append("        },\n");
				}
			}
			strTmp.append("    },\n");
			strContent.append(strTmp);
		}

		// The main hash must be closed before the custom tables are appended, since they are
		// separate top-level definitions.
		strContent.append(");\n");

		for (String strUserCustom : lstCustom) {
			strContent.append(strUserCustom);
		}

		strTmp = null;
		strPrefix = null;
		strNS = null;
		lstExif = null;
		exif = null;
		lstCustom = null;

		return strContent.toString();
	}

	@Override
	public boolean executeAction(HandlingModel handler, ItemQueue iq) throws WorkflowRuntimeException, IOException, InterruptedException, ParseException,
			XPathExpressionException, IllegalArgumentException, MessagingException {

		Document docXMP = null;
		String strValue = null;
		List<XMPModel> lstXMP = new ArrayList<XMPModel>();
		XMPModel xmpData = null;
		boolean fSuccess = true;

		IFileItem fileResult = null;

		// Collects messages from resolving the destination so they can be shown collapsed in the
		// first log entry.
		TemporaryULLogger loggerIntern = new TemporaryULLogger();

		FTFile fileSource = getSourceFile(this, handler, iq.getItem());
		IFileItem fileDestination = getDestinationFile(this, handler, iq.getItem(), fileSource, loggerIntern);

		// The finally block ensures postHandling runs even when loading, editing or saving throws.
		try {

			ServerActionUtil.preHandling(this, handler, iq, fileSource);

			log(Level.FINER, LUtil.logWrapCollapsible("XMP handler for <b>" + fileSource + "</b> &rarr; <b>" + fileDestination + "</b>", loggerIntern.getLog()));

			if (fileSource != null) {
				// Loads when the marker for this path is missing or not "true"; the marker is set
				// before loading so later actions in the same handler reuse the cached document.
				if (handler != null && handler.getWeakBucket() != null
						&& (!handler.getWeakBucket().containsKey("xmpLoaded." + fileSource.getPath()) || !"true".equals(handler.getWeakBucket().get("xmpLoaded." + fileSource.getPath())))) {
					log(Level.FINE, "Loads XMP...");
					handler.setWeakBucketValue("xmpLoaded." + fileSource.getPath(), "true");
					handler.setWeakBucketValue("source.xmp." + fileSource.getPath(), LUtil.getXMLDocument(FTUtil.loadXMP(fileSource, getTemporaryLogger())));
					log(Level.FINE, "XMP is loaded");
				} else {
					log(Level.FINE, "XMP already loaded for this file");
				}

				try {
					docXMP = (Document)handler.getWeakBucketValue("source.xmp." + fileSource.getPath());
					log(Level.FINER, LogUtil.wrapCollapsible("XMP document loaded", StringUtil.htmlEscape(StringUtil.formatXML(docXMP))));
					log(Level.FINE, "Invokes " + getEdits().size() + " editing entries...");
					// Edits are applied in list order, each to the document returned by the
					// previous edit, so a later entry for the same property acts on the earlier
					// result.
					for (XMPInsertModel edit : getEdits()) {
						strValue = CorbitMacroUtil.renderMacroString(edit.getValue(), handler, iq.getItem());
						xmpData = (XMPModel)FTUtil.getXMPManager().getXMP(edit.getXMPNamespace(), edit.getXMPProperty());
						log(Level.FINE, "Editing entry: XMP ns:property: " + edit.getXMPNamespace() + ":" + edit.getXMPProperty() + " &rarr; " + (xmpData == null ? "no XMP item found"
								: xmpData.getPrefixAndName()) + "<br />Value: " + strValue);
						// An entry whose namespace and property are unknown to the XMP manager is
						// skipped and is not added to lstXMP, so it contributes nothing to the
						// ExifTool config.
						if (xmpData == null) {
							continue;
						}
						docXMP = xmpData.editXMPValue(docXMP, strValue, edit.getEditOption(), null);
						lstXMP.add(xmpData);
					}
					log(Level.FINER, LogUtil.wrapCollapsible("Result XMP", StringUtil.htmlEscape(StringUtil.formatXML(docXMP))));
					// Without a destination the source file is edited in place.
					if (fileDestination == null) {
						fileResult = fileSource;
					} else {
						fileResult = fileDestination;
					}
					// Copying first gives the destination file's content for the XMP to be written
					// into.
					if (!fileResult.fileExists()) {
						log(Level.FINE, "Destination file does not yet exists, copying source file");
						LFileUtil.copy(fileSource, fileResult);
					}
					log(Level.FINE, "Saves XMP to file " + fileResult.getFilePath());
					// The ExifTool config is built only from the models actually edited in this
					// call.
					XMPUtil.saveXMP(docXMP, fileResult, (ExifTool)CorbitServer.getExternalToolManager().getExternalTool("exiftool"), getExifToolCustomConfigText(lstXMP), getLogUtil() == null ? null
							: getLogUtil().getLogger());
					if (fSuccess) {
						// Replacing the cached document lets following XMP actions on the same
						// source path start from these edits instead of reloading the file.
						handler.setWeakBucketValue("source.xmp." + fileSource.getPath(), docXMP);
					}
				} catch (TransformerException | IOException | SecurityException | IllegalArgumentException | ParseException e) {
					log(Level.SEVERE, "Error handling XMP", e);
					throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, e);
				}
			}
		} finally {

			ServerActionUtil.postHandling(this, handler, iq, fileSource);
		}

		fileSource = null;
		fileResult = null;
		lstXMP = null;

		return true;
	}
}
