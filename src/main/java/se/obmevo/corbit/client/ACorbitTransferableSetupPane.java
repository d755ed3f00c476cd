/*
 * Base setup pane for transfer containers. It shows the edited model's connection status in a
 * label, highlights a chosen node with an effect, and tests the edited model's connection on a
 * background thread. When the edited model changes, the connectionChange listener moves from the
 * old AGeneralTransferModel to the new one, and a nanoTime stamp is written to a private long
 * property. That property's listener, also triggered by every connectionChange event, rebuilds the
 * label's text, graphic and tooltip on the FX thread. The name and description inputs are
 * registered for transfer under general.name and general.description.
 */
package se.obmevo.corbit.client;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;

import se.obmevo.corbit.common.AGeneralTransferModel;
import se.obmevo.corbit.common.CorbitTransferableSetup;
import se.obmevo.corbit.common.TransferContainer;
import se.obmevo.core.APropertyModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.fx.StatusItem;

public abstract class ACorbitTransferableSetupPane<T extends TransferContainer> extends ASetupPane<T> implements CorbitTransferableSetup {
	private PropertyChangeListener mlistenerConnectionChange;
	private ObjectProperty<Node> mpropHighlightNode;
	private ObjectProperty<Effect> mpropHighlightEffect;
	private NameDescription mpnlNameDescription;
	private LongProperty mpropConnectionStatusChange;
	private Label mlblConnectionStatus;
	private Object mmodConnectionTested;
	private Map<String, String> mmapConnectionTested;
	/**
	 * Counts test requests. It is volatile so the executor thread reads the latest count when
	 * deciding whether its task is stale.
	 */
	private volatile int miConnectionTest;
	/** Runs the connection tests one after another, in the background. */
	private static final ExecutorService EXECUTOR_CONNECTION_TEST = Executors.newSingleThreadExecutor(run -> {
		// A daemon thread, so a queued or running test does not keep the JVM alive at exit.
		Thread thr = new Thread(run, "connection test");
		thr.setDaemon(true);
		return thr;
	});

	public ACorbitTransferableSetupPane(){

		editingDataModelProperty().addListener((o,oldV,newV)->{
			if (oldV != null && oldV instanceof AGeneralTransferModel){
				((AGeneralTransferModel<?,?>) oldV).removePropertyChangeListener("connectionChange",getListenerConnectionStatus());
			}
			if (newV != null && newV instanceof AGeneralTransferModel){
				((AGeneralTransferModel<?,?>) newV).addPropertyChangeListener("connectionChange",getListenerConnectionStatus());
			}
			// A fresh nanoTime differs from the stored value, so the property's change listener
			// runs even when nothing else changed.
			connectionStatusChangeProperty().set(System.nanoTime());
		});

	}


