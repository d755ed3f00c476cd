/*
 * Converts old plugin definitions, given as XML, into current plugin models. formatV6Plugin parses
 * the XML and maps its class attribute through getRealClassName. It creates the instance by
 * reflection and fills it from the param elements via formatV6Properties. Cargo actions get extra
 * handling in formatV6CargoAction, which resolves a Cargo server model and builds a task model,
 * looking up metadata on the server after a login. Each converted model is kept in a static map
 * keyed by its old instanceID, where getOldModel finds it. postHandle then checks every stored
 * model, so it belongs after all plugins have been converted.
 */
package se.obmevo.corbit.migrate;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.obmevo.cargo.system.MetadataModel;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.corbit.common.cargo.CargoMetadataModel;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.cargo.CargoTask;
import se.obmevo.corbit.common.cargo.CargoTaskAddFileToJobModel;
import se.obmevo.corbit.common.cargo.CargoTaskAttachFileToFileModel;
import se.obmevo.corbit.common.cargo.CargoTaskCreateJobModel;
import se.obmevo.corbit.common.cargo.CargoTaskForceUpdateModel;
import se.obmevo.corbit.common.cargo.CargoTaskGeneralModel;
import se.obmevo.corbit.common.cargo.CargoTaskUpdateFileModel;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerCargoServerModel;
import se.obmevo.corbit.server.ServerWorkflowSetupModel;
import se.obmevo.corbit.server.wc.action.ServerActionAppleScript;
import se.obmevo.corbit.server.wc.action.ServerActionBackup;
import se.obmevo.corbit.server.wc.action.ServerActionBucket;
import se.obmevo.corbit.server.wc.action.ServerActionCLI;
import se.obmevo.corbit.server.wc.action.ServerActionCargo;
import se.obmevo.corbit.server.wc.action.ServerActionCopy;
import se.obmevo.corbit.server.wc.action.ServerActionDatabase;
import se.obmevo.corbit.server.wc.action.ServerActionDelete;
import se.obmevo.corbit.server.wc.action.ServerActionEmail;
import se.obmevo.corbit.server.wc.action.ServerActionFTP;
import se.obmevo.corbit.server.wc.action.ServerActionForEach;
import se.obmevo.corbit.server.wc.action.ServerActionIPTC;
import se.obmevo.corbit.server.wc.action.ServerActionImageMagick;
import se.obmevo.corbit.server.wc.action.ServerActionMove;
import se.obmevo.corbit.server.wc.action.ServerActionPDFMerge;
import se.obmevo.corbit.server.wc.action.ServerActionPDFSplit;
import se.obmevo.corbit.server.wc.action.ServerActionREST;
import se.obmevo.corbit.server.wc.action.ServerActionStopWorkflow;
import se.obmevo.corbit.server.wc.action.ServerActionTextFile;
import se.obmevo.corbit.server.wc.action.ServerActionUnzip;
import se.obmevo.corbit.server.wc.action.ServerActionWait;
import se.obmevo.corbit.server.wc.action.ServerActionXMP;
import se.obmevo.corbit.server.wc.action.ServerActionZip;
import se.obmevo.corbit.server.wc.filter.ServerFilterEmail;
import se.obmevo.corbit.server.wc.filter.ServerFilterFile;
import se.obmevo.corbit.server.wc.filter.ServerFilterFolder;
import se.obmevo.corbit.server.wc.filter.ServerFilterMisc;
import se.obmevo.corbit.server.wc.filter.ServerFilterTimer;
import se.obmevo.corbit.server.wc.source.ServerSourceEmail;
import se.obmevo.corbit.server.wc.source.ServerSourceFTP;
import se.obmevo.corbit.server.wc.source.ServerSourceFolder;
import se.obmevo.corbit.server.wc.source.ServerSourceMultiFolder;
import se.obmevo.corbit.server.wc.source.ServerSourceTimer;
import se.obmevo.core.IPropertyModel;
import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

public class MigrationV6Util {
	
