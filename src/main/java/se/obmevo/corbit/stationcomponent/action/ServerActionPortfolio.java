/*
 * Runs Portfolio server tasks as a workflow action through one lazily built PortfolioUtil that is
 * reused across calls. handleItem configures the util, logs in, runs the configured task with up
 * to three attempts, and passes the item on when the last attempt succeeded. It always logs out
 * asynchronously after a successful login. fileDownloaded takes a download response, saves the
 * body to a temp file, then either unpacks it as a zip under the destination folder or moves the
 * single file to a computed destination. The query tasks turn the returned assets or catalogs into
 * XML, which they store as bucket values on the handler.
 */
package se.obmevo.corbit.stationcomponent.action;

import com.bravea.util.FileUtil;
import com.bravea.util.LogUtil;
import com.bravea.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.DestinationModel;
import se.obmevo.FileItem;
import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.ConnectorItemPair;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.corbit.common.portfolio.PortfolioCatalogModel;
import se.obmevo.corbit.common.portfolio.PortfolioLoginType;
import se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetDerivativeModel;
import se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetModel;
import se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetOriginalModel;
import se.obmevo.corbit.common.portfolio.PortfolioTaskUpdateAssetModel;
import se.obmevo.corbit.common.portfolio.PortfolioTaskUpdateFileNameModel;
import se.obmevo.corbit.common.portfolio.PortfolioUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionPortfolioModel;
import se.obmevo.corbit.core.CorbitServer;
import se.obmevo.corbit.core.ServerAction;
import se.obmevo.corbit.core.util.ServerActionUtil;
import se.obmevo.core.LUtil;
import se.obmevo.http.BHttpResponse;

public class ServerActionPortfolio extends ActionPortfolioModel implements ServerAction {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Created on the first getUtil call and kept for the life of the action, so later items reuse
	 * its connection data unless handleItem sets it again.
	 */
	private PortfolioUtil		mutil;


