/*
 * Static builders for the component models the workflow tests run, filled in the way the client's
 * panes fill them. Tests build a source, a filter and actions here, then hand them to the
 * WorkflowServer helpers to save and link. Destinations are set by exporting a DestinationModel
 * into a property map and applying that map to the model, so any action type can get a folder and
 * file name this way.
 */
package se.obmevo.corbit.server.workflow;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import se.obmevo.DestinationModel;
import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.corbit.common.wcomponent.action.ActionTextFileModel;
import se.obmevo.corbit.common.wcomponent.filter.FilterFileModel;
import se.obmevo.corbit.common.wcomponent.source.SourceFolderModel;
import se.obmevo.util.StringUtil;

/** Component setups as the client's panes write them. */
final class Components
{
	/**
	 * Only static builders; no instances.
	 */
	private Components() {}
	
	static SourceFolderModel folderSource(File folder)
	{
		SourceFolderModel mod = new SourceFolderModel();
		mod.setName("In " + folder.getName());
		mod.setHotfolder(folder.getAbsolutePath());
		// Automated scanning; everySecond swaps in a secondly schedule with interval 1.
		mod.setSchedule(new ScheduleModel(ScheduleTask.AUTOMATED));
		return mod;
	}
	
	/** Scans every second. */
	static <T extends AWorkflowSourceModel> T everySecond(T mod)
	{
		mod.setSchedule(new ScheduleModel(ScheduleTask.SECONDLY).setInterval(1));
		return mod;
	}
	
	static FilterFileModel fileFilter(FilterRestrictionModel... restrictions)
	{
		FilterFileModel mod = new FilterFileModel();
		mod.setName("Files");
		restrict(mod, restrictions);
		return mod;
	}
	
	static <T extends AWorkflowFilterModel> T restrict(T mod, FilterRestrictionModel... restrictions)
	{
		// With no restrictions given, a single non-inverted "allowAll" restriction with an empty
		// data element is added, so a filter never goes without one.
		if (restrictions.length == 0) restrictions = new FilterRestrictionModel[] {restriction("allowAll", false, "<data/>")};
		for (FilterRestrictionModel r : restrictions) mod.getRestrictions().add(r);
		return mod;
	}
	
	static FilterRestrictionModel restriction(String strID, boolean fInvert, String strValueXML)
	{
		FilterRestrictionModel mod = new FilterRestrictionModel();
		mod.setRestrictionID(strID);
		mod.setInvert(fInvert);
		try {
			// The parsed root element becomes the value; a parse failure is rethrown unchecked so
			// callers need no try block.
			Element el = StringUtil.getXMLRootElement(strValueXML);
			mod.setValue(el);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return mod;
	}
	
	/** The map layout as the client writes it, with one active error connector and its mode after the error. */
	static String errorConnector(String strVIID, String strConnectorUID, String strMode)
	{
		// Values are pasted into the XML unescaped, so none may contain quotes or angle brackets.
		return "<workflowMapLayout><components><component viid=\"" + strVIID + "\"><connectorList><connector type=\"error\" uid=\""
				+ strConnectorUID + "\" cviid=\"" + strVIID + "\" active=\"true\"><setup postErrorMode=\"" + strMode
				+ "\"/></connector></connectorList></component></components></workflowMapLayout>";
	}
	
	/** A text file action appending the file's name as a line to the given file. */
	static ActionTextFileModel appendName(File file) throws Exception
	{
		// Folder is the file's parent and name its own name; e.g. out/error.txt gives folder out
		// and name error.txt.
		ActionTextFileModel mod = destination(new ActionTextFileModel(), file.getParentFile(), file.getName());
		mod.setTextContent("%FILE_NAME%\n");
		mod.setAppendText(true);
		return mod;
	}
	
	/** Sets the action's destination folder (overwriting). */
	static <T extends AWComponentModel> T destination(T mod, File folder) throws Exception
	{
		// An empty file name keeps the input's own name, as the tests expect: a.txt lands as
		// out/a.txt.
		return destination(mod, folder, "");
	}
	
	/** Sets the action's destination folder and file name (macros allowed), overwriting. */
	static <T extends AWComponentModel> T destination(T mod, File folder, String strFileName) throws Exception
	{
		DestinationModel dest = new DestinationModel();
		dest.setRootFolder(folder.getAbsolutePath());
		dest.setFileName(strFileName);
		dest.setOverwrite(true);
		Map<String, String> map = new HashMap<>();
		// The destination is flattened into a string map, then applied as the model's properties.
		DestinationModel.exportDestination(dest, map, null);
		mod.setModelProperties(map, false, false);
		return mod;
	}
}
