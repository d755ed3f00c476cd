/*
 * Workflow action that works with a remote asset server. executeAction looks up the configured
 * server model by VCID, logs in and runs the one task chosen by getTask(), retrying failed
 * attempts after a short pause. The task handlers build a task model from the setup XML. They then
 * either store asset or catalog lists as XML in the handler's bucket, or pass this action to the
 * server utility for downloads and updates. fileDownloaded stores a downloaded response: it takes
 * the name from Content-Disposition and either unpacks a zip entry by entry or moves the single
 * file to its destination. checkModelPropertiesImpl turns older inline connection properties into
 * a stored server model referenced by VCID.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.mail.MessagingException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.DestinationModel;
import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.corbit.common.portfolio.PortfolioCatalogModel;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.common.portfolio.PortfolioTask;
import se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetDerivativeModel;
import se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetModel;
import se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetOriginalModel;
import se.obmevo.corbit.common.portfolio.PortfolioTaskUpdateAssetModel;
import se.obmevo.corbit.common.portfolio.PortfolioTaskUpdateFileNameModel;
import se.obmevo.corbit.common.wcomponent.action.ActionPortfolioModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.ServerPortfolioServerModel;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;
import se.obmevo.http.BHttpResponse;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * Adds server-side behaviour to the action's property model; the task, its setup XML and the
 * server VCID are read from the model through getTask, getPortfolioTaskSetup and
 * getPortfolioServerVCID.
 */
public class ServerActionPortfolio extends ActionPortfolioModel implements ServerAction {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Server model last passed to setPortfolioServer; while held it is also registered as a sub
	 * connection status model.
	 */
	private PortfolioServerModel mpropServer = null;

	/**
	 * Runs the parent check first, then turns any legacy connection properties into a saved server
	 * model and points this action at it by VCID.
	 */
	@Override
	protected void checkModelPropertiesImpl() {
		super.checkModelPropertiesImpl();

		// Migrate legacy server properties into a stored Portfolio server model
		String strOld = null;
		// First legacy form: a whole server model serialised as XML under xml-serverMod.
		strOld = getModelProperty( "xml-serverMod", "" );
		if ( strOld.length() > 0 ) {
			ServerPortfolioServerModel modTmp = null;
			try {
				modTmp = createPortfolioServerModel();
				modTmp.setXML(StringUtil.getXMLRootElement(strOld));
				modTmp = CorbitServer.getPortfolioServerManager().compareAndSave(modTmp);
				setPortfolioServerVCID( modTmp.getVCID() );
				
				// The legacy property is removed only after the VCID is set; an exception in the
				// steps above skips this removal.
				removeModelProperty( "xml-serverMod" );
			} catch (IOException | SQLException | TransformerException e) {
				// Legacy properties are kept when migration fails
			}
		}

		// Second legacy form: separate connection properties. If both forms are present this block
		// runs last, so its VCID replaces the one set above.
		strOld = getModelProperty("serverAddress", "");
		if (strOld.length() > 0) {
			ServerPortfolioServerModel modTmp = null;
			try {
				modTmp = createPortfolioServerModel();
				modTmp.setPortfolioLoginAPIKey( getModelProperty( "api-key", "" ) );
				modTmp.setPortfolioUser( getModelProperty( "account", "" ) );
				modTmp.setPortfolioPassword( getModelProperty( "pw-account", "" ) );
				modTmp.setHost( getModelProperty( "scheme", "http" ) + "://" + getModelProperty( "serverAddress", "" ) );
				modTmp.setPortfolioServerPort( Integer.parseInt( getModelProperty( "serverPort", "8090" ) ) );
				// The host string doubles as the display name.
				modTmp.setName(modTmp.getHost());
				
				modTmp = CorbitServer.getPortfolioServerManager().compareAndSave(modTmp);
				setPortfolioServerVCID( modTmp.getVCID() );
				
				// loginType is dropped as well, although it is not carried into the new model.
				removeModelProperty( "api-key" );
				removeModelProperty( "loginType" );
				removeModelProperty( "pw-account" );
				removeModelProperty( "scheme" );
				removeModelProperty( "serverAddress" );
				removeModelProperty( "serverPort" );
				removeModelProperty( "account" );
			} catch (IOException | SQLException | TransformerException e) {
				// Legacy properties are kept when migration fails
			}
		}

		strOld = null;
	}

