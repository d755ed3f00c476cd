/*
 * Renders one workflow object as a list row whose content depends on the activity type fixed at
 * construction. Each row shows the activity time and object name; handled objects also get a
 * status graphic and a processing time, whose colouring is controlled by a user preference.
 * updateItemImpl computes every string first and then applies them through Platform.runLater, so
 * the labels change on the JavaFX thread.
 */
package se.obmevo.corbit.client.workflow;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.ADefaultListCell;
import se.obmevo.corbit.client.CorbitClient;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.HandlingTransferModel;
import se.obmevo.core.LUtil;

public class WorkflowActivityRowListCell extends ADefaultListCell<WorkflowActivityRow> {
	private WorkflowActivityType mtype;
	private Label mlblTime;
	private Label mlblProcessTime;
	private Label mlblObjectName;
	private Label mlblExtra;
	/**
	 * This is kept in a field because the preference property holds only a WeakChangeListener;
	 * without this strong reference the listener could be collected at once.
	 */
	private ChangeListener<Object> mcolouredTimesListener;
	
	public WorkflowActivityRowListCell(WorkflowActivityType type) {
		mtype = type;
		
		// The listener does nothing, so a changed preference shows only when a row is next
		// updated.
		mcolouredTimesListener = (observable, oldValue, newValue) -> {
		};
		CorbitClient.getPrefManager().workflowDetailsShowColouredTimesProperty().addListener(new WeakChangeListener<Object>(mcolouredTimesListener));
		
	}
	
	private Label getLabelExtra() {
		if (mlblExtra == null) {
			mlblExtra = new Label();
			mlblExtra.getStyleClass().addAll("label", "activity-details");
		}
		return mlblExtra;
	}
	private Label getLabelObjectName() {
		if (mlblObjectName == null) {
			mlblObjectName = new Label();
		}
		return mlblObjectName;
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
	
	
	
	/**
	 * Extra text shown for models that are currently being processed.
	 * 
	 * @param handlingModel
	 * @return always an empty string
	 */
	private String getProcessingExtra(HandlingTransferModel handlingModel) {
		return "";
	}

	/**
	 * The type selects which time the row reads from the item and what the switch in
	 * updateItemImpl fills in.
	 */
	public WorkflowActivityType getType() {
		return mtype;
	}
	
	@Override
	protected Pane initMainContainer() {
		HBox pnl = new HBox(2);
		
		pnl.getChildren().addAll(getLabelTime(), getLabelProcessTime(), getLabelObjectName(), getLabelExtra());
		
		HBox.setHgrow(getLabelObjectName(), Priority.ALWAYS);
		return pnl;
	}
	
	private boolean isShowingColouredProcessTime() {
		return 
				CorbitClient.getPrefManager().workflowDetailsShowColouredTimesProperty().get();

	}

	@Override
	protected void updateItemImpl(WorkflowActivityRow item) {
		String strTime = "";
		String strProcessTime = "";
		String strName = "";
		String strExtra = "";
		Node nodeGraphic = null;
		long lProcessTime = -1;
		if (item != null) {
			
			strName = item.getObjectName();
			if (LUtil.getTime(item.getTime(getType()), "yyyyMMdd").equals(LUtil.getTime("yyyyMMdd"))) {
				strTime = LUtil.getTime(item.getTime(getType()), "HH:mm:ss");	
			} else {
				strTime = LUtil.getTime(item.getTime(getType()), "yyyy-MM-dd HH:mm:ss");
			}
		
			switch (getType()) {
				case HANDLED: {
					// The processing time is handling end minus start; dividing by 1000 for the
					// seconds display treats it as milliseconds.
					nodeGraphic = CorbitClientUtil.getObjectStatusGraphic(item.getHandlingModel().getStatus());
					lProcessTime = item.getHandlingModel().getHandlingEndTime() - item.getHandlingModel().getHandlingStartTime();
					// Threshold classes are always removed but are re-added only while the
					// coloured-times preference is on, so turning it off clears the colouring on
					// the next update.
					getLabelProcessTime().getStyleClass().removeAll("morethan1second", "morethan30second");
					if (isShowingColouredProcessTime()) {
						if (lProcessTime > 30000L) {
							getLabelProcessTime().getStyleClass().add("morethan30second");	
						} else if (lProcessTime > 1000L) {
							getLabelProcessTime().getStyleClass().add("morethan1second");
						}
					}
					// Round to one decimal of seconds, or more decimals for very short times
					double dT = (int)(lProcessTime*10/1000.0)/10.0;
					if (dT == 0) {
						dT = (int)(lProcessTime*10/100.0)/100.0;
						if (dT == 0) {
							dT = (int)(lProcessTime*10/10.0)/1000.0;
						}
					}
					
					strProcessTime = "" + dT + " s";
				}
				break;
				case PROCESSING: {
					strExtra = getProcessingExtra(item.getHandlingModel());
				}
				break;
				// Queued and suspended rows leave the graphic null, which clears any graphic left
				// from a reused cell.
				case QUEUE:
				case SUSPENDED:
				default:
					break;
				
			}
		}
		
		// These are final copies so the runLater lambda can capture the computed values.
		final String strT = strTime;
		final String strPT = strProcessTime;
		final String strN = strName;
		final String strE = strExtra;
		final Node nodeG = nodeGraphic;
		Platform.runLater(() -> {
			getLabelTime().setGraphic(nodeG);
			getLabelTime().setText(strT);
			getLabelProcessTime().setText(strPT);
			getLabelObjectName().setText(strN);
			getLabelExtra().setText(strE);
		});
	}


}
