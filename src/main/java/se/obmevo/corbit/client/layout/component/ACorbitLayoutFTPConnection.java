/*
 * Abstract layout component that shows an FTP connection form: a basic setup pane and an advanced
 * pane inside a titled container, stacked in a VBox. Subclasses supply both panes. Data syncs both
 * ways. A change on the model's latestChange property runs updateFromModel, and a change on either
 * pane's latestChangeTime runs updateToModel. The model's active flags decide which fields are
 * copied and whether the advanced container is shown.
 */
package se.obmevo.corbit.client.layout.component;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.AFTPConnectionAdvancedPane;
import se.obmevo.corbit.client.AFTPConnectionSetupPane;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.layout.model.ACorbitLayoutFTPConnectionModel;
import se.obmevo.fx.layout.component.ALayoutComponent;
import se.obmevo.util.TextUtil;

public abstract class ACorbitLayoutFTPConnection<T extends ACorbitLayoutFTPConnectionModel> extends ALayoutComponent<T>
{
	/**
	 * A single listener instance is kept so the exact object added to one model can later be
	 * removed from it.
	 */
	private ChangeListener<? super Number> mlistenerModelChange;
	private VBox mpnlContent;
	private AFTPConnectionSetupPane mpnlBasicSetup;
	private TitledPane mpnlAdvancedContainer;
	private AFTPConnectionAdvancedPane mpnlAdvancedSetup;

	public ACorbitLayoutFTPConnection(T mod)
	{
		super(mod);
	}

	/**
	 * Called once, lazily, from getPaneAdvancedSetup. Implementations may call getPaneBasicSetup,
	 * which creates the basic pane first if needed.
	 */
	protected abstract AFTPConnectionAdvancedPane createAdvancedContent();

	protected abstract AFTPConnectionSetupPane createBasicContent();

	private ChangeListener<? super Number> getListenerUpdate()
	{
		if(mlistenerModelChange == null)
			mlistenerModelChange = new ChangeListener<Number>()
			{
				@Override public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
				{
					updateFromModel();
				}
			};
		return mlistenerModelChange;
	}

	@Override
	public VBox getNode()
	{
		// The advanced container is always added here, but updateFromModel removes it when the
		// model has advanced inactive.
		if(mpnlContent == null)
		{
			mpnlContent = new VBox();
			mpnlContent.setSpacing(8);
			mpnlContent.getChildren().add(getPaneBasicSetup());
			mpnlContent.getChildren().add(getPaneAdvancedContainer());
		}
		return mpnlContent;
	}

	protected TitledPane getPaneAdvancedContainer()
	{
		if(mpnlAdvancedContainer == null)
		{
			mpnlAdvancedContainer = CorbitClientUtil.createTitledPane();
			mpnlAdvancedContainer.setContent(getPaneAdvancedSetup());
			mpnlAdvancedContainer.setMaxWidth(Double.MAX_VALUE);
			// Horizontal grow only takes effect if the container is placed in a GridPane.
			GridPane.setHgrow(mpnlAdvancedContainer, Priority.ALWAYS);
			mpnlAdvancedContainer.setText(TextUtil.get("advanced"));
		}
		return mpnlAdvancedContainer;
	}

	public AFTPConnectionAdvancedPane getPaneAdvancedSetup()
	{
		if(mpnlAdvancedSetup == null)
		{
			mpnlAdvancedSetup = createAdvancedContent();
			// Any edit in this pane pushes the current values into the layout model.
			mpnlAdvancedSetup.latestChangeTimeProperty().addListener((observable, oldValue, newValue) -> updateToModel());
		}
		return mpnlAdvancedSetup;
	}

	public AFTPConnectionSetupPane getPaneBasicSetup()
	{
		if(mpnlBasicSetup == null)
		{
			mpnlBasicSetup = createBasicContent();
			mpnlBasicSetup.latestChangeTimeProperty().addListener((observable, oldValue, newValue) -> updateToModel());
		}
		return mpnlBasicSetup;
	}

	@Override protected void layoutModelChanged(T oldV,T newV)
	{
		// Detaching from the old model first stops its later changes from refreshing this view
		// after the model has been swapped.
		if(oldV != null)
			oldV.latestChangeProperty().removeListener(getListenerUpdate());
		super.layoutModelChanged(oldV, newV);
		if(newV != null)
		{
			// The view is filled from the new model before listening, so it shows current values
			// at once.
			updateFromModel();
			newV.latestChangeProperty().addListener(getListenerUpdate());
		}
	}

	private void updateFromModel()
	{
		// Each field's active state is always applied, but its value is copied only while the
		// field is active.
		getPaneBasicSetup().setConnectionTypeActive(getLayoutModel().isConnectionTypeActive());
		if(getLayoutModel().isConnectionTypeActive())
			getPaneBasicSetup().getComboConnectionType().setValue(getLayoutModel().getConnectionType());
		getPaneBasicSetup().setServerAddressActive(getLayoutModel().isServerAddressActive());
		if(getLayoutModel().isServerAddressActive())
		{
			getPaneBasicSetup().getTextFieldServerAddress().setText(getLayoutModel().getServerAddressText());
			getPaneBasicSetup().getTextFieldServerAddress().setPromptText(getLayoutModel().getServerAddressPrompt());
		}
		if(getLayoutModel().isAdvancedActive())
		{
			// The contains check keeps the container from being added twice. The remove below does
			// nothing when the container is absent.
			if(!getNode().getChildren().contains(getPaneAdvancedContainer()))
				getNode().getChildren().add(getPaneAdvancedContainer());
		}
		else
		{
			getNode().getChildren().remove(getPaneAdvancedContainer());
		}
	}

	private void updateToModel()
	{
		// Only active fields are written back, so fields the layout disables keep their values in
		// the model.
		if(getLayoutModel().isConnectionTypeActive())
			getLayoutModel().setConnectionType(getPaneBasicSetup().getConnectionType());
		if(getLayoutModel().isServerAddressActive())
		{
			getLayoutModel().setServerAddressText(getPaneBasicSetup().getServerAddress());
			getLayoutModel().setServerAddressPrompt(getPaneBasicSetup().getTextFieldServerAddress().getPromptText());
		}
		if(getLayoutModel().isAdvancedActive())
		{
		}
	}
}