	/**
	 * Reads the server-given file name from the headers and writes the body to a temp file. It
	 * then opens that file as a zip to pick between unpacking and a single move. The temp file and
	 * zip are released in the finally block whether or not a step throws.
	 */
	@Override
	public void fileDownloaded(BHttpResponse response, HandlingModel handler, IItemWrapper item, FTFile fileSource) throws XPathExpressionException, IllegalArgumentException,
			ParseException, IOException {

		ZipFile fileZip = null;
		int iIndex = 0;
		IFileItem fileDestination = null;
		/**
		 * Copy content from inputstream into a temp file
		 */
		HttpEntity entity = response.getRawResponse().getEntity();
		// Made before the try so the finally block can always delete it.
		File fileT = LUtil.createTempFile("Corbit", "tmp");
		try {
		String strOrigFileName = null;
		// For a header such as attachment; filename="photo.jpg" the offset points at filename=",
		// and the substring runs from just after it to the next quote, giving photo.jpg. A header
		// without filename=" leaves the name null. When several such headers carry a name, the
		// last one wins.
		String strFNS = "filename=\"";
		int iIndexOffset = -1;
		for (Header hdr : response.getRawResponse().getAllHeaders()) {

			if (hdr.getName().equalsIgnoreCase("Content-Disposition")) {
				iIndexOffset = hdr.getValue().indexOf(strFNS);
				// Has offset
				if (iIndexOffset != -1) {
					strOrigFileName = hdr.getValue().substring(iIndexOffset + strFNS.length(), hdr.getValue().indexOf("\"", iIndexOffset + strFNS.length()));
				}
			}
		}
		log(Level.FINER, "Has asset file name: " + strOrigFileName);
		// The value stays set while result paths are computed below and is cleared at the end of
		// the try; it is not cleared when an exception leaves the try early.
		if (strOrigFileName != null) handler.setWeakBucketValue("System.fileName", strOrigFileName);

		// A response without an entity writes nothing and goes straight to clearing the file name.
		if (entity != null) {
			try (FileOutputStream outstream = new FileOutputStream(fileT)) {
				entity.writeTo(outstream);
			}
			try {
				// Opening the file as a zip is the format test: any failure leaves fileZip null
				// and the body is handled as one plain file.
				fileZip = new ZipFile(fileT.getPath());
			} catch (Exception e) {
				// Not a zip file
			}
			if (fileZip != null) {
				log(Level.FINER, "Zip result from call");
				Enumeration<? extends ZipEntry> enmUnzip = fileZip.entries();
				ZipEntry zipEntry = null;
				IFileItem fileUnzipTmp = null;
				while (enmUnzip.hasMoreElements()) {
					zipEntry = enmUnzip.nextElement();

					// Each entry's own name replaces the header name, so naming follows the entry
					// being unpacked.
					strOrigFileName = zipEntry.getName();
					log(Level.FINER, "Handles zip entry " + zipEntry.getName());
					log(Level.FINER, "Has asset file name: " + strOrigFileName);
					if (strOrigFileName != null) handler.setWeakBucketValue("System.fileName", strOrigFileName);

					String strNameChange = null;
					switch (getTask()) {
						case GET_ASSET_DERIVATIVE:
							PortfolioTaskGetAssetDerivativeModel task = new PortfolioTaskGetAssetDerivativeModel();
							task.setXML(getPortfolioTaskSetup());
							// The extension comes from the format in the task setup, so an
							// extension of jpg gives the pattern %F%.jpg. Tasks other than the two
							// download tasks keep a null pattern.
							strNameChange = "%F%." + task.getFileFormat().getFileExtension();
							task = null;
							break;
						case GET_ASSET_ORIGINAL:
							strNameChange = "%F%%E%";
							break;
						default:
							break;
					}

					/**
					 * Create temp result to get the destination path
					 */
					fileDestination = AWorkflowActionModel.getResultFile(this, handler, fileSource, false, strNameChange, true, true, true, getLogUtil() == null ? null :
							getLogUtil().getLogger());
					/**
					 * Make the real destination based on the destination path
					 * and the zipped file
					 */
					IFileItem fileUnzipBase = new FileItem(fileDestination.getParentFilePath());
					// iIndex++ hands each entry its own index, 0 for the first entry, then 1, 2
					// and so on.
					fileUnzipTmp = ServerActionUtil
							.getResultFile(this, handler, fileSource, zipEntry, fileUnzipBase, true, -1, iIndex++);
					// Canonical paths resolve any .. parts, so an entry named ../a.txt lands
					// outside fileUnzipBase and ends the whole download with an IOException.
					if (!isWithinFolder(fileUnzipBase.getLocalFile(), fileUnzipTmp.getLocalFile()))
						throw new IOException("Zip entry outside destination folder: " + zipEntry.getName());
					log(Level.FINER, "Zip entry result file: " + fileUnzipTmp.getFilePath());
					if (zipEntry.isDirectory()) {
						fileUnzipTmp.mkdirs();
					}
					else {
						// Files.copy does not create missing parent folders, and an entry can
						// appear before any directory entry for its folder.
						fileUnzipTmp.copyWithParent().mkdirs();
						// Files.copy returns the byte count, so an entry not known to be empty that
						// gives 0 also ends the download with an IOException.
						if (Files.copy(fileZip.getInputStream(zipEntry), fileUnzipTmp.getLocalFile().toPath(), StandardCopyOption.REPLACE_EXISTING) < 1 && zipEntry.getSize() != 0)
							throw new IOException("Could not unzip " + zipEntry.getName());
					}
				}
			}
			else {
				log(Level.FINER, "Single file result from call");
				// Single file result
				DestinationModel dest = DestinationModel.parseDestination(getModelStringProperties(), null);
				String strNameChange = null;
				switch (getTask()) {
					case GET_ASSET_DERIVATIVE:
						PortfolioTaskGetAssetDerivativeModel task = new PortfolioTaskGetAssetDerivativeModel();
						task.setXML(getPortfolioTaskSetup());
						strNameChange = "%F%." + task.getFileFormat().getFileExtension();
						task = null;
						break;
					case GET_ASSET_ORIGINAL:
						strNameChange = "%F%%E%";
						break;
					default:
						break;
				}
				fileDestination = AWorkflowActionModel.getResultFile(this, handler, fileSource, dest, false, strNameChange, true, true, true, -1, -1, getLogUtil() == null ? null :
						getLogUtil().getLogger());
				log(Level.FINER, "Result file <b>" + fileDestination.getFilePath() + "</b>");

				// The finally block still deletes fileT afterwards, so nothing is left behind if
				// the move copies rather than renames.
				LUtil.move(fileT, fileDestination.getLocalFile());
			}
		}
		/*
		 * After handling, remove file info
		 */
		handler.setWeakBucketValue("System.fileName", null);
		} finally {
			// Nested so the temp file is deleted even when closing the zip throws.
			try {
				if (fileZip != null) fileZip.close();
			} finally {
				FileUtil.delete(fileT);
			}
		}
	}

