/*
 * Abstract base for cargo task setup panes bound to a cargo server data source. The constructor
 * adds a style class and the content grid. Building that grid calls the abstract `updateContent`,
 * so it runs before any subclass field initializer or constructor body. A subclass field
 * initializer would therefore overwrite whatever `updateContent` had assigned to that field.
 */
package se.obmevo.corbit.client.cargo;

import javafx.scene.layout.GridPane;

import se.obmevo.corbit.client.ACorbitTransferableSetupPane;
import se.obmevo.corbit.common.cargo.ICargoServerDataSource;
import se.obmevo.core.IComparableSetupModel;

public abstract class CargoTaskSetupPane extends ACorbitTransferableSetupPane<ICargoServerDataSource> {
	private GridPane mpnlContent;

	public CargoTaskSetupPane() {
		getStyleClass().add("cargo-task-setup-container");
		getChildren().add(getPaneContent());
	}

	protected GridPane getPaneContent() {
		if (mpnlContent == null) {

			mpnlContent = new GridPane();

			GridPane.setFillWidth(mpnlContent, true);
			mpnlContent.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

			// Set up the grid parameters and add all components
			mpnlContent.setHgap(8D);
			mpnlContent.setVgap(8D);

			mpnlContent.getStyleClass().add("content");

			// Called once, when the grid is first created; later calls to the getter return the
			// same grid without rebuilding it.
			updateContent(mpnlContent);

		}
		return mpnlContent;
	}

	/**
	 * Returns null when there is no original model or no server property. Otherwise the server is
	 * cast to `ClientCargoServerModel`, and any other type throws `ClassCastException`.
	 */
	protected CargoServerBridge getBridge() {
		return getOriginalDataModel() != null && getOriginalDataModel().cargoServerProperty() != null
				? ((ClientCargoServerModel) getOriginalDataModel().cargoServerProperty()).getBridge()
				: null;
	}

	@Override
	public void saveToBackend(ICargoServerDataSource mod) {
	}

	@Override
	public void setDataModel(ICargoServerDataSource dataOriginal, ICargoServerDataSource dataEditing) {
		// Both arguments must implement `IComparableSetupModel`, or the casts throw.
		super.setDataModel((IComparableSetupModel) dataOriginal, (IComparableSetupModel) dataEditing);
	}

	@Override
	public abstract void updateToDataModel(ICargoServerDataSource mod);

	protected abstract void updateContent(GridPane pnl);
}
