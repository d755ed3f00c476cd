/*
 * Renders one handling event of a workflow object as a list row with a timestamp, an optional
 * processing time and a localised description. updateItemImpl builds the three strings from the
 * event, using the component manager to turn a component VCID into a name and TextUtil to fill
 * message templates. It then styles and indents the text and writes it to labels that the getters
 * create lazily and initMainContainer lays out.
 */
package se.obmevo.corbit.client.workflow;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.ADefaultListCell;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.HandlingEvent;
import se.obmevo.corbit.common.HandlingEventType;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.core.LUtil;
import se.obmevo.util.TextUtil;

public class WorkflowActivityRowDetailListCell extends ADefaultListCell<HandlingEvent> {
	private Label mlblTime;
	private Label mlblProcessTime;
	private Label mlblText;
	
	private Label getLabelText() {
		if (mlblText == null) {
			mlblText = new Label();
		}
		return mlblText;
	}
	private Label getLabelProcessTime() {
		if (mlblProcessTime == null) {
			mlblProcessTime = new Label();
			mlblProcessTime.getStyleClass().addAll("label", "processTime");
			mlblProcessTime.setMinWidth(50);
		}
		return mlblProcessTime;
	}
	private Label getLabelTime() {
		if (mlblTime == null) {
			mlblTime = new Label();
		}
		return mlblTime;
	}

	@Override
	protected Pane initMainContainer() {
		HBox pnl = new HBox(2);
		
		pnl.getChildren().addAll(getLabelTime(), getLabelProcessTime(), getLabelText());
		
		// Only the description label grows, so spare row width goes to the text.
		HBox.setHgrow(getLabelText(), Priority.ALWAYS);
		return pnl;
	}
	
	/**
	 * Row-detail-cells contain rows for each activity that has occured for a workflow-object.
	 * These rows are indented according to the "indentation" property of the event.
	 */
	@Override
	protected void updateItemImpl(HandlingEvent item) {
		// Every string starts empty so that a null item clears all labels of a reused cell.
		String strTime = "";
		String strProcessTime = "";
		long lProcessTime = -1;
		String strText = "";
		String strWCName = "";
		if (item != null) {
			// A null or blank VCID leaves the component name empty, while a VCID with no known
			// model shows "-?-".
			if (item.getWorkflowComponentVCID() != null && !item.getWorkflowComponentVCID().isBlank()) {
				IWComponentModel mod = CorbitClientUtil.getWComponentManager().getModelWithVCID(item.getWorkflowComponentVCID());
				strWCName = ((mod == null) ? "-?-" : mod.getName());
			}
			
			switch (item.getType()) {
				case ACTION_END:
					strText = TextUtil.get("handlingEventActionEnds", new String[] {strWCName});
					break;
				case ACTION_FAILED:
					// The failure text nests a second lookup: the key "workflowRuntimeError-" plus
					// the event title, filled with the event message, becomes the second template
					// argument.
					strText = TextUtil.get("handlingEventActionFails",  			new String[] {strWCName, TextUtil.get("workflowRuntimeError-" + item.getTitle(),new String[] {item.getMessage()})});
					break;
				case ACTION_START:
					strText = TextUtil.get("handlingEventActionStarts", new String[] {strWCName});
					break;
				case DOWNLOAD_END:
					strText = CorbitConstants.DOWNLOAD_CHAR + " " + item.getMessage();
					break;
				case ERROR_END:
					strText = TextUtil.get("errorHandlingEnds", new String[] {strWCName});
					break;
				case ERROR_START:
					strText = TextUtil.get("errorHandlingStarts", new String[] {strWCName});
					break;
				case FILTER_END:
					strText = TextUtil.get("handlingEventFilterEnds", new String[] {strWCName});
					break;
				case FILTER_START:
					strText = TextUtil.get("handlingEventFilterStarts", new String[] {strWCName});
					break;
				case HANDLING_ABRUPTED:
					strText = (TextUtil.get("handlingEventHandingAbrupted"));
					break;
				case HANDLING_END:
					strText = (TextUtil.get("handlingEventHandingEnds"));
					break;
				case HANDLING_START:
					strText = TextUtil.get("handlingEventHandingStarts");
					break;
				case SOURCE_DETECTED:
					strText = TextUtil.get("handlingEventDetected");
					break;
				case SUSPENSION_END:
					// The error id, text and order come from model properties that default to
					// empty, so a missing id gives the bare key "workflowRuntimeError-".
					strText = TextUtil.get("handlingEventSuspensionEnds", new String[] {strWCName, TextUtil.get("workflowRuntimeError-" + item.getModelProperty("error-id", ""), new String[] {item.getModelProperty("error-text", "")}),item.getModelProperty("error-order", "")});
					break;
				case SUSPENSION_START:
					strText = TextUtil.get("handlingEventSuspensionStarts", new String[] {strWCName, TextUtil.get("workflowRuntimeError-" + item.getModelProperty("error-id", ""),new String[] {item.getModelProperty("error-text", "")}),item.getModelProperty("error-order", "")});
					break;
				default:
					break;
			}
			
			// Events from today show only the clock time, and older ones also show the date; the
			// yyyyMMdd forms of the event time and the current time decide this.
			if (LUtil.getTime(item.getTime(), "yyyyMMdd").equals(LUtil.getTime("yyyyMMdd"))) {
				strTime = LUtil.getTime(item.getTime(), "HH:mm:ss");	
			} else {
				strTime = LUtil.getTime(item.getTime(), "yyyy-MM-dd HH:mm:ss");
			}
		}
		
		// A non-numeric "processTime" property makes Long.parseLong throw.
		if (item != null && item.getModelProperty("processTime", null) != null) {
			lProcessTime = Long.parseLong(item.getModelProperty("processTime", "-1"));
			// Old threshold classes are removed first because cells are reused: over 30000 gets
			// the 30-second class, over 1000 the 1-second class, and 1000 or less gets neither.
			getLabelProcessTime().getStyleClass().removeAll("morethan1second", "morethan30second");
			if (lProcessTime > 30000L) {
				getLabelProcessTime().getStyleClass().add("morethan30second");	
			} else if (lProcessTime > 1000L) {
				getLabelProcessTime().getStyleClass().add("morethan1second");
			}
			
			// Round to one decimal of seconds, or more decimals for very short times
			double dT = (int)(lProcessTime*10/1000.0)/10.0;
			// Example: 1234 gives 12 tenths, so 1.2; 50 gives 0 tenths, so the second step yields
			// 0.05; 5 falls through to 0.005; 0 stays 0.0.
			if (dT == 0) {
				dT = (int)(lProcessTime*10/100.0)/100.0;
				if (dT == 0) {
					dT = (int)(lProcessTime*10/10.0)/1000.0;
				}
			}
			
			strProcessTime = "" + dT + " s";
		}
		
		// Do styling for status of activity.
		getLabelText().getStyleClass().removeAll("label-error");
		// The class is re-added only when the "error" property is exactly "true".
		if (item != null && "true".equals(item.getModelProperty("error", "false"))) {
			getLabelText().getStyleClass().add("label-error");
		} 

		// Add indentation
		int iIndentation = item == null ? 0 : Integer.parseInt(item.getModelProperty("indentation", "0"));
		// Each indentation level adds three leading spaces, so level 2 adds six; a non-numeric
		// "indentation" makes Integer.parseInt throw.
		int iM = iIndentation * 3;
		for (int i = 0; i < iM; i++) {
			strText = " " + strText;
		}
		
		getLabelTime().setText(strTime);
		getLabelProcessTime().setText(strProcessTime);
		getLabelText().setText(strText);
	}

}