	/**
	 * Old instanceID to every model converted under that ID. It holds a list because more than one
	 * old plugin may carry the same ID. Created on first use by getOldModels, and entries build up
	 * across calls to formatV6Plugin.
	 */
	private static Map<Integer, List<IPropertyModel>>	mmapOldModel														= null;
	// Prefix marking an encoded password value in old plugin XML
	private static final String							ENCODED_PASSWORD_START	= "--PW--";
	
	
	/**
	 * Returns null when the name is null, when no class is found, or when the class has no public
	 * no-argument constructor. Each of these reflective failures is logged, not thrown.
	 */
	public static IPropertyModel createPluginInstance(String strClass) {
		
		Class<?>					cls					= null;
		Constructor<?>			constructor	= null;
		IPropertyModel	mod					= null;
		
		try {
			
			// The name is mapped to a current class before loading. The null check comes first
			// because getRealClassName calls startsWith on a name that matches no exact entry.
			cls				= strClass == null ? null : Class.forName( getRealClassName( strClass ) );
			constructor	= cls == null ? null : cls.getConstructor();
			mod				= constructor == null ? null : (IPropertyModel)constructor.newInstance();

		} catch( ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException |IllegalArgumentException | InvocationTargetException e ) {
			LogUtil.log( Level.SEVERE, "Could not create plugin instance of class <b>", strClass, "</b>", e );
		}
		
		cls					= null;
		constructor	= null;
		
		return mod;
	}
	