	/**
	 * Path.startsWith compares whole name parts, so /out/a2/x is not within /out/a, while /out/a/x
	 * is.
	 */
	private static boolean isWithinFolder(File fileBase, File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(fileBase.getCanonicalFile().toPath());
	}

	/**
	 * Reads the page size from the server preference portfolio.pageSize, defaulting to 5000, once
	 * at creation. The logger is set again on every call, so it follows the action's current log
	 * util.
	 */
	private PortfolioUtil getUtil() {
		if (mutil == null) {
			int iPageSize = CorbitServer.getPrefManager().getIntProperty("portfolio.pageSize", 5000);
			mutil = new PortfolioUtil(null, null, iPageSize);

		}
		mutil.setLogger(getLogUtil() == null ? null : getLogUtil().getLogger());
		return mutil;
	}

	/**
	 * Returns a single passon pair when the task's last attempt succeeds. It returns an empty list
	 * when login returns false, when setup or login throws, or when every attempt fails.
	 */
	@Override
	public List<ConnectorItemPair> handleItem(HandlingModel handler, FTFile fileSource, IFileItem fileDestination, IItemWrapper item) {
		List<ConnectorItemPair> lstResult = new ArrayList<ConnectorItemPair>();

		/*
		 * Flags
		 */
		boolean fSuccess = true;
		boolean fTmpSuccess = true;
		// Shared by the one case that runs. Trace: a failure on the first attempt leaves 2, logs
		// WARNING and sleeps. A failure on the third attempt leaves 0, logs SEVERE, skips the
		// sleep and ends the loop.
		int iTrialsLeft = 3;
		boolean fLogout = false;

		log(Level.FINER, LogUtil.wrapCollapsible("Portfolio action with task <b>" + getTask() + "</b>", toHTMLString()));
		// The key and server data are set before login on every call because the util instance is
		// shared between items.
		if (getPortfolioLoginType() == PortfolioLoginType.API) getUtil().setAPIKey(getPortfolioLoginAPIKey());
		getUtil().setData(getPortfolioScheme(), getPortfolioServerAddress(), getPortfolioServerPort());
		try {
			if (getUtil().login(getPortfolioUser(), getPortfolioPassword())) {
				// Only a login that returned true is logged out in the finally block.
				fLogout = true;
				// Just do call and report any errors
				switch (getTask()) {
					case GET_ASSET_DERIVATIVE:
						// Try 3 times before walking away
						do {
							iTrialsLeft--;
							// Reset before each attempt, so a failure after an earlier success
							// cannot count as success.
							fTmpSuccess = false;
							try {
								taskGetAssetDerivative(handler, item, fileSource, fileDestination);
								fTmpSuccess = true;
							} catch (Exception e) {
								log(iTrialsLeft > 0 ? Level.WARNING : Level.SEVERE, "Could not get asset derivative (trials left=" + iTrialsLeft + ")", e);
								try {
									// An interruption during the pause is caught, and the next
									// attempt still runs.
									if (iTrialsLeft > 0) {
										// Sleep 500 ms before next trial
										Thread.sleep(500);
									}
								} catch (Exception e1) {
									// Ignored
								}
							}
						} while (iTrialsLeft > 0 && !fTmpSuccess);
						break;
					case GET_ASSET_ORIGINAL:
						// Try 3 times before walking away
						do {
							iTrialsLeft--;
							fTmpSuccess = false;
							try {
								taskGetAssetOriginal(handler, item, fileSource, fileDestination);
								fTmpSuccess = true;
							} catch (Exception e) {
								log(iTrialsLeft > 0 ? Level.WARNING : Level.SEVERE, "Could not get asset original (trials left=" + iTrialsLeft + ")", e);
								try {
									if (iTrialsLeft > 0) {
										// Sleep 500 ms before next trial
										Thread.sleep(500);
									}
								} catch (Exception e1) {
									// Ignored
								}

							}
						} while (iTrialsLeft > 0 && !fTmpSuccess);
						break;
					case GET_ASSETS:
						// Try 3 times before walking away
						do {
							iTrialsLeft--;
							fTmpSuccess = false;
							try {
								taskGetAssets(handler, item);
								fTmpSuccess = true;
							} catch (Exception e) {
								log(iTrialsLeft > 0 ? Level.WARNING : Level.SEVERE, "Could not get assets (trials left=" + iTrialsLeft + ")", e);
								// A failed attempt clears fSuccess here. The outcome of the last
								// attempt decides below whether the item is passed on.
								fSuccess = false;
								try {
									if (iTrialsLeft > 0) {
										// Sleep 500 ms before next trial
										Thread.sleep(500);
									}
								} catch (Exception e1) {
									// Ignored
								}
							}
						} while (iTrialsLeft > 0 && !fTmpSuccess);
						break;
					case LIST_CATALOGS:
						// Try 3 times before walking away
						do {
							iTrialsLeft--;
							fTmpSuccess = false;
							try {
								taskListCatalogs(handler, item);
								fTmpSuccess = true;
							} catch (Exception e) {
								log(iTrialsLeft > 0 ? Level.WARNING : Level.SEVERE, "Could not list catalogs (trials left=" + iTrialsLeft + ")", e);
								fSuccess = false;
								try {
									if (iTrialsLeft > 0) {
										// Sleep 500 ms before next trial
										Thread.sleep(500);
									}
								} catch (Exception e1) {
									// Ignored
								}
							}
						} while (iTrialsLeft > 0 && !fTmpSuccess);
						break;
					case UPDATE_ASSETS:
						// Try 3 times before walking away
						do {
							iTrialsLeft--;
							fTmpSuccess = false;
							try {
								taskUpdateAssets(handler, item);
								fTmpSuccess = true;
							} catch (Exception e) {
								log(iTrialsLeft > 0 ? Level.WARNING : Level.SEVERE, "Could not update assets (trials left=" + iTrialsLeft + ")", e);
								fSuccess = false;
								try {
									if (iTrialsLeft > 0) {
										// Sleep 500 ms before next trial
										Thread.sleep(500);
									}
								} catch (Exception e1) {
									// Ignored
								}
							}
						} while (iTrialsLeft > 0 && !fTmpSuccess);
						break;
					// Here fTmpSuccess keeps its initial true, so a task with no branch still
					// passes the item on without any server call.
					default:
						break;
				}

				// Overwrites any fSuccess cleared in the loops above.
				fSuccess = fTmpSuccess;
				if (fSuccess) lstResult.add(new ConnectorItemPair("passon", item));

			}
		} catch (Exception e) {
			// Reached by failures in setData, login or the task selection; the result list stays
			// empty.
			log(Level.SEVERE, "Could not handle Portfolio call", e);
		} finally {
			if (fLogout) {
				try {
					// Logout errors are dropped so they cannot replace the result already built.
					getUtil().logoutAsync();
				} catch (Exception e) {
					// Ignored
				}
			}
		}

		return lstResult;
	}