	/**
	 * Factory for the server model used by the migration; subclasses can override it to return a
	 * subtype.
	 */
	protected ServerPortfolioServerModel createPortfolioServerModel() {
		return new ServerPortfolioServerModel();
	}

	/**
	 * Stores a downloaded task result: the response body is either a zip, unpacked entry by entry,
	 * or a single file moved into place. Derivative downloads get the extension of the configured
	 * file format, while originals keep their name. Any I/O, XPath, argument or parse failure is
	 * logged and rethrown as a WorkflowRuntimeException.
	 */
	@Override
	public void fileDownloaded( BHttpResponse response, HandlingModel handler, IItemWrapper item, FTFile fileSource ) throws WorkflowRuntimeException {
		String[] aLog = null;
		
		ZipFile fileZip = null;
		int iIndex = 0;
		IFileItem fileDestination = null;

		String strOrigFileName = null;
		String strFNS = "filename=\"";
		int iIndexOffset = -1;

		try {
			// Get filename
			for (Header hdr : response.getRawResponse().getAllHeaders())
				if (hdr.getName().equalsIgnoreCase("Content-Disposition")) {
					// Takes the text between filename=" and the next quote. For example,
					// filename="x/photo.jpg" yields x/photo.jpg, which baseFileName cuts to
					// photo.jpg. If several headers carry filename=, the last one wins; with none,
					// the name stays null.
					iIndexOffset = hdr.getValue().indexOf(strFNS);
					if (iIndexOffset != -1) {
						strOrigFileName = hdr.getValue().substring(iIndexOffset + strFNS.length(),
								hdr.getValue().indexOf("\"", iIndexOffset + strFNS.length()));
						strOrigFileName = baseFileName( strOrigFileName );
					}
				}

			log( Level.FINER, "Has asset file name: " + strOrigFileName );

			if ( strOrigFileName != null ) {
				// Set in the weak bucket before getDestinationFile runs, and reset to null once
				// the results are stored.
				handler.setWeakBucketValue( "System.fileName", strOrigFileName );
			}

			if (response.getFileContent() != null) {
				// Check for zipped result
				try {
					// Opening the body as a zip is the test: any exception leaves fileZip null,
					// and the body is then handled as a single file.
					fileZip = new ZipFile( response.getFileContent().getPath());
				} catch (Exception e) {
					// May not be a zip file
				}

				if ( fileZip != null ) {
					log( Level.FINER, "Zip result from call" );
					
					// Result from task is zipped, hence unzip into directory specified
					Enumeration<? extends ZipEntry> enmUnzip = fileZip.entries();
					ZipEntry zipEntry = null;
					IFileItem fileUnzipTmp = null;
					try {
						while (enmUnzip.hasMoreElements()) {
							zipEntry = enmUnzip.nextElement();

							// Rejects names that are absolute, rooted or climb above their start;
							// one such entry aborts the whole download with an IOException.
							if ( !isRelativeEntryName( zipEntry.getName() ) ) {
								throw new IOException( "Invalid zip entry " + zipEntry.getName() );
							}

							// Unlike the header name, the entry name keeps its directory part,
							// e.g. dir/img.tif.
							strOrigFileName = zipEntry.getName();

							aLog = new String[] { "Handles zip entry " + zipEntry.getName() };
							
							log(Level.FINER, aLog );

							log( Level.FINER, "Has asset file name: " + strOrigFileName );

							if ( strOrigFileName != null ) {
								handler.setWeakBucketValue( "System.fileName", strOrigFileName );
							}

							String strNameChange = null;
							PortfolioTaskGetAssetDerivativeModel task = null;
							
							// Same naming rule as the single-file branch: a derivative gets the
							// stem of the entry name plus the extension of the file format in the
							// task setup, an original keeps the entry name, and any other task
							// leaves strNameChange null.
							switch ( getTask() ) {
								case GET_ASSET_DERIVATIVE:
									task = new PortfolioTaskGetAssetDerivativeModel();
									task.setXML( getPortfolioTaskSetup() );
									strNameChange = LUtil.fileStem( strOrigFileName ) + "." + task.getFileFormat().getFileExtension();
									
									task = null;
									break;
								case GET_ASSET_ORIGINAL:
									strNameChange = strOrigFileName;
									break;
							}
							
							// The destination is resolved for each entry, but only its parent
							// directory is used. getResultFile places the entry under it, given a
							// running index of 0 for the first entry, 1 for the next and so on.
							fileDestination = getDestinationFile( this, handler, item, fileSource, strNameChange, true, getTemporaryLogger() );
							
							fileUnzipTmp = ServerActionUtil.getResultFile( this, handler, fileSource, zipEntry, new FTFile( fileDestination.getParentFilePath() ), true, -1, iIndex++ );
							
							aLog = new String[] { "Zip entry result file: " + fileUnzipTmp.getFilePath() };
							log(Level.FINER, aLog );
							
							// Directory entries only create the directory. File entries first
							// create their parent, since a zip may list a file before its
							// directory entry or without one.
							if ( zipEntry.isDirectory() ) {
								fileUnzipTmp.mkdirs();
							} else {
								fileUnzipTmp.copyWithParent().mkdirs();
								
								try ( InputStream in = fileZip.getInputStream( zipEntry ) ) {
									// Files.copy needs the parent directory, made just above, and
									// REPLACE_EXISTING lets a rerun overwrite an earlier result. A
									// copy of zero bytes from an entry not known to be empty is
									// treated as a failure and aborts the extraction.
									if ( Files.copy( in, fileUnzipTmp.getLocalFile().toPath(), StandardCopyOption.REPLACE_EXISTING ) < 1 && zipEntry.getSize() != 0 ) {
										throw new IOException( "Could not unzip " + zipEntry.getName() );
									}
								}
							}
						}
					} finally {
						// Closed in finally so the archive is released even when an entry fails.
						fileZip.close();
					}
					
				} else {
					// Single file, simply move file
					log( Level.FINER, "Single file result from call" );
					
					DestinationModel.parseDestination( getModelProperties(), null );

					String strNameChange = null;
					PortfolioTaskGetAssetDerivativeModel task = null;
					
					switch ( getTask() ) {
						case GET_ASSET_DERIVATIVE:
							task = new PortfolioTaskGetAssetDerivativeModel();
							task.setXML( getPortfolioTaskSetup() );
							strNameChange = LUtil.fileStem( strOrigFileName ) + "." + task.getFileFormat().getFileExtension();
							
							task = null;
							break;
						case GET_ASSET_ORIGINAL:
							strNameChange = strOrigFileName;
							break;
					}
					
					// Here the whole response body becomes one file, at the destination resolved
					// from the header name.
					fileDestination = getDestinationFile( this, handler, item, fileSource, strNameChange, true, getTemporaryLogger() );
					
					log( Level.FINER, "Result file <b>" + fileDestination.getFilePath() + "</b>" );

					LUtil.move( response.getFileContent(), fileDestination.getLocalFile() );
				}
			}
			
			// Cleared once all results are stored.
			handler.setWeakBucketValue( "System.fileName", null );
		} catch (IOException | XPathExpressionException | IllegalArgumentException | ParseException e) {
			log( Level.SEVERE, "Error downloading file", e );
			throw new WorkflowRuntimeException( WorkflowRuntimeError.UNKNOWN_ERROR, e );
		}
	}
	
