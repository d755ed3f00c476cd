/*
 * Form for editing one IPTCModel: a name/description block above a grid of three text fields for
 * field number, max size and max repeat count. dataModelChanged copies a model into the controls,
 * and updateToDataModel parses them back. Every control reports edits to the base class's
 * invalidation listener. Text that is not a whole number falls back to a default on write-back: -1
 * for the field, 128 for max size and 1 for repeat count. Saving is passed to the client utility,
 * and the window title follows the name.
 */
package se.obmevo.corbit.client.iptc;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.NameDescription;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.util.TextUtil;

public class CustomIPTCSetupPane extends ASetupPane<IPTCModel>
{
    public CustomIPTCSetupPane()
    {
        getStyleClass().addAll("iptc-setup");
        getChildren().add(getPaneContent());
        
        // The editing stage's title in CustomIPTCListPane is built from this property, so renaming
        // an item retitles its window live.
        windowTitleProperty().bind(getNameAndDescription().nameProperty());
    }
    
    @Override
    protected void clearImpl()
    {
        // The field is left empty, which parses back to -1. Size and count get the same defaults
        // that updateToDataModel uses for bad input.
        getNameAndDescription().clear();
        getTextFieldField().clear();
        getTextFieldMaxSize().setText("128");
        getTextFieldMaxRepeatCount().setText("1");
    }
    
    @Override
    protected void dataModelChanged(final IPTCModel model)
    {
        getNameAndDescription().setName(model.getName());
        getNameAndDescription().setDescription(model.getDescription());
        // Field numbers of zero or below show as empty text. For example, field 0 shows as "",
        // which fails to parse and is written back as -1.
        getTextFieldField().setText(model.getField() > 0 ? "" + model.getField() : "");
        getTextFieldMaxSize().setText("" + model.getMaxSize());
        getTextFieldMaxRepeatCount().setText("" + model.getRepeatCount());
    }
    
    public Label getLabelField()
    {
        if (mlblField == null)
            mlblField = new Label(TextUtil.get("IPTCSetupField"));
        return mlblField;
    }
    
    public Label getLabelMaxRepeatCount()
    {
        if (mlblMaxRepeatCount == null)
            mlblMaxRepeatCount = new Label(TextUtil.get("IPTCSetupMaxRepeatCount"));
        return mlblMaxRepeatCount;
    }
    
    public Label getLabelMaxSize()
    {
        if (mlblMaxSize == null)
            mlblMaxSize = new Label(TextUtil.get("IPTCSetupMaxSize"));
        return mlblMaxSize;
    }
    
    protected NameDescription getNameAndDescription()
    {
        if (mpnlNameDescription == null)
        {
            mpnlNameDescription = new NameDescription();
            mpnlNameDescription.setMaxWidth(Double.MAX_VALUE);
            // Name and description edits reach the invalidation listener through the block's
            // latest-change-time property, not through each text field.
            mpnlNameDescription.latestChangeTimeProperty().addListener(getInvalidationListener());
        }
        return mpnlNameDescription;
    }
    
    protected VBox getPaneContent()
    {
        if (mpnlContent == null)
        {
            mpnlContent = new VBox();
            mpnlContent.getStyleClass().add("item-setup-root-view");
            mpnlContent.setMaxWidth(Double.MAX_VALUE);
            mpnlContent.setMaxHeight(Double.MAX_VALUE);
            mpnlContent.getChildren().add(getNameAndDescription());
            mpnlContent.getChildren().add(getPaneMainInput());
        }
        return mpnlContent;
    }
    