	private LongProperty connectionStatusChangeProperty(){
		if (mpropConnectionStatusChange == null){
			mpropConnectionStatusChange = new SimpleLongProperty(this,"connection status change");
			mpropConnectionStatusChange.addListener((o,oldV,newV)->{
				// The cast requires the edited model to be an AGeneralTransferModel or null. With
				// no model, status stays null and the label is cleared.
				AGeneralTransferModel<?,?> mod = (AGeneralTransferModel<?,?>) editingDataModelProperty().get();
				StatusItem status = mod != null ? new StatusItem(
						mod.getConnectionStatus() == null ? null :  ConnectionStatus.parse(mod.getConnectionStatus()).createDefaultGraphic(),
						mod.getConnectionStatusText(),
						mod.getConnectionStatusTooltip()
						) : null;

				if (status == null){
					// Label updates are posted with runLater, so the label is touched only on the
					// FX application thread, whichever thread set the property.
					Platform.runLater(()->{
						getLabelConnectionStatus().setText("");
						getLabelConnectionStatus().setGraphic(null);
						getLabelConnectionStatus().setTooltip(null);
					});
				} else {
					Platform.runLater(()->{
						getLabelConnectionStatus().setText(status.getText());
						getLabelConnectionStatus().setGraphic(status.getGraphic());
						getLabelConnectionStatus().setTooltip(new Tooltip(status.getTooltipText()));
					});
				}
			});
		}
		return mpropConnectionStatusChange;
	}
	/**
	 * Tests the connection of the edited model in the background when the model or its settings
	 * (but for name and description) changed since the last test; a test that a newer one follows
	 * is left out. The model's bridge first takes the edited settings ("LUT").
	 */
	protected void checkEditedConnection() {
		APropertyModel mod = (APropertyModel) getEditingDataModel();
		if (mod == null)
			return;
		Map<String, String> map = mod.getModelProperties();
		map.remove(APropertyModel.P_NAME);
		map.remove(APropertyModel.P_DESCRIPTION);
		// The check combines model identity with map equality. A first call with host=a tests, a
		// repeat with host=a returns early, and host=b tests again. Switching to another model
		// instance tests even if its map is equal.
		if (mod == mmodConnectionTested && map.equals(mmapConnectionTested))
			return;
		mmodConnectionTested = mod;
		mmapConnectionTested = map;
		// If requests 2 and 3 are queued while test 1 runs, task 2 finds the counter at 3 and
		// returns, so only task 3 tests.
		int iTest = ++miConnectionTest;
		EXECUTOR_CONNECTION_TEST.execute(() -> {
			if (iTest != miConnectionTest)
				return;
			mod.firePropertyChange("LUT", null, mod.latestChangeTimeProperty().get());
			mod.checkConnection();
		});
	}
	@Override
	protected void dataModelChanged(T model) {

	}
	public final  List<TransferableInputNode> getInputData(){
		return TransferUtil.getTransferList(this);
	}
	protected Label getLabelConnectionStatus(){
		if (mlblConnectionStatus == null){
			mlblConnectionStatus = new Label();
			mlblConnectionStatus.getStyleClass().addAll("status","connection");
		}
		return mlblConnectionStatus;
	}
	/**
	 * One listener instance is kept so that the same object added to the old model can be removed
	 * from it.
	 */
	private PropertyChangeListener getListenerConnectionStatus(){
		if (mlistenerConnectionChange == null){
			mlistenerConnectionChange = new PropertyChangeListener() {
				@Override public void propertyChange(PropertyChangeEvent evt) {
					connectionStatusChangeProperty().set(System.nanoTime());
				}
			};
		}
		return mlistenerConnectionChange;
	}
	/**
	 * Created on first use. Changes to its latest-change time invalidate the pane, and the
	 * description input is registered together with its description pane.
	 */
	protected NameDescription getNameAndDescription(){
		if (mpnlNameDescription == null){
			mpnlNameDescription = new NameDescription();
			mpnlNameDescription.latestChangeTimeProperty().addListener(getInvalidationListener());
			CorbitClientUtil.registerGeneralTransferComponent(mpnlNameDescription.getInputName(),this,"general.name" ,null);
			CorbitClientUtil.registerGeneralTransferComponent(mpnlNameDescription.getInputDescription(),this,"general.description" ,mpnlNameDescription.getDescriptionPane());
		}
		return mpnlNameDescription;
	}

	public void highlight(Node node){
		highlightNodeProperty().set(node);
	}
	/**
	 * Reads the field directly so that no name and description panel is created just for this. The
	 * description pane is expanded only while it is itself the highlighted node and collapsed for
	 * any other node.
	 */
	protected void highlightChanged(Node nodeOld, Node nodeNew){
		if (mpnlNameDescription != null){
			boolean fDescriptionExpanded = false;
			if (getNameAndDescription().getDescriptionPane().equals(nodeNew)){
				fDescriptionExpanded = true;
			}
			getNameAndDescription().getDescriptionPane().setExpanded(fDescriptionExpanded);
		}
	}
	public ObjectProperty<Effect> highlightEffectProperty(){
		if (mpropHighlightEffect == null){
			// The default effect is a firebrick DropShadow with radius 21. Changing the effect
			// reapplies it to the currently highlighted node.
			mpropHighlightEffect = new SimpleObjectProperty<Effect>(this,"highlight effect",new DropShadow(21, Color.FIREBRICK));
			mpropHighlightEffect.addListener((o, oldV, newV)-> {
				if (highlightNodeProperty().get() != null) {
					highlightNodeProperty().get().setEffect(newV);
				}
			});
		}
		return mpropHighlightEffect;
	}
	public ObjectProperty<Node> highlightNodeProperty(){
		if (mpropHighlightNode == null){
			mpropHighlightNode = new SimpleObjectProperty<>(this,"highlight node");
			// Setting null clears the old node's effect but does not call highlightChanged, so the
			// description pane keeps its state.
			mpropHighlightNode.addListener((o,oldV,newV)->{
				if (oldV != null){
					oldV.setEffect(null);
				}
				if (newV != null){
					newV.setEffect(highlightEffectProperty().get());
					highlightChanged(oldV,newV);
				}
			});
		}
		return mpropHighlightNode;
	}
	/**
	 * Searches the transfer list in order and returns the first input node with that reference
	 * UID, or null if none matches. equals is called on the argument, so it must not be null.
	 */
	public InputNode locateInputReferenceUID(String strInputReferenceUID){
		for (TransferableInputNode data : getInputData()){
			if (strInputReferenceUID.equals(data.getInputNode().getInputReferenceUID())){
				return data.getInputNode();
			}
		}
		return null;
	}


}