	/**
	 * Resolves the server by VCID, logs in and runs the task with retries. Each branch makes up to
	 * four attempts: the counter goes from 3 to 2, 1, 0 and -1, and the loop goes on while it is
	 * at least 0 and no attempt has succeeded. Only the first two failures sleep 500 ms and log at
	 * WARNING; later ones log at SEVERE. Any failure, including a failed login, is rethrown as a
	 * WorkflowRuntimeException; otherwise the result is true.
	 */
	@Override
	public boolean executeAction( HandlingModel handler, ItemQueue iq ) throws WorkflowRuntimeException, IOException, InterruptedException, ParseException, MessagingException, XPathExpressionException, IllegalArgumentException {
		ServerPortfolioServerModel modServer = (ServerPortfolioServerModel) CorbitServer.getPortfolioServerManager().getDataWithVCID( getPortfolioServerVCID() );

		boolean fSuccess = true;
		boolean fTmpSuccess = true;
		int iTrialsLeft = 3;
		
		// A missing server fails before any login, with the VCID as the error detail.
		if ( modServer == null ) {
			log( Level.SEVERE, "Could not find Portfolio Server with VCID " + getPortfolioServerVCID() );
			throw new WorkflowRuntimeException( WorkflowRuntimeError.UNKNOWN_ERROR, getPortfolioServerVCID() );
		} else {
			log( Level.FINER, LogUtil.wrapCollapsible( "Portfolio action with task <b>" + getTask() + "</b>", toHTMLString() ) );
		}

		try {
			// The retry counter is shared by all cases, but only one case runs per call.
			if ( modServer.login() ) {
				switch ( getTask() ) {
					case GET_ASSETS:
						do {
							iTrialsLeft--;
							fTmpSuccess = false;
							try {
								taskGetAssets( modServer, handler, iq.getItem() );
								fTmpSuccess = true;
							} catch ( Exception e ) {
								log( ( ( iTrialsLeft > 0 ) ? Level.WARNING : Level.SEVERE ), "Could not get assets (trials left=" + iTrialsLeft + ")", e );
								fSuccess = false;
								
								try {
									if ( iTrialsLeft > 0 ) {
										Thread.sleep( 500 );
									}
								} catch ( Exception ex ) {
									// No sleep
								}
							}
						} while ( ( iTrialsLeft >= 0 ) && !fTmpSuccess );
						break;
					case LIST_CATALOGS:
						do {
							iTrialsLeft--;
							fTmpSuccess = false;
							try {
								taskListCatalogs( modServer, handler, iq.getItem() );
								fTmpSuccess = true;
							} catch ( Exception e ) {
								log( ( ( iTrialsLeft > 0 ) ? Level.WARNING : Level.SEVERE ), "Could not list catalogs (trials left=" + iTrialsLeft + ")", e );
								fSuccess = false;
								
								try {
									if ( iTrialsLeft > 0 ) {
										Thread.sleep( 500 );
									}
								} catch ( Exception ex ) {
									// No sleep
								}
							}
						} while ( ( iTrialsLeft >= 0 ) && !fTmpSuccess );
						break;
					case UPDATE_ASSETS:
						do {
							iTrialsLeft--;
							fTmpSuccess = false;
							
							try {
								taskUpdateAssets( modServer, handler, iq.getItem() );
								fTmpSuccess = true;
							} catch ( Exception e ) {
								log( ( ( iTrialsLeft > 0 ) ? Level.WARNING : Level.SEVERE ), "Could not update assets (trials left=" + iTrialsLeft + ")", e );
								fSuccess = false;

								try {
									if ( iTrialsLeft > 0 ) {
										Thread.sleep( 500 );
									}
								} catch ( Exception ex ) {
									// No sleep
								}
							}
						} while ( ( iTrialsLeft >= 0 ) && !fTmpSuccess );
						break;
						
						case GET_ASSET_DERIVATIVE:

							do {
								iTrialsLeft--;
								fTmpSuccess = false;

								try {
									taskGetAssetDerivative( modServer, handler, iq.getItem() );
									fTmpSuccess = true;
								} catch (Exception e) {
									log( ( ( iTrialsLeft > 0 ) ? Level.WARNING : Level.SEVERE ), "Could not get asset derivative (trials left=" + iTrialsLeft + ")", e );
	
									try {
										if (iTrialsLeft > 0) {
											Thread.sleep(500);
										}
									} catch (Exception ex) {
										// No sleep
									}
								}
							} while ( ( iTrialsLeft >= 0 ) && !fTmpSuccess );
							break;
						
						case GET_ASSET_ORIGINAL:

							do {
								iTrialsLeft--;
								fTmpSuccess = false;

								try {
									taskGetAssetOriginal( modServer, handler, iq.getItem() );
									fTmpSuccess = true;
								} catch (Exception e) {
									log( ( ( iTrialsLeft > 0 ) ? Level.WARNING : Level.SEVERE ), "Could not get asset original (trials left=" + iTrialsLeft + ")", e );
	
									try {
										if (iTrialsLeft > 0) {
											Thread.sleep(500);
										}
									} catch (Exception ex) {
										// No sleep
									}
								}
							} while ( ( iTrialsLeft >= 0 ) && !fTmpSuccess );
							break;
				}

				// Only the last attempt counts: a success after earlier failures gives true here,
				// even though the catch set fSuccess to false.
				fSuccess = fTmpSuccess;
				if ( !fSuccess ) {
					throw new WorkflowRuntimeException( WorkflowRuntimeError.UNKNOWN_ERROR, "" );
				}
			} else {
				throw new WorkflowRuntimeException( WorkflowRuntimeError.UNKNOWN_ERROR, "Could not log in to Portfolio Server " + getPortfolioServerVCID() );
			}
		} catch ( Exception e ) {
			// This catch also takes the WorkflowRuntimeExceptions thrown just above, so callers
			// see them nested as the cause.
			log( Level.SEVERE, "Could not handle Portfolio call", e );
			
			throw new WorkflowRuntimeException( WorkflowRuntimeError.UNKNOWN_ERROR, e );
		}

		modServer = null;
		
		return true;
	}