	/**
	 * All five old Cargo action names load the same ServerActionCargo class, so the unmapped old
	 * name in strClass picks the task. Each case sets the task enum and copies the old properties
	 * into a new task model. It then removes those properties so they are not kept as leftovers on
	 * the action. The server is resolved first, and a failure there is only logged, so the task
	 * conversion still runs.
	 */
	private static void formatV6CargoAction(String strClass, ServerActionCargo mod, StringBuffer strLog) throws TransformerException, IOException {
		
		CargoTaskGeneralModel taskMod = null;
		ServerCargoServerModel modCargo = null;
		
		try {
			// getV6CargoServer also removes the old server, login and password properties from the
			// action.
			modCargo = getV6CargoServer(mod, strLog);
			mod.setCargoServerVCID( modCargo.getVCID() );
		} catch( Exception e ) {
			strLog.append(LUtil.logWrapDiv(Level.SEVERE, "Could not find or create a Cargo Server model from XML", e));
		}
		
		// A name that matches no case leaves taskMod null, which is reported below.
		switch( strClass ) {
		case "se.obmevo.filetrain.action.ActionCargoAddFileToJob":
			mod.setTask( CargoTask.ADD_FILE_TO_JOB );
			// parseInt has no local catch: a non-numeric ".fileStatus" throws
			// NumberFormatException out of this method. formatV6Plugin catches and logs it.
			taskMod = new CargoTaskAddFileToJobModel();
			((CargoTaskAddFileToJobModel) taskMod).setJobID( mod.getModelProperty( ".recognitionJobID", "" ));
			((CargoTaskAddFileToJobModel) taskMod).setFileStatusID( Integer.parseInt( mod.getModelProperty( ".fileStatus", "-1" ) ) );
			((CargoTaskAddFileToJobModel) taskMod).setFileLocation( mod.getModelProperty( ".fileLocation", "" ) );
			
			// Job metadata comes from ".parameters" and file metadata from ".fileParameters". The
			// boolean selects which task list gets the entries.
			formatV6CargoActionMetadata(mod, ".parameters", true, taskMod, modCargo, strLog);
			formatV6CargoActionMetadata(mod, ".fileParameters", false, taskMod, modCargo, strLog);
			
			mod.removeModelProperty( ".recognitionJobID" );
			mod.removeModelProperty( ".fileStatus" );
			mod.removeModelProperty( ".fileLocation" );
			mod.removeModelProperty( ".parameters" );
			mod.removeModelProperty( ".fileParameters" );
			break;
			
		case "se.obmevo.filetrain.action.ActionCargoAttachFileToFile":
			mod.setTask( CargoTask.ATTACH_FILE_TO_FILE );
			taskMod = new CargoTaskAttachFileToFileModel();
			((CargoTaskAttachFileToFileModel) taskMod).setFileName( mod.getModelProperty( ".recognitionFileName", "" ));
			// The literal "%FILE_PATH%" stands for the current file, so only a different path is
			// set as the external file path of the action source.
			if( !"%FILE_PATH%".equals( mod.getModelProperty( ".attachmentPath", "" ) ) ) {
				mod.getActionSource().setExternalFilePath( mod.getModelProperty( ".attachmentPath", "" ) );
			}
			((CargoTaskAttachFileToFileModel) taskMod).setAttachmentName( mod.getModelProperty( ".attachmentName", "" ) );
			mod.removeModelProperty( ".recognitionFileName" );
			mod.removeModelProperty( ".attachmentPath" );
			mod.removeModelProperty( ".attachmentName" );
			break;
			
		// "collectEmailAttachments", "createEmptyJob" and "sendFiles" are true only for the exact
		// text "true", and any other value gives false.
		case "se.obmevo.filetrain.action.ActionCargoCreateJob":
			mod.setTask( CargoTask.CREATE_JOB );
			taskMod = new CargoTaskCreateJobModel();
			((CargoTaskCreateJobModel) taskMod).setProfileID( Integer.parseInt( mod.getModelProperty( ".profileID", "-1" ) ) );
			((CargoTaskCreateJobModel) taskMod).setCollectEmailAttachmentsInOneJob( "true".equals( mod.getModelProperty( ".collectEmailAttachments", "false" ) ) );
			((CargoTaskCreateJobModel) taskMod).setCreateEmptyJob( "true".equals( mod.getModelProperty( ".createEmptyJob", "false" ) ) );
			formatV6CargoActionMetadata(mod, ".parameters", true, taskMod, modCargo, strLog);
			
			((CargoTaskCreateJobModel) taskMod).setUploadFiles("true".equals( mod.getModelProperty( ".sendFiles", "false" ) ) );
			
			mod.removeModelProperty( ".profileID" );
			mod.removeModelProperty( ".collectEmailAttachments" );
			mod.removeModelProperty( ".createEmptyJob" );
			mod.removeModelProperty( ".parameters" );
			mod.removeModelProperty( ".sendFiles" );
			
			break;			
			
		// This task reads its keys without the leading dot that the other cases use.
		case "se.obmevo.filetrain.action.ActionCargoForceUpdate":
			mod.setTask( CargoTask.FORCE_UPDATE );
			taskMod = new CargoTaskForceUpdateModel();
			((CargoTaskForceUpdateModel) taskMod).setFileID( mod.getModelProperty( "fileID", "" ) );
			((CargoTaskForceUpdateModel) taskMod).setJobID( mod.getModelProperty( "jobID", "" ) );
			mod.removeModelProperty( "fileID" );
			mod.removeModelProperty( "jobID" );
			break;
			
		case "se.obmevo.filetrain.action.ActionCargoUpdateFile":
			mod.setTask( CargoTask.UPDATE_FILE );
			taskMod = new CargoTaskUpdateFileModel();
			((CargoTaskUpdateFileModel) taskMod).setFileName( mod.getModelProperty( ".recognitionFileName", "" ) );
			((CargoTaskUpdateFileModel) taskMod).setFileID( mod.getModelProperty( ".recognitionFileID", "" ) );
			((CargoTaskUpdateFileModel) taskMod).setFileStatusID( Integer.parseInt( mod.getModelProperty( ".fileStatus", "-1" ) ) );
			((CargoTaskUpdateFileModel) taskMod).setFileLocation( mod.getModelProperty( ".fileLocation", "" ) );
			// Same rule as the attachment case: the external path is set only when the old
			// location is not "%FILE_PATH%".
			if( !"%FILE_PATH%".equals( mod.getModelProperty( ".fileRealLocation", "" ) ) ) {
				mod.getActionSource().setExternalFilePath( mod.getModelProperty( ".fileRealLocation", "" ) );
			}			
			((CargoTaskUpdateFileModel) taskMod).setUpdateThumbnail( "true".equals( mod.getModelProperty( ".updateThumbnail", "false" ) ) );
			formatV6CargoActionMetadata(mod, ".parameters", true, taskMod, modCargo, strLog);
			formatV6CargoActionMetadata(mod, ".fileParameters", false, taskMod, modCargo, strLog);
			
			mod.removeModelProperty( ".recognitionFileName" );
			mod.removeModelProperty( ".recognitionFileID" );
			mod.removeModelProperty( ".parameters" );
			mod.removeModelProperty( ".fileParameters" );
			mod.removeModelProperty( ".fileStatus" );
			mod.removeModelProperty( ".fileLocation" );
			mod.removeModelProperty( ".fileRealLocation" );
			mod.removeModelProperty( ".updateThumbnail" );
			break;
		}
		
		// taskMod is null only when strClass matched none of the cases.
		if( taskMod == null ) {
			strLog.append(LUtil.logWrapDiv(Level.SEVERE, "Could not create a Cargo Server task model from XML", null));
		} else {
			// The task model is stored on the action in serialized XML form.
			mod.setCargoTaskSetup( taskMod.toXML() );
		}
		
		strClass	= null;
		taskMod		= null;
		modCargo	= null;
	}

