/*
 * Pushes workflow file items into Google Ad Manager as image creatives on a line item.
 * doAddCreativeToLineItem either expands a folder into its visible direct children or takes a
 * single file. Each file goes through doAddCreativeToLineItemImpl, which renders the line item ID
 * and dispatches on creative type, and then doAddCreativeToLineItemTypeImage, which renders the
 * image settings and calls the shared GAMUtil. The util is created lazily by getUtil and kept
 * until release clears it. Failures are logged on the handler and rethrown as
 * WorkflowRuntimeException.
 */
package se.obmevo.corbit.server;

import com.google.api.ads.admanager.axis.v202102.ApiException;
import com.google.api.ads.common.lib.conf.ConfigurationLoadException;
import com.google.api.ads.common.lib.exception.OAuthException;
import com.google.api.ads.common.lib.exception.ValidationException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

import se.obmevo.IItemWrapper;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.IFileTrainFileItem;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.googleAdManager.GAMCreativeTypeImageModel;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.googleAdManager.GAMTaskAddCreativeToLineItem;
import se.obmevo.corbit.common.googleAdManager.GAMUtil;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.server.wc.action.ServerActionGAM;
import se.obmevo.core.LUtil;

/**
 * Server-side subclass of GAMServerModel that adds the upload workflow; the inherited GAM config
 * and network code feed every call to the util.
 */
public class ServerGAMServerModel extends GAMServerModel {
	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is not serialized with the model; after deserialization it is null and
	 * getUtil rebuilds it.
	 */
	private transient GAMUtil mutil;

	public ServerGAMServerModel() {
		super();
	}

	public void doAddCreativeToLineItem(GAMTaskAddCreativeToLineItem task, HandlingModel handler, IItemWrapper item, FTFile fileSource, ServerActionGAM mod) throws ParseException, WorkflowRuntimeException {
		// Handle folder setups
		if (fileSource != null && fileSource.isDirectory()) {
			// A null local file yields an empty array, and listFiles may itself return null, which
			// fileCount maps to zero, so an empty or unreadable folder adds nothing. Only direct
			// children are listed here.
			File[] files = (fileSource.getLocalFile() == null ? new File[0] : fileSource.getLocalFile().listFiles());
			int fileCount = files == null ? 0 : files.length;
			for (int i = 0; i < fileCount; i++) {
				// Hidden entries are skipped, so a folder holding three images plus a hidden
				// system file leads to three upload calls.
				if (!files[i].isHidden()) {
					this.doAddCreativeToLineItemImpl(task, handler, new FTFile(files[i]), mod);
				}
			}
		} else if (fileSource != null) {
			// Not a folder but a file item
			this.doAddCreativeToLineItemImpl(task, handler, fileSource, mod);
		} else {
			// With no file source nothing is sent and no exception is thrown; the item is only
			// logged as a warning.
			handler.log(Level.WARNING, "Item is not a file item and will not be added to GAM");
		}
	}

	private void doAddCreativeToLineItemImpl(GAMTaskAddCreativeToLineItem task, HandlingModel handler, IFileTrainFileItem item, ServerActionGAM mod) throws ParseException, WorkflowRuntimeException {
		String strLineItemID = null;
		strLineItemID = task.getLineItemID();
		// The ID is rendered through macros against the handler and this particular file, so each
		// file in a folder can resolve to its own line item.
		strLineItemID = CorbitMacroUtil.renderMacroString(strLineItemID, handler, item);

		if (mod != null) {
			mod.log(Level.FINER, "Has line item ID: <b>" + strLineItemID + "</b>");
		}

		if (mod != null) {
			mod.log(Level.FINER, "Handles item " + item); //$NON-NLS-1$
		}
		// Only IMAGE is handled; any other creative type falls through the switch and the file is
		// not added.
		switch (task.getCreativeType()) {
			case IMAGE:
				GAMCreativeTypeImageModel creativeType = new GAMCreativeTypeImageModel();
				creativeType.setXML(task.getCreativeTypeSetup());
				doAddCreativeToLineItemTypeImage(task, creativeType, handler, item, mod, strLineItemID);
				break;
		}
		strLineItemID = null;
	}