	public PortfolioServerModel getPortfolioServer() {
		return mpropServer;
	}

	/**
	 * Moves the sub connection status registration from the old model to the new one. It records
	 * the new VCID, or null when cleared, under serverVCID.
	 */
	public void setPortfolioServer(PortfolioServerModel data) {
		if (mpropServer != null) {
			removeSubConnectionStatusModel(mpropServer);
		}

		mpropServer = data;

		if (mpropServer != null) {
			addSubConnectionStatusModel(mpropServer);
		}

		setModelProperty("serverVCID", (mpropServer == null ? null : mpropServer.getVCID()), false);
	}
	
	/**
	 * Returns false; fileDownloaded resolves destinations itself through getDestinationFile, using
	 * the downloaded name.
	 */
	protected boolean shouldCalculateDestinationFile() {
		return false;
	}
	
	/**
	 * Keeps the part after the last slash or backslash, e.g. dir\img.png gives img.png. A name
	 * with neither is kept whole, since the index is -1 + 1 = 0. A bare . or .. gives null, so no
	 * file name is recorded.
	 */
	private static String baseFileName( String strName ) {
		String strBase = strName.substring( Math.max( strName.lastIndexOf( '/' ), strName.lastIndexOf( '\\' ) ) + 1 );
		if ( strBase.equals( "." ) || strBase.equals( ".." ) ) {
			return null;
		}
		return strBase;
	}
	
