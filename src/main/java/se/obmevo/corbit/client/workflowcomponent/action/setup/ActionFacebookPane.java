/*
 * Edits an action whose behaviour is chosen in a handling-type combo box, with a stack pane under
 * the combo for the per-type setup. The stack holds only the photo-upload pane, which
 * updateSetupPane shows when UPLOAD_PHOTO is selected and hides otherwise. Loading sets the combo
 * and passes the model to the photo pane. Saving writes the handling type and lets the photo pane
 * write its fields only while it is visible. Changes in the combo or the photo pane fire the
 * shared invalidation listener.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.client.FacebookHandlingTypeComboBox;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionFacebookModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.FacebookHandlingType;
import se.obmevo.corbit.common.wcomponent.action.ActionFacebookModel;
import se.obmevo.util.TextUtil;

public class ActionFacebookPane extends AActionSetupPane
{
	private GridPane												mpnlSetupContent;

	private StackPane												mpnlSetupTypeContent;
	private FacebookHandlingTypeComboBox							mcmbHandlingType;

	private ActionFacebookUploadPhotoSetupPane						mpnlSetupUploadPhoto;

	public ActionFacebookPane()
	{}

	@Override
	public AWorkflowActionModel createModel()
	{
		return new ClientActionFacebookModel();
	}

	@Override
	protected void dataModelChanged(AWorkflowActionModel mod)
	{
		// The model is cast without a null check, so it must be non-null here; setting the combo
		// value also runs updateSetupPane through the combo's listener.
		getComboHandlingType().setValue(((ActionFacebookModel) mod).getHandlingType());
		getPaneSetupUploadPhoto().setDataModel((ActionFacebookModel) mod);

		super.dataModelChanged(mod);
	}

	@Override
	protected void fillContent(Pane pnlContent)
	{
		pnlContent.getChildren().addAll(getNameAndDescription(), getPaneSource(), getPaneSetupContent());
	}

	@Override
	protected String getDefaultNameFromUI()
	{
		// A fixed prefix, plus a localized label looked up by the selected type's value; with no
		// type selected, only the prefix is used.
		return "Facebook" + (getComboHandlingType().getValue() == null ? "" : " - " + TextUtil.get("facebookHandlingType-" + getComboHandlingType().getValue().getValue()));
	}

	private FacebookHandlingTypeComboBox getComboHandlingType()
	{
		if (mcmbHandlingType == null)
		{
			mcmbHandlingType = new FacebookHandlingTypeComboBox();

			mcmbHandlingType.valueProperty().addListener(getInvalidationListener());
			// Each value change also re-runs updateSetupPane, so the visible setup pane always
			// follows the combo.
			mcmbHandlingType.valueProperty().addListener(o -> {
				updateSetupPane();
			});
		}

		return mcmbHandlingType;
	}

	protected StackPane getPaneHandlingTypeSetup()
	{
		if (mpnlSetupTypeContent == null)
		{
			mpnlSetupTypeContent = new StackPane();
			mpnlSetupTypeContent.setAlignment(Pos.TOP_LEFT);

			mpnlSetupTypeContent.getChildren().add(getPaneSetupUploadPhoto());
		}

		return mpnlSetupTypeContent;
	}

	protected Node getPaneSetupContent()
	{
		if (mpnlSetupContent == null)
		{
			mpnlSetupContent = new GridPane();
			mpnlSetupContent.setPadding(new Insets(21, 21, 21, 21));
			mpnlSetupContent.setHgap(13.0);
			mpnlSetupContent.setVgap(8.0);

			int iRow = 0;
			// The combo sits in row 0 and the type-specific setup stack in row 1.
			mpnlSetupContent.add(getComboHandlingType(), 0, iRow++, 1, 1);
			mpnlSetupContent.add(getPaneHandlingTypeSetup(), 0, iRow++, 1, 1);
		}

		return mpnlSetupContent;
	}

	protected ActionFacebookUploadPhotoSetupPane getPaneSetupUploadPhoto()
	{
		if (mpnlSetupUploadPhoto == null)
		{
			mpnlSetupUploadPhoto = new ActionFacebookUploadPhotoSetupPane();
			mpnlSetupUploadPhoto.latestChangeTimeProperty().addListener(getInvalidationListener());
		}

		return mpnlSetupUploadPhoto;
	}

	@Override
	public List<String> getSupportedClassIDs()
	{
		return Arrays.asList(new String[] { "system.action.facebook" });
	}

	protected void updateSetupPane()
	{
		// Every child is hidden first, so a type with no matching case leaves the stack empty.
		for (Node pane : getPaneHandlingTypeSetup().getChildren())
		{
			pane.setVisible(false);
		}

		switch (getComboHandlingType().getValue())
		{
			case UPLOAD_PHOTO:
			{
				getPaneSetupUploadPhoto().setVisible(true);
				break;
			}
		}
	}

	@Override
	protected void updateToDataModel(AWorkflowActionModel mod)
	{
		((ActionFacebookModel) mod).setHandlingType(getComboHandlingType().getValue());

		// Only the visible setup pane writes to the model, so settings of a type that is not
		// selected are not saved.
		if (getPaneSetupUploadPhoto().isVisible())
		{
			getPaneSetupUploadPhoto().updateToDataModel((ActionFacebookModel) mod);
		}

		super.updateToDataModel(mod);
	}
}