	private void doAddCreativeToLineItemTypeImage(GAMTaskAddCreativeToLineItem task, GAMCreativeTypeImageModel creativeType, HandlingModel handler, IFileTrainFileItem item, ServerActionGAM mod, String strLineItemID) throws ParseException, WorkflowRuntimeException {
		String strW = null;
		String strH = null;
		String strCreativeName = null;
		String strRemoteImage = null;
		String strDestinationURL = null;
		String strPreviewSite = null;

		Map<String, Object> mapResult = new HashMap<String, Object>();

		// Every setting is macro-rendered per file before use, in the same way as the line item
		// ID.
		strW = creativeType.getAdUnitWidth();
		strW = CorbitMacroUtil.renderMacroString(strW, handler, item);
		strH = creativeType.getAdUnitHeight();
		strH = CorbitMacroUtil.renderMacroString(strH, handler, item);
		strCreativeName = creativeType.getCreativeName();
		strCreativeName = CorbitMacroUtil.renderMacroString(strCreativeName, handler, item);
		strRemoteImage = creativeType.getRemoteImage();
		strRemoteImage = CorbitMacroUtil.renderMacroString(strRemoteImage, handler, item);
		strDestinationURL = creativeType.getDestinationURL();
		strDestinationURL = CorbitMacroUtil.renderMacroString(strDestinationURL, handler, item);
		strPreviewSite = task.getPreviewURLSite();
		strPreviewSite = CorbitMacroUtil.renderMacroString(strPreviewSite, handler, item);

		try {
			// The logger is reassigned on each call because the util is shared across calls; it is
			// null when there is no action or the action has no log util.
			this.getUtil().setLogger((mod == null || mod.getLogUtil() == null ? null : mod.getLogUtil().getLogger()));

			// Width and height are parsed as doubles and then truncated, so "300" or "300.9" gives
			// 300 and a blank string gives 0. A non-numeric size or line item ID throws
			// NumberFormatException, which is caught below. The util fills mapResult with outputs
			// such as previewURL.
			this.getUtil().doAddImageToLineItem(this.getGAMConfig(), this.getGAMNetworkCode(), item, Long.parseLong(strLineItemID), strCreativeName, (strW.isBlank() ? 0 : (int) Double.parseDouble(strW)), (strH.isBlank() ? 0 : (int) Double.parseDouble(strH)), strRemoteImage, creativeType.getImageDensity(), creativeType.getDestinationType(), strDestinationURL, strPreviewSite, task.getActivateType(), mapResult);
			// The preview URL is stored in the bucket only when a key is configured and the util
			// has put previewURL in mapResult; otherwise nothing is stored.
			if (task.getPreviewURLBucketKey() != null && !task.getPreviewURLBucketKey().isBlank()) {
				if (mapResult.containsKey("previewURL")) {
					handler.setStrongBucketValue(task.getPreviewURLBucketKey(), new BucketString(mapResult.get("previewURL").toString()));
				}
			}
			handler.log(Level.FINER, "Item <b> " + item.getFilePath() + "</b> was added to GAM line item " + strLineItemID);
		} catch (InvalidKeyException | NumberFormatException | JSONException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | OAuthException | URISyntaxException | IOException | ValidationException | ConfigurationLoadException e) {
			handler.log(Level.SEVERE, "Errors while adding image to line item", e);
			if (e instanceof ApiException) {
				
				// Is this a known error?
				String strError = (((ApiException)e).getFaultReason());
				// Known image faults are thrown as typed workflow errors so the workflow can react
				// to them; any other API fault is logged in detail and thrown as an unknown error.
				if (strError.indexOf("ImageError.INVALID_IMAGE") >= 0) {
					// GAM did not accept the image
					throw new WorkflowRuntimeException(WorkflowRuntimeError.FORMAT, e); 
				} else if (strError.indexOf("ImageError.UNEXPECTED_SIZE") >= 0) {
					// GAM did not recognize the size of the banner
					throw new WorkflowRuntimeException(WorkflowRuntimeError.IMAGE_SIZE, e);
				} else {
					// The collapsible entry lists the SOAP fault string, node, actor, reason and
					// role for diagnosis before the generic error is thrown below.
					handler.log(Level.SEVERE, LUtil.logWrapCollapsible("Item <b> " + item.getFilePath() + "</b> was not added to GAM line item" + strLineItemID, "<h3>API error</h3><p>" + ((ApiException) e).getFaultString() + "</p>" + "<p>Node: " + ((ApiException) e).getFaultNode() + "</p>" + "<p>Actor: " + ((ApiException) e).getFaultActor() + "</p>" + "<p>Reason: " + ((ApiException) e).getFaultReason() + "</p>" + "<p>Role: " + ((ApiException) e).getFaultRole() + "</p>" + "<p>Message: " + ((ApiException) e).getMessage() + "</p>"), e);
				}
			} else {
				handler.log(Level.SEVERE, "Item <b> " + item.getFilePath() + "</b> was not added to GAM line item "  + strLineItemID, e);
			}
			// Every failure that does not match a known image fault ends here, so callers see
			// UNKNOWN_ERROR with the original exception as its cause.
			throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, e);
		}

		strW = null;
		strH = null;
	}

	/**
	 * @return the lazily created GAM utility, set up with this model's config and network code
	 */
	public GAMUtil getUtil() {
		if (this.mutil == null) {
			this.mutil = new GAMUtil();
			// setData runs only when the util is created, so later config or network code changes
			// reach it only after release clears the cache and the next call rebuilds it.
			this.mutil.setData(this.getGAMConfig(), this.getGAMNetworkCode());
		}
		return this.mutil;
	}

	@Override
	protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates) {
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
	}

	/**
	 * Drops the cached util so that a later getUtil builds a fresh one; the model stays usable
	 * after release.
	 */
	public void release() {
		if (this.mutil != null) {
			this.mutil = null;
		}
	}
}