	/**
	 * Backslashes become slashes before normalising, so both separators count. For example,
	 * a/./b.jpg normalises to a/b.jpg and passes, while a/../../x becomes ../x and fails. /x fails
	 * too, as does a name with a drive root on platforms that have one.
	 */
	private static boolean isRelativeEntryName( String strName ) {
		Path path = Paths.get( strName.replace( '\\', '/' ) ).normalize();
		return !path.isAbsolute() && path.getRoot() == null && !path.startsWith( ".." );
	}
	
	// ---------------------------------
	// Portfolio API command handlers
	//
	private void taskGetAssetDerivative( ServerPortfolioServerModel modServer, HandlingModel handler, IItemWrapper item ) throws ClientProtocolException, WorkflowRuntimeException, ParseException, URISyntaxException, IOException, MessagingException, InterruptedException {
		// Builds the derivative task from the setup XML and hands it to the server utility
		// together with this action and the item's source file; the utility performs the download.
		PortfolioTaskGetAssetDerivativeModel task = new PortfolioTaskGetAssetDerivativeModel();
		task.setXML( getPortfolioTaskSetup() );
		
		modServer.getUtil().downloadAssetDerivative( this, task, handler, item, getSourceFile( this, handler, item ) );
		
		task = null;
	}
	
	/**
	 * Same flow as the derivative handler, using the original-file task model and download call.
	 */
	private void taskGetAssetOriginal( ServerPortfolioServerModel modServer, HandlingModel handler, IItemWrapper item ) throws ClientProtocolException, WorkflowRuntimeException, ParseException, URISyntaxException, IOException, MessagingException, InterruptedException {
		PortfolioTaskGetAssetOriginalModel task = new PortfolioTaskGetAssetOriginalModel();
		
		try {
			// Logs the escaped, formatted setup. A formatting failure is only logged, and the task
			// still loads the unformatted XML below.
			log( Level.FINER, LogUtil.wrapCollapsible( "Gets original, creates task model", StringUtil.htmlEscape( StringUtil.formatXML( getPortfolioTaskSetup() ) ) ) );
		} catch (TransformerException e) {
			log( Level.SEVERE, "Could not parse xml for task model", e );
		}
		
		task.setXML( getPortfolioTaskSetup() );
		
		modServer.getUtil().downloadAssetOriginal( this, task, handler, item, getSourceFile( this, handler, item ) );
		
		task = null;
	}
	