	/**
	 * fileDownloaded computes every result path itself with getResultFile.
	 */
	@Override
	protected boolean shouldCalculateDestinationFile() {
		return false;
	}

	private void taskGetAssetDerivative(HandlingModel handler, IItemWrapper item, FTFile fileSource, IFileItem fileDestination) throws JSONException, ClientProtocolException,
			ParseException, URISyntaxException, IOException, XPathExpressionException, IllegalArgumentException {

		// The model is rebuilt from the setup XML on each call, so a changed setup applies to the
		// next attempt.
		PortfolioTaskGetAssetDerivativeModel task = new PortfolioTaskGetAssetDerivativeModel();
		task.setXML(this.getPortfolioTaskSetup());
		getUtil().downloadAssetDerivative(this, task, handler, item, fileSource);
		task = null;

	}

	private void taskGetAssetOriginal(HandlingModel handler, IItemWrapper item, FTFile fileSource, IFileItem fileDestination) throws JSONException, ClientProtocolException,
			ParseException, URISyntaxException, IOException, XPathExpressionException, IllegalArgumentException {

		PortfolioTaskGetAssetOriginalModel task = new PortfolioTaskGetAssetOriginalModel();
		try {
			// A setup that cannot be formatted is only logged; the unformatted text is still
			// parsed into the task below.
			log(Level.FINER,
					LogUtil.wrapCollapsible("Gets original, creates task model", StringUtil.htmlEscape(StringUtil.formatXML(this.getPortfolioTaskSetup()))));
		} catch (TransformerException e) {
			log(Level.SEVERE, "Could not parse xml for task model", e);
		}
		task.setXML(this.getPortfolioTaskSetup());
		getUtil().downloadAssetOriginal(this, task, handler, item, fileSource);
		task = null;

	}

