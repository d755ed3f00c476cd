/*
 * Shared client constants: the version string shown in the window title, drag-and-drop data
 * flavors for the workflow source, action and filter model interfaces, and the CSS pseudo class
 * set while something is dragged over a target.
 */
package se.obmevo.corbit.client;

import java.awt.datatransfer.DataFlavor;

import javafx.css.PseudoClass;

import se.obmevo.corbit.common.IWorkflowActionModel;
import se.obmevo.corbit.common.IWorkflowFilterModel;
import se.obmevo.corbit.common.IWorkflowSourceModel;

public class CorbitClientConstants
{
	// Client version
	public static String VERSION_STRING = "8.0";

	/**
	 * Source's flavor
	 */
	public static final DataFlavor FLAVOR_SOURCE = new DataFlavor(IWorkflowSourceModel.class, "Source");

	/**
	 * Action's flavor
	 */
	public static final DataFlavor FLAVOR_ACTION = new DataFlavor(IWorkflowActionModel.class, "Action");

	/**
	 * Filter's flavor
	 */
	public static final DataFlavor FLAVOR_FILTER = new DataFlavor(IWorkflowFilterModel.class, "Filter");

	/**
	 * Pseudo class marking drag-over state
	 */
	public static final PseudoClass PSEUDO_CLASS_DRAG_OVER = PseudoClass.getPseudoClass("dragover");
}
