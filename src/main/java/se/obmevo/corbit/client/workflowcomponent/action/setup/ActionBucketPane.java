/*
 * Edits a bucket action, which has a bucket type (object, station or system) and a list of
 * key/value bucket rows. dataModelChanged copies a model into the widgets and updateToDataModel
 * copies the widgets back into a model, and both skip rows whose key is blank. Each getter creates
 * its widget on first call, and all three radio buttons share one toggle group. Each radio
 * button's selection and the list's latestChangeTime property are registered with
 * getInvalidationListener(). The default name is the selected type's label followed by the row
 * keys.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.HPos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.BucketListPane;
import se.obmevo.corbit.client.BucketRow;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionBucketModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.BucketType;
import se.obmevo.corbit.common.wcomponent.action.ActionBucketModel;
import se.obmevo.util.TextUtil;

public class ActionBucketPane extends AActionSetupPane
{

    private HBox                        mpnlType;
    private ToggleGroup                 mgroupType;
    private RadioButton                 mrbtnTypeObject;
    private RadioButton                 mrbtnTypeStation;
    private RadioButton                 mrbtnTypeSystem;
    private BucketListPane              mpnlBucketList;

    public ActionBucketPane()
    {
        // Calling getRadioTypeObject here creates the object button and adds it to the group, so a
        // toggle is already selected before any model is loaded.
        getRadioGroupType().selectToggle(getRadioTypeObject());
    }

    @Override
    public AWorkflowActionModel createModel()
    {
        return new ClientActionBucketModel();
    }

    @Override
    protected void dataModelChanged(AWorkflowActionModel datamodel)
    {
        // Rows are rebuilt from scratch on every model change, and buckets with a blank key are
        // not shown.
        getPaneBucketList().getItems().clear();
        if (datamodel != null)
            for (BucketModel model : ((ActionBucketModel) datamodel).getBuckets())
            {
                if (model.getKey().isBlank())
                    continue;
                getPaneBucketList().getItems().add(new BucketRow(model));
            }
        // Guarantees at least one row after loading, including for a null model or a model whose
        // keys are all blank, so an empty row is there to type into.
        if (getPaneBucketList().getItems().size() == 0)
            getPaneBucketList().getItems().add(new BucketRow());

        // A null model and any type other than STATION or SYSTEM both fall through to the object
        // button.
        switch (datamodel == null ? BucketType.OBJECT : ((ActionBucketModel) datamodel).getBucketType())
        {
        case STATION:
            getRadioTypeStation().setSelected(true);
            break;
        case SYSTEM:
            getRadioTypeSystem().setSelected(true);
            break;
        case OBJECT:
        default:
            getRadioTypeObject().setSelected(true);
            break;
        }

        // The superclass is called last, after the widgets already hold the new model's values.
        super.dataModelChanged(datamodel);
    }

    @Override
    protected void fillContent(Pane content)
    {
        content.getChildren().addAll(getNameAndDescription(), getPaneType(), getPaneBucketList());
        // The grow priority only takes effect if the content pane is a VBox, letting the bucket
        // list take the spare height.
        VBox.setVgrow(getPaneBucketList(), Priority.ALWAYS);
    }

    @Override
    protected String getDefaultNameFromUI()
    {
        // Reads the text of the selected radio button, which is localized through TextUtil, and
        // casts it to RadioButton because only radio buttons are added to this group.
        StringBuilder sb = new StringBuilder(((RadioButton) getRadioGroupType().getSelectedToggle()).getText()).append(" ");
        // Unlike updateToDataModel, rows with blank keys are not skipped here, so an empty row
        // adds an empty entry.
        int count = getPaneBucketList().getItems().size();
        for (int i = 0; i < count; i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(getPaneBucketList().getItems().get(i).getKey());

            // With more than four rows only the first three keys are listed. For keys a, b, c, d,
            // e this gives "<label> a, b, c...", while four keys a, b, c, d give "<label> a, b, c,
            // d".
            if (i == 2 && count > 4)
            {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    private BucketListPane getPaneBucketList()
    {
        if (mpnlBucketList == null)
        {
            mpnlBucketList = new BucketListPane(this);
            // Any edit to the list changes its latest change time, which fires the shared
            // invalidation listener.
            mpnlBucketList.latestChangeTimeProperty().addListener(getInvalidationListener());
        }
        return mpnlBucketList;
    }

    public HBox getPaneType()
    {
        if (mpnlType == null)
        {
            mpnlType = new HBox();
            mpnlType.getStyleClass().add("bucket-type-view");
            // The buttons are added in the order object, station, system, which is also the order
            // they join the toggle group if they do not exist yet.
            mpnlType.getChildren().addAll(getRadioTypeObject(), getRadioTypeStation(), getRadioTypeSystem());
        }
        return mpnlType;
    }

    private ToggleGroup getRadioGroupType()
    {
        if (mgroupType == null)
        {
            mgroupType = new ToggleGroup();
        }
        return mgroupType;
    }

    private RadioButton getRadioTypeObject()
    {
        if (mrbtnTypeObject == null)
        {
            mrbtnTypeObject = new RadioButton(TextUtil.get("objectBucket"));
            mrbtnTypeObject.selectedProperty().addListener(getInvalidationListener());
            // Each button joins the shared group when it is created, which keeps the three choices
            // mutually exclusive.
            getRadioGroupType().getToggles().add(mrbtnTypeObject);
            GridPane.setFillWidth(mrbtnTypeObject, false);
            GridPane.setHalignment(mrbtnTypeObject, HPos.LEFT);
        }
        return mrbtnTypeObject;
    }

    private RadioButton getRadioTypeStation()
    {
        if (mrbtnTypeStation == null)
        {
            mrbtnTypeStation = new RadioButton(TextUtil.get("workflowBucket"));
            mrbtnTypeStation.selectedProperty().addListener(getInvalidationListener());
            getRadioGroupType().getToggles().add(mrbtnTypeStation);
            GridPane.setFillWidth(mrbtnTypeStation, false);
            GridPane.setHalignment(mrbtnTypeStation, HPos.LEFT);
        }
        return mrbtnTypeStation;
    }

    private RadioButton getRadioTypeSystem()
    {
        if (mrbtnTypeSystem == null)
        {
            mrbtnTypeSystem = new RadioButton(TextUtil.get("systemBucket"));
            mrbtnTypeSystem.selectedProperty().addListener(getInvalidationListener());
            getRadioGroupType().getToggles().add(mrbtnTypeSystem);
            GridPane.setFillWidth(mrbtnTypeSystem, false);
            GridPane.setHalignment(mrbtnTypeSystem, HPos.LEFT);
        }
        return mrbtnTypeSystem;
    }

    @Override
    public List<String> getSupportedClassIDs()
    {
        // The single action class ID this pane edits.
        return Arrays.asList(new String[] { "system.action.bucket" });
    }

    @Override
    protected void updateToDataModel(AWorkflowActionModel datamodel)
    {
        // System is checked first, then station, and anything else is stored as OBJECT.
        if (getRadioTypeSystem().isSelected())
            ((ActionBucketModel) datamodel).setBucketType(BucketType.SYSTEM);
        else if (getRadioTypeStation().isSelected())
            ((ActionBucketModel) datamodel).setBucketType(BucketType.STATION);
        else
            ((ActionBucketModel) datamodel).setBucketType(BucketType.OBJECT);

        // Rows with a blank key are dropped, which mirrors the filter in dataModelChanged. The
        // remaining rows are kept in list order and stored under "bucketList".
        List<BucketModel> lst = new ArrayList<>();
        for (BucketRow row : getPaneBucketList().getItems())
        {
            if (row.getKey().isBlank())
                continue;
            lst.add(new BucketModel(row.getKey(), row.getValue()));
        }
        ((ActionBucketModel) datamodel).setList("bucketList", lst);
        super.updateToDataModel(datamodel);
    }
}