	/**
	 * Stores three bucket values: the asset list as a weak value, the last asset's full XML as
	 * Portfolio.Asset, and a summary list under a key prefixed with the action name. For example,
	 * an action named Fetch stores it as Fetch.portfolio.assetXML.
	 */
	private void taskGetAssets(HandlingModel handler, IItemWrapper item) throws ClientProtocolException, URISyntaxException, IOException, TransformerException, ParseException {
		PortfolioTaskGetAssetModel task = new PortfolioTaskGetAssetModel();
		List<PortfolioAssetModel> lst = null;
		log(Level.FINER, LogUtil.wrapCollapsible("Gets asset", "Task setup:<br />" + StringUtil.xmlEscape(StringUtil.formatXML(getPortfolioTaskSetup()))));
		task.setXML(getPortfolioTaskSetup());
		lst = getUtil().getAssets(task, handler, item, getName());

		Document doc = StringUtil.getEmptyDocument("assetList");
		Element elRoot = doc.getDocumentElement();

		for (PortfolioAssetModel data : lst) {
			// adoptNode moves each node into doc first, because DOM appendChild rejects nodes
			// owned by another document.
			elRoot.appendChild(doc.adoptNode(data.toSmallXML()));
		}

		handler.setWeakBucketValue("Portfolio.Asset-list", lst);
		if (lst != null && !lst.isEmpty()) {
			try {
				// With three assets this stores the XML of index 2, the last one the util
				// returned.
				handler.setStrongBucketValue("Portfolio.Asset", new BucketString(StringUtil.formatXML(lst.get(lst.size() - 1).toXML())));
			} catch (TransformerException | IOException e) {
				log(Level.SEVERE, "Could not format asset XML", e);
			}
		}
		// An empty list still stores a document holding only the assetList root.
		handler.setStrongBucketValue(getName() + ".portfolio.assetXML", new BucketString(StringUtil.formatXML(elRoot)));

		task = null;
		lst = null;
		doc = null;
		elRoot = null;
	}

	/**
	 * Builds a catalogList document from the short XML of each catalog and stores it under the
	 * action name plus .portfolio.catalogXML, so an empty result stores just the root.
	 */
	private void taskListCatalogs(HandlingModel handler, IItemWrapper item) throws ClientProtocolException, URISyntaxException, IOException, TransformerException {
		List<PortfolioCatalogModel> lst = getUtil().getCatalogs(handler, getName());

		Document doc = StringUtil.getEmptyDocument("catalogList");
		Element elRoot = doc.getDocumentElement();

		for (PortfolioCatalogModel data : lst) {
			elRoot.appendChild(doc.adoptNode(data.toSmallXML()));
		}

		handler.setStrongBucketValue(getName() + ".portfolio.catalogXML", new BucketString(StringUtil.formatXML(elRoot)));

		lst = null;
		doc = null;
		elRoot = null;

	}

	private void taskUpdateAssets(HandlingModel handler, IItemWrapper item) throws ClientProtocolException, URISyntaxException, IOException, TransformerException, ParseException {
		PortfolioTaskUpdateAssetModel task = new PortfolioTaskUpdateAssetModel();
		task.setXML(getPortfolioTaskSetup());
		// The action itself is passed along with the task model.
		getUtil().updateAssets(task, handler, item, this);
		task = null;
	}

	/**
	 * Fills an update-file-name task from the same setup XML and hands it, with the action, to the
	 * util.
	 */
	private void taskUpdateFileName(HandlingModel handler, IItemWrapper item) throws ClientProtocolException, URISyntaxException, IOException, TransformerException, ParseException {
		PortfolioTaskUpdateFileNameModel task = new PortfolioTaskUpdateFileNameModel();
		task.setXML(getPortfolioTaskSetup());
		getUtil().updateFileName(task, handler, item, this);
		task = null;
	}
}