	/**
	 * Turns an old restriction-row setup into Cargo metadata entries on the task model. An empty
	 * property does nothing and logs nothing. Otherwise it logs in, matches each row name against
	 * the server's metadata definitions, and adds one entry per match to the job or file list. The
	 * outcome of each row is written as HTML table rows into a separate buffer, which is appended
	 * as one collapsible block at the end.
	 */
	private static void formatV6CargoActionMetadata(ServerActionCargo mod, String strKey, boolean fJobMeta, CargoTaskGeneralModel taskMod, ServerCargoServerModel modCargo, StringBuffer strLog) {
		String							strMeta			= mod.getModelProperty(strKey, "");
		Element							elRow				= null;
		NodeList						lstRestriction	= null;
		int									i,iM;
		String							strMetaKey		= null;
		String							strMetaValue	= null;
		CargoMetadataModel	metaCargo				= null;
		StringBuffer				strLogT					= new StringBuffer();
		boolean							fFound				= false;
		boolean							fLogout			  = false;
		
		if( !strMeta.isEmpty() ) {
			try {
				
				// The old value is a fragment that may hold several sibling rows, so it is wrapped
				// in a single root to parse. The XPath picks the value element under each
				// restrictionRow.
				lstRestriction = (NodeList)LUtil.getXPathResult(LUtil.getXMLDocument("<r>" + strMeta + "</r>").getDocumentElement(), "./restrictionRow/value", null, XPathConstants.NODESET);
				
				// The metadata definitions come from the server, so the login must succeed first.
				// fLogout records that success so that the finally block logs out and closes the
				// table only after a real login.
				if (modCargo.login()) {
				  strLogT.append("<div>Login to server is ok</div>");
				  strLogT.append("<table class=\"table table-sm\"><tbody>");
					fLogout = true;
					
					for( i=0, iM=lstRestriction.getLength(); i<iM; i++ ) {
						elRow = (Element)lstRestriction.item(i);
						
						// XPath STRING results give an empty string when the attribute or text is
						// missing, so an empty key matches only a field whose data name is empty.
						strMetaKey				= (String)LUtil.getXPathResult( elRow, "./data/@name", null, XPathConstants.STRING );
						strMetaValue			= (String)LUtil.getXPathResult( elRow, "./data/text()", null, XPathConstants.STRING ); 
						fFound						= false;
						
						// Every server metadata field with a matching name gets the value
						for( MetadataModel item : modCargo.getUtil().getMetadata() ) {
							// The inner loop does not stop at the first hit: if several server
							// fields share the name, each one adds an entry.
							if (item.getDataName().equals(strMetaKey)) {
								fFound	= true;
								metaCargo	= new CargoMetadataModel();
								metaCargo.setMetadataID(item.getSystemID());
								metaCargo.setValue(strMetaValue);
								if( fJobMeta ) {
									taskMod.addToList( "jobMetadataList", metaCargo );
									
									strLogT.append("<tr style=\"color=blue\"><td>").append(strMetaKey).append(" (job)</td></tr>");
								} else {
									taskMod.addToList( "fileMetadataList", metaCargo );
									
									strLogT.append("<tr style=\"color=blue\"><td>").append(strMetaKey).append(" (file)</td></tr>");
								}
							}
						}
						
						// Rows with no matching server field are logged in red and produce no
						// entry.
						if (!fFound) {
	            strLogT.append("<tr style=\"color=red\"><td>").append(strMetaKey).append(" (not found)</td></tr>");
	          }
					}
				} else {
					strLog.append(LUtil.logWrapDiv(Level.WARNING, "Could not login to Cargo server " + modCargo.getHost(), null));
				}				
				
			} catch (Exception e) {
				// The failure log shows the raw old setup, escaped for display, inside a
				// collapsible block.
				strLog.append(LUtil.logWrapDiv(Level.SEVERE, LUtil.logWrapCollapsible("Could not transfer old metadata setup ("+strKey+")", LUtil.string2safeXMLLog(mod.getModelProperty(".parameters", ""))), e));
				
			} finally {
			  
        // Runs after success, failure or a refused login, so the info block below is always
        // appended, even when it is empty.
        if (fLogout) {
          strLogT.append("</tbody></table>");
          modCargo.logout();
        }
			  
				strLog.append(LUtil.logWrapDiv(Level.INFO, LUtil.logWrapCollapsible("Transferred metadata setup", strLogT.toString()), null));
			}
		}
	}
	
