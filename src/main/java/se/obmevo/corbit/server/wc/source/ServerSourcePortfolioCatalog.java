/*
 * Scans a Portfolio server's asset list and records each asset as a detected item for this source.
 * It also moves older stored server settings into a shared server model. checkModelPropertiesImpl
 * converts those settings, saves them through the Portfolio server manager and keeps only the
 * returned VCID. doScan resolves that VCID back to a server, logs in and fetches assets using the
 * stored task setup. It compares each asset against detectedItems(), which is guarded by
 * synchronizing on the list itself and is also read by hasItem. startHandle then passes a detected
 * asset on through fireHandleAsset.
 */
package se.obmevo.corbit.server.wc.source;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetModel;
import se.obmevo.corbit.common.wcomponent.source.SourcePortfolioCatalogModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerLiveWorkflowModel;
import se.obmevo.corbit.server.ServerPortfolioServerModel;
import se.obmevo.corbit.server.ServerSource;
import se.obmevo.util.StringUtil;

public class ServerSourcePortfolioCatalog 
extends SourcePortfolioCatalogModel
implements ServerSource
{
	private static final long serialVersionUID = 1L;
	
	private PortfolioServerModel mpropServer;

	@Override
	protected void checkModelPropertiesImpl()
	{
		// The base properties are checked first, so the conversion below works on an already
		// checked model.
		super.checkModelPropertiesImpl();
		
		//If we have an xml-serverMod we want to save that data and
		//use the ServerModel
		String strOld = null;
		strOld = getModelProperty(
				"xml-serverMod",
				"");
		// Stored XML settings are parsed into a fresh server model. The model that compareAndSave
		// returns supplies the VCID kept on this source. The property is removed only after a
		// successful save, so a failure leaves it in place for the next check.
		if (strOld.length()>0)
		{
			//Create a new PortfolioServerModel and save it
			ServerPortfolioServerModel modTmp = null;
			try
			{
				modTmp = createPortfolioServerModel();
				modTmp.setXML(StringUtil.getXMLRootElement(strOld));
				modTmp = 
					CorbitServer
					.getPortfolioServerManager()
					.compareAndSave(
							modTmp);
				//set the VCID
				setPortfolioServerVCID(modTmp.getVCID());
				
				//Remove the data from this model
				removeModelProperty("xml-serverMod");
			}
			catch (IOException | SQLException | TransformerException eExc)
			{
				log(Level.SEVERE,new Object[]{"Could not convert stored Portfolio server settings",eExc});
			}
		}
		
		//Legacy - serverAddress is the key
		strOld = getModelProperty(
				"serverAddress",
				"");
		// This flat-property conversion runs even when the XML branch above already ran.
		if (strOld.length()>0)
		{
			//Create a new PortfolioServerModel and save it
			ServerPortfolioServerModel modTmp = null;
			try
			{
				modTmp = createPortfolioServerModel();
				modTmp.setPortfolioLoginAPIKey(
						getModelProperty(
								"api-key",
								""));
				modTmp.setPortfolioUser(
						getModelProperty(
								"account",
								""));
				modTmp.setPortfolioPassword(
						getModelProperty(
								"pw-account",
								""));
				modTmp.setHost(new StringBuilder(
							String.valueOf(getModelProperty(
									"scheme",
									"http")))
						.append("://")
						.append(getModelProperty(
								"serverAddress",
								""))
						.toString());
				// A non-numeric serverPort throws NumberFormatException, which the catch below
				// does not list, so it leaves this method.
				modTmp.setPortfolioServerPort(
						Integer.parseInt(getModelProperty(
								"serverPort",
										"8090")));
				modTmp.setName(modTmp.getHost());
				
				modTmp = 
					CorbitServer
					.getPortfolioServerManager()
					.compareAndSave(
							modTmp);
				//set the VCID
				setPortfolioServerVCID(modTmp.getVCID());
				
				//Remove old values
				removeModelProperty("api-key");
				// loginType is removed along with the other old keys, although it is never read
				// during the conversion.
				removeModelProperty("loginType");
				removeModelProperty("pw-account");
				removeModelProperty("scheme");
				removeModelProperty("serverAddress");
				removeModelProperty("serverPort");
				removeModelProperty("account");
			}
			catch (IOException | SQLException | TransformerException eExc)
			{
				
			}
		}
		
	}
	
	@Override
	public String createChecksum(
			Object object,
			boolean fInitial)
	{
		try
		{
			// The asset ID serves as the checksum. An object that is not a PortfolioAssetModel, or
			// any other failure, yields "noChecksum".
			return ((PortfolioAssetModel)object).getID();
		}
		catch (Exception e)
		{
			return "noChecksum";
		}
	}
	
	/**
	 * The server model is created through this method so a subclass can supply its own model type.
	 */
	protected ServerPortfolioServerModel createPortfolioServerModel()
	{
		return new ServerPortfolioServerModel();
	}
	
	@Override
	public void doScan(ServerLiveWorkflowModel workflow)
	{
		log(Level.FINER,new Object[]{"Scans catalog"});
		
		// The source is marked initialized before the server lookup, so it counts as initialized
		// even when the server is missing.
		CorbitServer.getSourceUtil().setSourceInitialized(
				getVIID(),
				true);
		
		ServerPortfolioServerModel modServer = 
			(ServerPortfolioServerModel) CorbitServer
			.getPortfolioServerManager()
			.getDataWithVCID(getPortfolioServerVCID());
		
		PortfolioTaskGetAssetModel task = new PortfolioTaskGetAssetModel();
		
		List<PortfolioAssetModel> lst = null;
		
		Document doc = null;
		Element elRoot = null;
		
		int 
		iAdded = 0,
		iCDetected = 0,
		iCDetectedChanged = 0;
		// An unknown VCID fires a connection error with "-" as its detail and ends the scan.
		if (modServer==null)
		{
			log(
				Level.SEVERE,
				new Object[]{"Could not find Portfolio Server with VCID '"
					+getPortfolioServerVCID()
					+"'"});
			fireRuntimeError(
					WorkflowRuntimeError.CONNECTION_FAILED,
					"-");
			return;
		}
		
		// The task carries the stored setup XML, which getAssets receives together with this
		// source's name.
		task.setXML(getPortfolioTaskSetup());
		try
		{
			if (modServer.login())
			{
				lst = 
					modServer
					.getUtil()
					.getAssets(
							task,
							null,
							null,
							getName());
				
				// Each asset's short XML is added to an "assetList" document. The document lives
				// only for this scan and is cleared at the end.
				doc = StringUtil.getEmptyDocument("assetList");
				elRoot = doc.getDocumentElement();
				for (PortfolioAssetModel data:lst)
				{
					elRoot.appendChild(doc.adoptNode(data.toSmallXML()));
				}
				
				if (lst!=null 
						&& !lst.isEmpty())
				{
					SourceDetectedItem detectedItem = null;
					boolean fHasItem = false;
					for (PortfolioAssetModel asset:lst)
					{
						// Each new item is keyed by the asset ID and carries the asset, its file
						// name and its last-modified time.
						detectedItem = 
							new SourceDetectedItem(
									asset.getID(), 
									asset,
									asset.getFileName(),
									"",
									asset.getID(),
									asset.getLastModified(),
									0);
						
						//Check if the item is the same - depending on modification time
						fHasItem = false;
						// The lock on the detected list makes comparing and adding one asset a
						// single step for other code that also locks the list, such as hasItem.
						synchronized(detectedItems())
						{
							for (SourceDetectedItem item:detectedItems())
							{
								// The loop does not break, so every matching item is counted. For
								// example, a stored time of 1000 against a new time of 2000 counts
								// as changed and the stored time becomes 2000. Equal times count
								// as already detected.
								if (item.equals(detectedItem))
								{
									fHasItem = true;
									
									//Now - check if the modification time has changed
									if (item.getModificationTime()!=detectedItem.getModificationTime())
									{
										iCDetectedChanged++;
										//Change the last modification time - it has changed
										item.setModificationTime(
												detectedItem.getModificationTime());
									}
									else
									{
										iCDetected++;
									}
								}
							}
							if (!fHasItem)
							{
								// New items are added through the source utility rather than
								// directly to this list.
								iAdded++;
								CorbitServer
								.getSourceUtil()
								.addSourceDetectedItem(
										getVIID(),
										detectedItem);
							}
						}
												
						detectedItem = null;
					}
					
					
				}	
				
				// The counts are logged only when login succeeded; they are logged even when the
				// list is empty.
				log(
					Level.FINE,
					new Object[]{"Assets<br />Added: "
						+iAdded
						+"<br />Already detected: "
						+iCDetected
						+"<br />Already detected but changed modification: "
						+iCDetectedChanged});
			}
			else
			{
				log(Level.WARNING,new Object[]{"Could not login to Portfolio server"});
				fireRuntimeError(
						WorkflowRuntimeError.CONNECTION_FAILED,
						new StringBuilder(String.valueOf(modServer.getHost()))
							.append(":")
							.append(modServer.getPortfolioServerPort())
							.toString());
			}
		}
		catch (Exception eExc)
		{
			// Any other exception raised during the scan becomes an unknown-error event carrying
			// its message.
			log(Level.SEVERE,new Object[]{"Error during scan",eExc});
			fireRuntimeError(
					WorkflowRuntimeError.UNKNOWN_ERROR,
					eExc.getLocalizedMessage());
		}
		
		modServer = null;
		task = null;
		lst = null;
		doc = null;
		elRoot = null;
	}
	
	@Override
	public int getFolderFileCount(String strPath)
	{
		// Always returns zero, whatever the path.
		return 0;
	}
	
	/**
	 * This field is only set and read through these accessors; doScan resolves the server by VCID
	 * instead.
	 */
	public PortfolioServerModel getPortfolioServer()
	{
		return mpropServer;
	}
	
	@Override
	public boolean hasItem(
			IItemWrapper item)
	{
		// Only asset models can match. Each is compared with equals against the object held by
		// every detected item.
		if (item instanceof PortfolioAssetModel)
		{
			synchronized (detectedItems())
			{
				for (SourceDetectedItem it:detectedItems())
				{
					if (it.getObject().equals(
							item))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean hasFile(String strPath)
	{
		return false;
	}
	
	@Override
	public boolean prepareSourceBeforeScan()
	{
		return true;
	}
	
	@Override
	public void setActive(boolean fActive)
	{
		
	}
	
	public void setPortfolioServer(PortfolioServerModel data)
	{
		mpropServer = data;
	}
	
	public boolean sourceItemExists(
			IItemWrapper sourceItem)
	{
		// Same answer as hasItem.
		return hasItem(sourceItem);
	}
	
	@Override
	public void startHandle(SourceDetectedItem item)
	{
		// The detected object is cast to an asset, so a non-asset item throws ClassCastException
		// before any handling.
		log(Level.FINE,new Object[]{"Starts handling <b>"+((PortfolioAssetModel)item.getObject()).getFileName()+"</b>"});
		fireHandleAsset((PortfolioAssetModel)item.getObject(),item);
	}

	@Override
	public IItemWrapper updateItemForHandling(
			String strDetectedUID,
			IItemWrapper item)
	{
		
		// The item is returned unchanged; the UID is not used.
		return item;
	}
	
}
