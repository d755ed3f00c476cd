package se.obmevo.corbit.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.transform.TransformerException;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.WorkflowMapHolder;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.util.CorbitWorkflowComponentUtil;
import se.obmevo.www.LHttpNotification;

public class CorbitClientUtil {

	/**
	 * Keeps the first workflow item carrying the given VIID and replaces every further
	 * one with a saved copy under a fresh VIID; the holder is saved when anything changed.
	 * Returns the models that were created.
	 */
	private static List<IWComponentModel> workflowMapFixDoubleVIID(WorkflowMapHolder cmp, String strVIID) {
		List<IWComponentModel> lstChanged = new ArrayList<IWComponentModel>();
		boolean fFirst = true;
		List<IWComponentModel> lstToFix = new ArrayList<IWComponentModel>();
		IWComponentModel modT = null;
		try {
			// A map with no item list returns an empty list and saves nothing.
			if (cmp.getWorkflowMap().getWorkflowItemIDs() == null) {
				return lstChanged;
			}
			for (WorkflowComponentIDModel child : cmp.getWorkflowMap().getWorkflowItemIDs()) {
				if (child.getVIID().equals(strVIID)) {
					modT = CorbitWorkflowComponentUtil.getWorkflowComponentUtil()
							.getModelWithVCID(child.getVCID());
					// Nested client holders are fixed first, and the models created inside them
					// are added to this call's result.
					if (modT instanceof WorkflowMapHolderClient) {
						lstChanged.addAll(workflowMapFixDoubleVIID((WorkflowMapHolder) modT, strVIID));
					}
					if (modT != null) {
						modT.setVIID(child.getVIID());
						if (fFirst == true) {
							lstToFix.add(modT);
							fFirst = false;
						} else {
							try {
								modT = modT.createCopy();
								modT.setVIID(UUID.randomUUID().toString());
								// The copy keeps the original item's VCID, so only its VIID tells
								// it apart.
								modT.setVCID(child.getVCID());
								modT.setName("*** " + modT.getName());
								modT.setModelProperty("temp.location.x.start", "0", true);
								modT.setModelProperty("temp.location.y.start", "300", true);
								modT.setModelProperty("temp.location.x", "32", true);
								modT.setModelProperty("temp.location.y", "332", true);
								lstToFix.add(modT);
								ServerBridge.getCommonInstance().doSave(modT);
								lstChanged.add(modT);
							} catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException
									| NoSuchMethodException | InstantiationException | SecurityException
									| IOException | TransformerException e) {
								CorbitClient.debug("Could not fix double VIID", e);
							}
						}
					}
				}
			}
			// The map is only rewritten when more than one item matched. Every item with this VIID
			// is removed, then the first is re-added, followed by the copies in encounter order.
			if (lstToFix.size() > 1) {
				cmp.getWorkflowMap().removeWorkflowItemWithVIID(strVIID);
				for (IWComponentModel cmpAdd : lstToFix) {
					cmp.getWorkflowMap().addWorkflowItem(cmpAdd.getVCID(), cmpAdd.getVIID(),
							cmpAdd.getClassID());
				}
				workflowMapHolderSave(cmp);
			}
		} finally {
			lstToFix = null;
			modT = null;
		}
		return lstChanged;
	}

	public static void workflowMapHolderSave(WorkflowMapHolder source) {
		if (source instanceof WorkflowSetupModel) {
			saveWorkflowToBackend((WorkflowSetupModel) source, 0L);
		} else if (source instanceof IWComponentModel) {
			saveWorkflowComponentToBackend((IWComponentModel) source);
		}
	}

	public static String wrapResponseNotifications(List<LHttpNotification> responseNotifications) {
		StringBuffer sb = new StringBuffer();
		// Blank lines go only between entries, so two notifications give "T1\nM1\n\nT2\nM2". An
		// empty list gives "".
		for (LHttpNotification notification : responseNotifications) {
			sb.append(sb.length() > 0 ? "\n\n" : "").append(notification.getTitle()).append("\n")
					.append(notification.getMessage());
		}
		return sb.toString();
	}

}