	/**
	 * Fetches the assets matching the task and stores them three ways: the list under
	 * Portfolio.Asset-list, the full XML of the last asset under Portfolio.Asset, and a compact
	 * assetList document under the action name plus .portfolio.assetXML.
	 */
	private void taskGetAssets( ServerPortfolioServerModel modServer, HandlingModel handler, IItemWrapper item ) throws ClientProtocolException, URISyntaxException, IOException, TransformerException, ParseException {
		PortfolioTaskGetAssetModel task = new PortfolioTaskGetAssetModel();

		List<PortfolioAssetModel> lst = null;

		log( Level.FINER, LogUtil.wrapCollapsible( "Gets asset",
				"Task setup:<br />" + StringUtil.xmlEscape( StringUtil.formatXML( getPortfolioTaskSetup() ) ) ) );
		
		task.setXML( getPortfolioTaskSetup() );

		lst = modServer.getUtil().getAssets( task, handler, item, getName() );

		Document doc = StringUtil.getEmptyDocument( "assetList" );
		Element elRoot = doc.getDocumentElement();

		for ( PortfolioAssetModel data : lst ) {
			// adoptNode moves each compact element into doc, because DOM appendChild rejects a
			// node owned by another document.
			elRoot.appendChild( doc.adoptNode( data.toSmallXML() ) );
		}
		
		handler.setWeakBucketValue( "Portfolio.Asset-list", lst );

		// Portfolio.Asset is written only for a non-empty list, and a formatting error there is
		// logged without stopping the task.
		if ( lst != null && !lst.isEmpty() ) {
			try {
				handler.setStrongBucketValue( "Portfolio.Asset", new BucketString( StringUtil.formatXML( lst.get( lst.size() - 1 ).toXML() ) ) );
			} catch ( TransformerException | IOException e ) {
				log( Level.SEVERE, "Could not format asset XML", e );
			}
		}

		handler.setStrongBucketValue( getName() + ".portfolio.assetXML", new BucketString( StringUtil.formatXML( elRoot ) ) );

		task = null;
		lst = null;
		doc = null;
		elRoot = null;
	}

	/**
	 * Lists the server's catalogs and stores a catalogList document, with one compact element per
	 * catalog, under the action name plus .portfolio.catalogXML.
	 */
	private void taskListCatalogs( ServerPortfolioServerModel modServer, HandlingModel handler, IItemWrapper item ) throws ClientProtocolException, URISyntaxException, IOException, TransformerException {
		List<PortfolioCatalogModel> lst = modServer.getUtil().getCatalogs( handler, getName() );

		Document doc = StringUtil.getEmptyDocument( "catalogList" );
		Element elRoot = doc.getDocumentElement();

		for ( PortfolioCatalogModel data : lst ) {
			elRoot.appendChild( doc.adoptNode( data.toSmallXML() ) );
		}

		handler.setStrongBucketValue( getName() + ".portfolio.catalogXML", new BucketString( StringUtil.formatXML( elRoot ) ) );

		lst = null;
		doc = null;
		elRoot = null;
	}
	
	/**
	 * Builds the update task from the setup XML and lets the server utility apply it to the item,
	 * passing this action along as well.
	 */
	private void taskUpdateAssets( ServerPortfolioServerModel modServer, HandlingModel handler, IItemWrapper item ) throws ClientProtocolException, URISyntaxException, IOException, TransformerException, ParseException {
		PortfolioTaskUpdateAssetModel task = new PortfolioTaskUpdateAssetModel();
		task.setXML( getPortfolioTaskSetup() );
		
		modServer.getUtil().updateAssets( task, handler, item, this );
		
		task = null;
	}
	
	@SuppressWarnings("unused")
	private void taskUpdateFileName( ServerPortfolioServerModel modServer, HandlingModel handler, IItemWrapper item ) throws ClientProtocolException, URISyntaxException, IOException, TransformerException, ParseException {
		PortfolioTaskUpdateFileNameModel task = new PortfolioTaskUpdateFileNameModel();
		task.setXML( getPortfolioTaskSetup() );
		
		modServer.getUtil().updateFileName( task, handler, item, this );
		
		task = null;
	}
}
