/*
 * A timer source: each scan marks the source initialized and fires a timer event, with no items to
 * detect. On property checks, an old scanSchedule value is converted into the current schedule
 * format through the migration utility.
 */
package se.obmevo.corbit.server.wc.source;

import java.util.logging.Level;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.FTTimerObject;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.wcomponent.source.SourceTimerModel;
import se.obmevo.corbit.migrate.MigrationV6Util;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerLiveWorkflowModel;
import se.obmevo.corbit.server.ServerSource;

public class ServerSourceTimer 
extends SourceTimerModel
implements ServerSource 
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void checkModelPropertiesImpl()
	{
		super.checkModelPropertiesImpl();
		
		//If we have an old scanSchedule we convert it to the new schedule and remove the old values
		String strOld = null;
		strOld = 
				getModelProperty(
						"scanSchedule",
						"");
		// The old schedule and its activation flag ("true" only) become the new schedule. The old
		// keys are removed afterwards, including .safetyMargin, which is not read.
		if (strOld.length()>0)
		{
			setSchedule(
					MigrationV6Util
					.formatV6Schedule(
							strOld,
							"true".equals(
									getModelProperty(
											".scanAtActivation",
											"")), 
							0));
			
			removeModelProperty("scanSchedule");
			removeModelProperty(".scanAtActivation");
			removeModelProperty(".safetyMargin");
		}
	}
	
	@Override
	public String createChecksum(
			Object object,
			boolean fInitial)
	{
		// No checksum applies to timer events, so it is always empty.
		return "";
	}
	
	@Override
	public void doScan(ServerLiveWorkflowModel workflow)
	{
		log(Level.FINE,new Object[]{"Timer invoked"});
		
		CorbitServer.getSourceUtil().setSourceInitialized(
				getVIID(),
				true);
		
		fireHandleTimer();
	}
	
	@Override
	public boolean hasItem(
			IItemWrapper item)
	{
		// Only timer objects belong to this source.
		return item instanceof FTTimerObject;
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
	
	@Override
	public void startHandle(SourceDetectedItem item)
	{
		
	}

	@Override
	public IItemWrapper updateItemForHandling(
			String strDetectedUID,
			IItemWrapper item)
	{
		
		return item;
	}
	
}
