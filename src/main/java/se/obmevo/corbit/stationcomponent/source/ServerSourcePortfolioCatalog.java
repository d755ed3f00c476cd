package se.obmevo.corbit.stationcomponent.source;

import com.bravea.util.LogUtil;
import com.bravea.util.StringUtil;

import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.IWorkflowModel;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.corbit.common.portfolio.PortfolioLoginType;
import se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetModel;
import se.obmevo.corbit.common.portfolio.PortfolioUtil;
import se.obmevo.corbit.common.wcomponent.source.SourcePortfolioCatalogModel;
import se.obmevo.corbit.core.CorbitServer;
import se.obmevo.corbit.core.ServerSource;
import se.obmevo.corbit.core.ServerWorkflowModel;

/**
 * This class is responsible for the handling of a portfolio catalog.
 * Assets matching the task setup are registered as detected by this.
 *
 */
public class ServerSourcePortfolioCatalog
	extends SourcePortfolioCatalogModel
    implements ServerSource
{

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the checksum for the argument.
	 * If checksum fails "noChecksum" is returned and used for checksum
	 *
	 *
	 * @param object the portfolio asset model to create checksum for
	 * @param fInitial true if this is the initial creation of a detected item
	 *
	 * @return the checksum as a string
	 */
	@Override
	public String createChecksum(
		Object object, boolean fInitial)
	{
		try
		{
			// The asset ID is used as checksum, so content changes do not change it; any failure,
			// including a wrong type, gives "noChecksum".
			return ((PortfolioAssetModel) object).getID();
		}
		catch (Exception e)
		{
		}
		return "noChecksum";
	}

	/**
	 * This will run the task in portfolio, find all matching Assets and
	 * creates a new detected for each of them.
	 *
	 *
	 * @param workflow the parent workflow
	 */
	@Override
	public void doScan(IWorkflowModel workflow)
	{
		log(Level.FINER, "Scans catalog");
		PortfolioTaskGetAssetModel task = new PortfolioTaskGetAssetModel();
		List<PortfolioAssetModel> lst = null;
		Document doc = null;
		Element elRoot = null;
		int iAdded = 0;
		int iCDetected = 0;
		int iCDetectedChanged = 0;

		// Setup the get request, gets all assets that matches the task model
		try
		{
			// Formatting is only for the log; on failure the raw setup is still used below.
			log(Level.FINER, LogUtil.wrapCollapsible(
				"Searches Portfolio, creates task model",
				StringUtil.htmlEscape(
					StringUtil.formatXML(
						getPortfolioTaskSetup()))));
		}
		catch (TransformerException e)
		{
			log(Level.SEVERE,
				"Could not parse xml for task model", e);
		}
		task.setXML(getPortfolioTaskSetup());
		log(Level.FINER, "Has task model with " + task.assetTerms().size()
			+ " terms in list");
		try
		{
			// Creates connection to Portfolio server and logs in
			if (getPortfolioLoginType() == PortfolioLoginType.API)
			{
				// The API key is set only for API login; the util instance is cached across scans.
				getUtil().setAPIKey(getPortfolioLoginAPIKey());
			}
			getUtil().setData(getPortfolioScheme(),
				getPortfolioServerAddress(), getPortfolioServerPort());
			if (getUtil().login(getPortfolioUser(), getPortfolioPassword()))
			{
				lst = getUtil().getAssets(task, null, null, getName());
				doc = StringUtil.getEmptyDocument("assetList");
				elRoot = doc.getDocumentElement();
				for (PortfolioAssetModel data : lst)
				{
					elRoot.appendChild(doc.adoptNode(data.toSmallXML()));
				}

				if (lst != null && !lst.isEmpty())
				{
					SourceDetectedItem detectedItem = null;
					boolean fHasItem = false;

					// Loops over all assets and registers as detected (or reregister if changed)
					for (PortfolioAssetModel asset : lst)
					{
						// Asset ID is both the unique id and the checksum; empty root folder and
						// zero safety margin.
						detectedItem = new SourceDetectedItem(asset.getID(),
							asset, asset.getFileName(),
							"",
							asset.getID(),
							asset.getLastModified(), 0);

						synchronized (detectedItems())
						{
							fHasItem = false;
							// No break: every equal stored item is checked and counted, so
							// duplicates raise the counters more than once.
							for (SourceDetectedItem item : detectedItems())
							{
								if (item.equals(detectedItem))
								{
									fHasItem = true;
									// Only the modification time of the stored item is updated;
									// the stored object stays in place.
									if (item.getModificationTime() != detectedItem
										.getModificationTime())
									{
										iCDetectedChanged++;
										item.setModificationTime(detectedItem
											.getModificationTime());
									}
									else
									{
										iCDetected++;
									}
								}
							}
							if (!fHasItem)
							{
								iAdded++;
								detectedItems().add(detectedItem);
							}
						}
					}
				}
				log(Level.FINE,
					"Assets<br />Added: " + iAdded
					+ "<br />Already detected: " + iCDetected
					+ "<br />Already detected but changed modification: "
					+ iCDetectedChanged);

			}
			else
			{
				log(Level.WARNING, "Could not login to Portfolio server");
			}
		}
		catch (Exception e)
		{
			log(Level.SEVERE, "Error during scan", e);
		}
		finally
		{
			try
			{
				// In finally so logout is attempted even after a failed login or an error;
				// failures are only logged.
				getUtil().logoutAsync();
			}
			catch (Exception e)
			{
				log(Level.WARNING, "Could not logout from Portfolio server", e);
			}
		}

		task = null;
		lst = null;
		doc = null;
		elRoot = null;
	}

	/**
	 * Catalogs have no folders, always returns 0
	 */
	@Override
	public int getFolderFileCount(String strPath)
	{
		return 0;
	}

	/**
	 * @return the util
	 */
	private PortfolioUtil getUtil()
	{
		if (mutil == null)
		{
			// Page size is read once, when the util is first created; later preference changes do
			// not apply to it. The logger is refreshed on every call.
			int iPageSize = CorbitServer.getPrefManager().getIntProperty(
				"portfolio.pageSize", 5000);
			mutil = new PortfolioUtil(null, null, iPageSize);
		}
		mutil.setLogger(getLogUtil() == null ? null : getLogUtil().getLogger());
		return mutil;
	}

	/**
	 * Catalogs has no files so return false
	 */
	@Override
	public boolean hasFile(String strPath)
	{
		return false;
	}

	/**
	 * Notifies the source util that the active state of this source changed
	 *
	 * @param fActive if source should be active or not
	 * @param workflow workflow this is active in
	 */
	@Override
	public void setActive(boolean fActive, ServerWorkflowModel workflow)
	{
		CorbitServer.getSourceUtil().sourceActiveStateChanged(workflow, this, fActive);
	}

	/**
	 * Starts handling an asset by firing a handling request
	 *
	 *
	 * @param item the detected item for this asset
	 */
	@Override
	public void startHandle(SourceDetectedItem item)
	{
		log(Level.FINE,
			"Starts handling <b>"
			+ ((PortfolioAssetModel) item.getObject()).getFileName()
			+ "</b><br />Detected items: " + detectedItems().size());
		// Assumes the item holds a PortfolioAssetModel, as doScan registers.
		fireHandleAsset(
			(PortfolioAssetModel) item.getObject(),
			item);
	}

	@Override
	public IItemWrapper updateItemForHandling(
		String strDetectedUID,
		IItemWrapper item)
	{
		return item;
	}

	private PortfolioUtil mutil;
}