	/**
	 * Returns null when the XML cannot be parsed into a loadable plugin class. Otherwise it
	 * returns the instance, even if setting properties or registering the ID failed, since those
	 * failures are only logged. strLog is attached to the model as a temporary log while
	 * properties are set, and detached in the finally block.
	 */
	public static IPropertyModel formatV6Plugin(String strXML, StringBuffer strLog) throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
		
		IPropertyModel	mod		= null;
		Document				doc		= null;
		Element					elRoot= null;
		String					strClass	= null;
		
		try {
			doc	= LUtil.getXMLDocument(strXML);
		} catch( IOException e ) {
			LogUtil.log( Level.SEVERE, LogUtil.wrapCollapsible("Error formatting old plugin from XML", StringUtil.htmlEscape( strXML ), e ) );
		}

		// A parse failure leaves doc null, so the root and the class name are looked up from null.
		elRoot		= doc == null ? null : doc.getDocumentElement();
		strClass	= LUtil.getNodeAttribute( elRoot, "class" );
		mod				= createPluginInstance(strClass);
		
		
		if( mod != null ) {
			try {
				mod.setTempLog(strLog);
				mod.setModelProperties( formatV6Properties( elRoot ), true, false );
				
				// The Cargo conversion reads the properties just set, so it must come after
				// setModelProperties.
				if( mod instanceof ServerActionCargo ) {
					formatV6CargoAction(strClass, (ServerActionCargo)mod, strLog);
				}
				
			} catch( Exception e ) {
				LogUtil.log( Level.SEVERE, "Could not set properties in old plugin: " + mod, e );
			} finally {
				mod.setTempLog(null);
			}
			
			try {
				// When instanceID is missing, the default "---" makes parseInt throw. The catch
				// then logs a warning and the model is returned without being registered.
				int iOldID = Integer.parseInt( mod.getModelProperty( "instanceID", "---" ) );
				// A repeated ID is only warned about; the model is still appended to the existing
				// list, so getOldModel may find either one.
				if( getOldModels().containsKey( iOldID ) ) {
					LogUtil.log( Level.WARNING, "More than one old plugin with ID "+iOldID+": "+ getOldModels().get( iOldID ) );
				} else {
					getOldModels().put( iOldID, new ArrayList<IPropertyModel>() );
				}
				getOldModels().get( iOldID ).add( mod );
			} catch( Exception e ) {
				LogUtil.log( Level.WARNING, "Could not add old plugin: " + mod );
			}
			
			
			// A non-empty instanceName becomes the model name and is removed as a property. An
			// empty one leaves the name unchanged.
			if( mod.getModelProperty( "instanceName", "" ).length() > 0 ) {
				mod.setName( mod.getModelProperty( "instanceName", "" ) );
				mod.removeModelProperty( "instanceName" );
			}
		}
		
		doc			= null;
		elRoot	= null;
		strClass= null;
		
