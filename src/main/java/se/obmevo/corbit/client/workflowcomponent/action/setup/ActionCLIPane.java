/*
 * Edits a command-line action, made of a command string with macro support and an ordered list of
 * parameters. These sit in a grid below the inherited name/description and source panes.
 * dataModelChanged loads the command and parameters into the widgets, and updateToDataModel writes
 * them back before calling the superclass. Changes to the command text and to the parameter list's
 * latestChangeTime property are registered with getInvalidationListener(). The constructor places
 * a status label at the bottom of the dialog. The default name is the command text.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.CLIParameterList;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionCLIModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCLIModel;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class ActionCLIPane extends AActionSetupPane
{
    private Label                       mlblStatus;
    private GridPane                    mpnlCommand;
    private Label                       mlblCommand;
    private MacroTextField              mtfCommand;
    private Label                       mlblParameters;
    private CLIParameterList            mpnlParameter;

    public ActionCLIPane()
    {
        getStyleClass().add("action-cli");
        // The status label is created eagerly and shown as the dialog's bottom node. This class
        // never sets its text; the label is only exposed through getLabelStatus.
        dialogBottomProperty().set(getLabelStatus());
    }

    @Override
    public AWorkflowActionModel createModel()
    {
        return new ClientActionCLIModel();
    }

    /**
     * dataModel was changed, new data model is set to dialog
     */
    @Override
    protected void dataModelChanged(AWorkflowActionModel datamodel)
    {
        // A null model clears the command to an empty string.
        getTextFieldCommand().setText(datamodel == null ? "" : ((ActionCLIModel) datamodel).getCommand());

        // Unlike the bucket pane, parameters are not filtered. Blank values are kept, and no
        // placeholder row is added when the list is empty.
        getPaneParameterList().getItems().clear();
        if (datamodel != null)
            for (String strParam : ((ActionCLIModel) datamodel).getParameters())
                getPaneParameterList().getItems().add(new CLIParameterList.CLIParameterRow(strParam));

        super.dataModelChanged(datamodel);
    }

    @Override
    protected void fillContent(Pane content)
    {
        content.getChildren().addAll(getNameAndDescription(), getPaneSource(), getPaneCommand());
    }

    private Label getLabelCommand()
    {
        if (mlblCommand == null)
        {
            mlblCommand = new Label(TextUtil.get("cliCommand"));
            mlblCommand.getStyleClass().add("command");
        }
        return mlblCommand;
    }

    private Label getLabelParameters()
    {
        if (mlblParameters == null)
        {
            mlblParameters = new Label(TextUtil.get("cliParameters"));
            mlblParameters.getStyleClass().add("parameters");
        }
        return mlblParameters;
    }

    private MacroTextField getTextFieldCommand()
    {
        if (mtfCommand == null)
        {
            // The field is built with the full macro list from CorbitClientUtil.
            mtfCommand = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfCommand.textProperty().addListener(getInvalidationListener());
        }
        return mtfCommand;
    }

    private GridPane getPaneCommand()
    {
        if (mpnlCommand == null)
        {
            mpnlCommand = new GridPane();
            mpnlCommand.setMaxWidth(Double.MAX_VALUE);

            mpnlCommand.getStyleClass().add("command-container");
            // Grid layout: the command label is at (0,0) with the text field beside it at (1,0),
            // and the parameters label is at (0,1).
            mpnlCommand.add(getLabelCommand(), 0, 0);
            GridPane.setMargin(getLabelCommand(), new Insets(0, 8, 0, 0));

            mpnlCommand.add(getTextFieldCommand(), 1, 0);

            mpnlCommand.add(getLabelParameters(), 0, 1);

            // The parameter list sits at column 1, row 2, spanning two columns, which is one row
            // below its label.
            mpnlCommand.add(getPaneParameterList(), 1, 2, 2, 1);

            // The text field and the parameter list take any extra horizontal space in the grid.
            GridPane.setHgrow(getTextFieldCommand(), Priority.ALWAYS);
            GridPane.setHgrow(getPaneParameterList(), Priority.ALWAYS);
        }
        return mpnlCommand;
    }

    private CLIParameterList getPaneParameterList()
    {
        if (mpnlParameter == null)
        {
            mpnlParameter = new CLIParameterList(this);

            VBox.setVgrow(mpnlParameter, Priority.ALWAYS);
            // An unbounded maximum size lets the container stretch the list instead of capping it
            // at its preferred size.
            mpnlParameter.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            mpnlParameter.latestChangeTimeProperty().addListener(getInvalidationListener());
        }
        return mpnlParameter;
    }

    @Override
    protected void updateToDataModel(AWorkflowActionModel datamodel)
    {
        ((ActionCLIModel) datamodel).setCommand(getTextFieldCommand().getText());
        // Every row's value is kept in order, including blank ones, and stored under
        // "parameter-list".
        List<String> lst = new ArrayList<>();
        for (CLIParameterList.CLIParameterRow row : getPaneParameterList().getItems())
            lst.add(row.getValue());
        ((ActionCLIModel) datamodel).setList("parameter-list", lst);
        super.updateToDataModel(datamodel);
    }

    @Override
    protected String getDefaultNameFromUI()
    {
        // The default name is just the command text, and it is empty when no command has been
        // typed.
        StringBuffer sb = new StringBuffer(getTextFieldCommand().getText());

        return sb.toString();
    }

    public Label getLabelStatus()
    {
        if (mlblStatus == null)
        {
            mlblStatus = new Label();
        }
        return mlblStatus;
    }

    @Override
    public List<String> getSupportedClassIDs()
    {
        return Arrays.asList(new String[] { "system.action.cli" });
    }
}