    protected GridPane getPaneMainInput()
    {
        if (mpnlMainInput == null)
        {
            mpnlMainInput = new GridPane();
            mpnlMainInput.getStyleClass().add("input-grid");
            mpnlMainInput.setMaxWidth(Double.MAX_VALUE);
            mpnlMainInput.setMaxHeight(Double.MAX_VALUE);
            
            // iRow advances after each field, so the three label/field pairs land in rows 0, 1 and
            // 2.
            int iRow = 0;
            
            mpnlMainInput.add(getLabelField(), 0, iRow, 1, 1);
            mpnlMainInput.add(getTextFieldField(), 1, iRow++, 1, 1);
            mpnlMainInput.add(getLabelMaxSize(), 0, iRow, 1, 1);
            mpnlMainInput.add(getTextFieldMaxSize(), 1, iRow++, 1, 1);
            mpnlMainInput.add(getLabelMaxRepeatCount(), 0, iRow, 1, 1);
            mpnlMainInput.add(getTextFieldMaxRepeatCount(), 1, iRow++, 1, 1);
            
        }
        return mpnlMainInput;
    }
    
    protected CustomTextField getTextFieldField()
    {
        if (mtfField == null)
        {
            mtfField = new CustomTextField();
            // Every text change marks the form as changed through the shared invalidation
            // listener.
            mtfField.textProperty().addListener(getInvalidationListener());
            mtfField.setPrefColumnCount(6);
        }
        return mtfField;
    }
    
    protected CustomTextField getTextFieldMaxRepeatCount()
    {
        if (mtfMaxRepeatCount == null)
        {
            mtfMaxRepeatCount = new CustomTextField();
            mtfMaxRepeatCount.textProperty().addListener(getInvalidationListener());
            mtfMaxRepeatCount.setPrefColumnCount(6);
        }
        return mtfMaxRepeatCount;
    }
    
    protected CustomTextField getTextFieldMaxSize()
    {
        if (mtfMaxSize == null)
        {
            mtfMaxSize = new CustomTextField();
            mtfMaxSize.textProperty().addListener(getInvalidationListener());
            mtfMaxSize.setPrefColumnCount(6);
        }
        return mtfMaxSize;
    }
    
    @Override
    public void saveToBackend(IPTCModel mod)
    {
        // The form itself does no persistence; saving goes through the client utility.
        CorbitClientUtil.saveCustomizedIPTCToBackend(mod);
    }
    
    @Override
    protected void sceneCreated()
    {
        super.sceneCreated();
    }
    
    @Override
    protected void updateToDataModel(final IPTCModel model)
    {
        model.setName(getNameAndDescription().getName());
        model.setDescription(getNameAndDescription().getDescription());
        int iTmp = 0;
        
        // -1 is kept when the text is empty, null or not an integer. Integer.parseInt does not
        // trim, so "2a", "" and " 5" all give -1.
        iTmp = -1;
        try
        {
            iTmp = Integer.parseInt(getTextFieldField().getText());
        }
        catch (final Exception e)
        {
            //do nothing since value is not a number
        }
        model.setField(iTmp);
        
        // 128 is kept on parse failure. Parsed values are not range-checked, so "0" or "-3" are
        // stored as typed.
        iTmp = 128;
        try
        {
            iTmp = Integer.parseInt(getTextFieldMaxSize().getText());
        }
        catch (final Exception e)
        {
            //do nothing since value is not a number
        }
        model.setMaxSize(iTmp);
        
        // Same rule with a fallback of 1.
        iTmp = 1;
        try
        {
            iTmp = Integer.parseInt(getTextFieldMaxRepeatCount().getText());
        }
        catch (final Exception e)
        {
            //do nothing since value is not a number
        }
        model.setRepeatCount(iTmp);
    }
    
    /**
     * Each control and container is created lazily by its getter; the constructor's getPaneContent
     * call builds the whole tree.
     */
    private VBox mpnlContent;
    private GridPane mpnlMainInput;
    
    private NameDescription mpnlNameDescription;
    private Label mlblField;
    private CustomTextField mtfField;
    private Label mlblMaxSize;
    private CustomTextField mtfMaxSize;
    private Label mlblMaxRepeatCount;
    private CustomTextField mtfMaxRepeatCount;
    
}