		return mod;
	}
	
	/**
	 * Builds a name-to-value map from every param element under the root. getElementsByTagName
	 * also finds nested params at any depth. A param with no name or no value is skipped without a
	 * log entry. When a name repeats, the later param's value overwrites the earlier one.
	 */
	private static Map<String, String> formatV6Properties(Element elRoot) throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
		
		Map<String, String>			mapProperty		= new HashMap<>();
		Node										elParam				= null;
		Node										elTmp					= null;
		NodeList								lstParam			= null;
		String									strKey				= null;
		String									strValue			= null;
		boolean									fEncoded 			= false;
		boolean									fDecrypted	  = false;
		int											iParam, iParamM;
		StringBuffer						strLog				= new StringBuffer();
		
		if( elRoot != null ) {
			lstParam		= elRoot == null ? null : elRoot.getElementsByTagName( "param" );
			
			for( iParam=0, iParamM=lstParam == null ? 0 : lstParam.getLength(); iParam<iParamM; iParam++ ) {

				elParam 	= lstParam.item( iParam );
				strKey 		= null;
				strValue 	= null;
				
				// The empty catch leaves strKey null, which makes the check below skip this param.
				try {
					strKey = LUtil.getNodeValue( ((Element)elParam).getElementsByTagName( "paramName" ).item( 0 ) );
				} catch( Exception e ) {
				}

				try {
					elTmp = ((Element)elParam).getElementsByTagName( "paramValue" ).item( 0 );
					fEncoded 		= "true".equals( LUtil.getNodeAttribute( elTmp, "encodedValue" ) );
					strValue		= LUtil.getNodeValue( elTmp );
					// A value counts as decrypted if it is marked so, or if it is not marked
					// encoded but starts with the password prefix. Any exception here clears both
					// flags.
					fDecrypted 	= "true".equals( LUtil.getNodeAttribute( elTmp, "decrypted" ) ) || (!fEncoded && strValue.startsWith(ENCODED_PASSWORD_START));
				} catch( Exception e ) {
					fEncoded 		= false;
					fDecrypted	= false;
				}
				
				if (strKey != null && strValue != null) {
					
					// The prefix is stripped before decoding, so "--PW--abc" hands "abc" to
					// decodePassword.
					if( fDecrypted && strValue.startsWith(ENCODED_PASSWORD_START) ) {
						strValue = strValue.substring( ENCODED_PASSWORD_START.length() );
					}
					
					// Decrypted takes precedence over encoded, and a value with neither flag is
					// kept as read.
					strValue = fDecrypted ? StringUtil.decodePassword( strValue ) : fEncoded ? LUtil.decodeXMLValue( strValue ) : strValue;
					
					// The regex matches a backslash followed by a quote, so the text \' becomes '.
					strValue = strValue.replaceAll("\\\\'", "'");
					
					// Old station variables are renamed to workflow variables
					strValue = strValue.replaceAll("%STATION_BUCKET", "%WORKFLOW_BUCKET");
          // The bucket pattern above has no closing percent sign, so it also renames longer names:
          // %STATION_BUCKET_X% becomes %WORKFLOW_BUCKET_X%. This pattern matches only the whole
          // %STATION_NAME% token.
          strValue = strValue.replaceAll("%STATION_NAME%", "%WORKFLOW_NAME%");
					
					strLog.append("<li>").append(StringUtil.xmlEscape(strKey)).append(": <b>").append(StringUtil.xmlEscape(strValue)).append("</b></li>");
					
					mapProperty.put(strKey, strValue);
				}
			}
		}
		
		elParam = null;
		elTmp		= null;
		lstParam= null;
		strKey	= null;
		strValue= null;
		
		return mapProperty;
	}
	
	/**
	 * Builds a secondly schedule with an interval of 10. The safety margin is turned from seconds
	 * into milliseconds, so 5 becomes 5000.
	 */
	public static ScheduleModel formatV6Schedule(String strSchedule, boolean fScanAtActivation, int iSafetyMarginSeconds) {
		
		return new ScheduleModel()
			.setScheduleTask(ScheduleTask.SECONDLY)
			.setInterval(10)
			.setSafetyMargin(iSafetyMarginSeconds*1000)
			.setScanAtActivation(fScanAtActivation);
	}
	
	/**
	 * Returns the first model stored under the ID whose class is cls or a subtype of it, in the
	 * order formatV6Plugin registered them. Returns null when the ID is unknown or no model fits.
	 */
	public static IPropertyModel getOldModel(int iOldID, Class<? extends IPropertyModel> cls) {
		if(getOldModels().get(iOldID) != null) {
			for (IPropertyModel mod : getOldModels().get(iOldID)) {
		    if (cls.isAssignableFrom(mod.getClass())) {
		      return mod;
		    }
		  }
			
		}
		return null;
	}
	
	private static Map<Integer, List<IPropertyModel>> getOldModels() {
		if( mmapOldModel == null ) {
			mmapOldModel = new HashMap<>();
		}
		return mmapOldModel;
	}
	
	/**
	 * Maps an old class name to the current one. The exact core names must be tested before the
	 * generic core prefix rule, or they would be rewritten into the common package. Example:
	 * "se.obmevo.filetrain.core.Foo" becomes "se.obmevo.filetrain.common.Foo". Unknown names
	 * are returned unchanged. The name must not be null, since the prefix test calls a method on
	 * it.
	 */
	private static final String getRealClassName(String strClass) {
		String strResult =  strClass;
		if( "se.obmevo.filetrain.action.ActionAppleScript".equals( strResult ) )  {
			strResult = ServerActionAppleScript.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionBackup".equals( strResult ) )  {
			strResult = ServerActionBackup.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionBucket".equals( strResult ) )  {
			strResult = ServerActionBucket.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionCargoAddFileToJob".equals( strResult ) )  {
			strResult = ServerActionCargo.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionCargoAttachFileToFile".equals( strResult ) )  {
			strResult = ServerActionCargo.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionCargoCreateJob".equals( strResult ) )  {
			strResult = ServerActionCargo.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionCargoForceUpdate".equals( strResult ) )  {
			strResult = ServerActionCargo.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionCargoUpdateFile".equals( strResult ) )  {
			strResult = ServerActionCargo.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionCommandLine".equals( strResult ) )  {
			strResult = ServerActionCLI.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionCopy".equals( strResult ) )  {
			strResult = ServerActionCopy.class.getName();
		} else if( "se.obmevo.filetrain.action.addon.ActionDatabase".equals( strResult ) )  {
			strResult = ServerActionDatabase.class.getName();
		} else if( "se.obmevo.filetrain.action.database.ActionDatabase".equals( strResult ) )  {
			strResult = ServerActionDatabase.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionDelete".equals( strResult ) )  {
			strResult = ServerActionDelete.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionEmail".equals( strResult ) )  {
			strResult = ServerActionEmail.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionForEach".equals( strResult ) )  {
			strResult = ServerActionForEach.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionFTP".equals( strResult ) )  {
			strResult = ServerActionFTP.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionImageMagick".equals( strResult ) )  {
			strResult = ServerActionImageMagick.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionIPTCInserter".equals( strResult ) )  {
			strResult = ServerActionIPTC.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionMove".equals( strResult ) )  {
			strResult = ServerActionMove.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionPDFMerge".equals( strResult ) )  {
			strResult = ServerActionPDFMerge.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionPDFSplit".equals( strResult ) )  {
			strResult = ServerActionPDFSplit.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionREST".equals( strResult ) )  {
			strResult = ServerActionREST.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionStopStation".equals( strResult ) )  {
			strResult = ServerActionStopWorkflow.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionTextFile".equals( strResult ) )  {
			strResult = ServerActionTextFile.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionUnzip".equals( strResult ) )  {
			strResult = ServerActionUnzip.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionWait".equals( strResult ) )  {
			strResult = ServerActionWait.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionXMPEditor".equals( strResult ) )  {
			strResult = ServerActionXMP.class.getName();
		} else if( "se.obmevo.filetrain.action.ActionZip".equals( strResult ) )  {
			strResult = ServerActionZip.class.getName();
		} else if( "se.obmevo.filetrain.core.IPTCModel".equals( strResult ) )  {
			strResult = IPTCModel.class.getName();
		} else if( "se.obmevo.filetrain.core.SMTPModel".equals( strResult ) )  {
			strResult = SMTPModel.class.getName();
		} else if( "se.obmevo.filetrain.core.XMPModel".equals( strResult ) )  {
			strResult = XMPModel.class.getName();
		} else if( "se.obmevo.filetrain.core.WorkflowModel".equals( strResult ) )  {
			strResult = ServerWorkflowSetupModel.class.getName();
		} else if( strClass.startsWith( "se.obmevo.filetrain.core." ) )  {
			strResult = "se.obmevo.filetrain.common." + strClass.substring( "se.obmevo.filetrain.core.".length() );
		} else if( "se.obmevo.filetrain.filter.FilterEmail".equals( strResult ) )  {
			strResult = ServerFilterEmail.class.getName();
		} else if( "se.obmevo.filetrain.filter.FilterFile".equals( strResult ) )  {
			strResult = ServerFilterFile.class.getName();
		} else if( "se.obmevo.filetrain.filter.FilterFolder".equals( strResult ) )  {
			strResult = ServerFilterFolder.class.getName();
		} else if( "se.obmevo.filetrain.filter.FilterMisc".equals( strResult ) )  {
			strResult = ServerFilterMisc.class.getName();
		} else if( "se.obmevo.filetrain.filter.FilterTimer".equals( strResult ) )  {
			strResult = ServerFilterTimer.class.getName();
		} else if( "se.obmevo.filetrain.source.SourceEmail".equals( strResult ) )  {
			strResult = ServerSourceEmail.class.getName();
		} else if( "se.obmevo.filetrain.source.SourceFolder".equals( strResult ) )  {
			strResult = ServerSourceFolder.class.getName();
		} else if( "se.obmevo.filetrain.source.SourceFTP".equals( strResult ) )  {
			strResult = ServerSourceFTP.class.getName();
		} else if( "se.obmevo.filetrain.source.SourceFTPFolder".equals( strResult ) )  {
			strResult = ServerSourceFTP.class.getName();
		} else if( "se.obmevo.filetrain.source.SourceMultiFolder".equals( strResult ) )  {
			strResult = ServerSourceMultiFolder.class.getName();
		} else if( "se.obmevo.filetrain.source.SourceTimer".equals( strResult ) )  {
			strResult = ServerSourceTimer.class.getName();
		} 
		
		return strResult;
	}
	
	/**
	 * Runs checkModelProperties on every converted model with silent set, and clears silent after
	 * each one. It is meant to run once after all plugins have been converted through
	 * formatV6Plugin.
	 */
	public static final void postHandle() {
		for( List<IPropertyModel> lstMod : getOldModels().values() ) {
			for( IPropertyModel mod : lstMod ) {
				mod.setSilent( true );
				mod.checkModelProperties();
				mod.setSilent( false );
			}
		}
	}
	
	private static ServerCargoServerModel getV6CargoServer(ServerActionCargo mod, StringBuffer strLog) throws SQLException, TransformerException, IOException {
		
		String						strServer		= null;
		String						strHost			= null;
		String						strPath			= null;
		String						strLogin		= null;
		String						strPassword	= null;
		ServerCargoServerModel	modCargo	= null;
		
		
		// Split the old server string into host, optional port and path
		strServer		= mod.getModelProperty(".cargoServer", "");
		int iPort 	= 80;
		// With an http scheme, the first colon belongs to the scheme, so the port colon is
		// searched for after it.
		int iIndex1	= strServer.toLowerCase().startsWith("http") ? strServer.indexOf(":", strServer.indexOf(":")+1) : strServer.indexOf(":");
		// With no port colon, the path slash is searched for after the "//" of a scheme, or from
		// the start if there is no scheme. Otherwise it is searched for after the port colon.
		int iIndex2  = iIndex1 == -1 ? strServer.toLowerCase().startsWith("http") ? strServer.indexOf("/", strServer.indexOf("//")+2): strServer.indexOf("/") : strServer.indexOf("/", iIndex1);
		
		// A port that does not parse keeps the default 80, and the error is ignored.
		if( iIndex1 > 0 ) {
			try {
				iPort	= Integer.parseInt(strServer.substring(iIndex1+1, iIndex2==-1 ? strServer.length() : iIndex2));
			} catch(Exception e) {
			}
		}
		
		// The host ends at the port colon, or else at the path slash, or else at the end of the
		// string.
		strHost				= strServer.substring(0, iIndex1 != -1 ? iIndex1 : iIndex2 == -1 ? strServer.length() : iIndex2);
		strPath				= iIndex2 == -1 ? "" : strServer.substring(iIndex2+1);
		
		strLogin			= mod.getModelProperty(".cargoLogin", "");
		strPassword		= mod.getModelProperty(".cargoPW", "");
		
		// An existing model is reused only when user, password, path, host and port all match
		// exactly.
		for(CargoServerModel modT : CorbitServer.getCargoServerManager().getDataModels()) {
			if( strLogin.equals(modT.getCargoUser()) && strPassword.equals(modT.getCargoPassword())
					&& strPath.equals(modT.getCargoPath()) && strHost.equals(modT.getHost())
					&& iPort == modT.getCargoServerPort() ) {

				modCargo = (ServerCargoServerModel)modT;
				strLog.append("<div>Found created Cargo Server model that will be re-used: ").append(modCargo.getVCID()).append("</div>");
				break;
			}
		}
		
		if(modCargo == null) {
			strLog.append("<div>Did not find any Cargo Server model, will create a new</div>");
			
			modCargo= new ServerCargoServerModel();
			modCargo.setCargoPassword(strPassword);
			modCargo.setCargoPath(strPath);
			modCargo.setCargoUser(strLogin);
			modCargo.setHost(strHost);
			modCargo.setCargoServerPort( iPort );
			modCargo.setName(strHost);
			
			// From here on the method works with the model that compareAndSave returns, not the
			// one built above.
			modCargo = CorbitServer.getCargoServerManager().compareAndSave(modCargo);
		}
		
		
		// The old connection properties are dropped so they do not remain on the converted action.
		mod.removeModelProperty(".cargoLogin");
		mod.removeModelProperty(".cargoPW");
		mod.removeModelProperty(".cargoServer");
		
		strServer		= null;
		strHost			= null;
		strPath			= null;
		strLogin		= null;
		strPassword	= null;
		
		return modCargo;
		
	}
}
