package se.obmevo.corbit.client.layout.setup;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;

/**
 * Setup pane of one layout component: a title with the component's type name above the content
 * that subclasses fill. Edits go straight into the component's layout model.
 */
public abstract class ALayoutComponentSetupPane<T extends ILayoutComponentModel> extends VBox
{
	private final ILayoutComponent<T> mcomp;
	private final Label mlblTitle = new Label();
	private final VBox mpnlContent = new VBox();

	/**
	 * The inputs are filled from the model at the end of construction; subclasses create them
	 * lazily, so their fields must have no initializers.
	 */
	public ALayoutComponentSetupPane(ILayoutComponent<T> comp)
	{
		mcomp = comp;
		getStyleClass().add("layout-setup");
		setSpacing(8);
		mlblTitle.getStyleClass().add("title1");
		mpnlContent.setSpacing(8);
		getChildren().addAll(mlblTitle, mpnlContent);
		layoutComponentChanged();
	}

	public ILayoutComponent<T> getLayoutComponent()
	{
		return mcomp;
	}

	/**
	 * The ID of the layout component type this pane sets up.
	 */
	public abstract String getLayoutID();

	public T getLayoutModel()
	{
		return mcomp.getLayoutModel();
	}

	protected VBox getPaneContent()
	{
		return mpnlContent;
	}

	/**
	 * Shows the model's values; subclasses add their own inputs.
	 */
	protected void layoutComponentChanged()
	{
		mlblTitle.setText(getLayoutModel().getModelProperty("typeName", getLayoutModel().createDefaultTypeName()));
	}
}
