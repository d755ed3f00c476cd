package se.obmevo.corbit.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.core.LUtil;

/**
 * Workflow map helpers.
 */
public class CorbitWorkflowMapUtil
{
	/**
	 * The components placed in the map, each with the instance ID (VIID) of its place. A component
	 * is taken from the preferred list when one there has its VCID, else from the component
	 * manager; a component whose VIID differs from the place's is copied. Places whose component
	 * is not found are left out.
	 */
	public static List<AWComponentModel> getMapComponents(WorkflowMapModel map, List<AWComponentModel> lstPreferred)
	{
		List<AWComponentModel> lst = new ArrayList<>();
		
		if (map == null) return lst;
		for (WorkflowComponentIDModel wcid : map.getWorkflowItemIDs())
		{
			IWComponentModel mod = null;
			if (lstPreferred != null) for (AWComponentModel modP : lstPreferred) if (modP.getVCID().equals(wcid.getVCID())) mod = modP;
			if (mod == null && CorbitWorkflowComponentUtil.getWorkflowComponentUtil() != null) 
				mod = CorbitWorkflowComponentUtil.getWorkflowComponentUtil().getModelWithVCID(wcid.getVCID());
			if (!(mod instanceof AWComponentModel)) continue;
			
			if (!wcid.getVIID().equals(mod.getVIID()))
			{
				try
				{
					AWComponentModel modCopy = ((AWComponentModel) mod).createCopy();
					modCopy.setVCID(mod.getVCID());
					modCopy.setVIID(wcid.getVIID());
					mod = modCopy;
				}
				catch (Exception e)
				{
					LUtil.log(Level.SEVERE, "Could not copy workflow component " + mod.getName(), e);
					continue;
				}
			}
			lst.add((AWComponentModel) mod);
		}
		
		return lst;
	}
}
