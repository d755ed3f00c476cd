/*
 * Builds a name field above a collapsible description area and reports edits to both through the
 * invalidation listener from AChangePane. Each control is created lazily by its getter and then
 * reused, so every accessor, the grid and the tooltip share the same instances. The name and
 * description properties expose the controls' own text properties directly, with no copy.
 */
package se.obmevo.corbit.client;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.fx.AChangePane;
import se.obmevo.util.TextUtil;

public class NameDescription extends AChangePane {

    private GridPane mpnlMain;
    private TextField mtfName;
    private TitledPane mpnlDescription;
    private TextArea mtaDescription;


    public NameDescription() {
        super();

        setMaxWidth(Double.MAX_VALUE);
        GridPane.setFillWidth(this, true);
        GridPane.setHgrow(this, Priority.ALWAYS);

        getStyleClass().add("name-description-container");
        // Building the main pane also creates both inputs and the description pane through their
        // lazy getters.
        getChildren().add(getPaneMain());

        // This runs after getPaneMain, so it collapses the same TitledPane already placed in the
        // grid. The description therefore starts hidden.
        getDescriptionPane().setExpanded(false);
    }

    @Override
    protected void clearImpl() {
        // Clearing the fields changes their text, so the invalidation listeners attached in the
        // getters fire for each field.
        getInputName().clear();
        getInputDescription().clear();
    }

    public TextArea getInputDescription() {
        if (mtaDescription == null) {
            mtaDescription = new TextArea();
            mtaDescription.setPrefRowCount(5);
            mtaDescription.setWrapText(true);
            mtaDescription.setMaxWidth(Double.MAX_VALUE);
            GridPane.setHgrow(mtaDescription, Priority.ALWAYS);
            mtaDescription.setPromptText(TextUtil.get("descriptionPrompt"));
            // Any edit to the description invalidates the pane through the listener supplied by
            // AChangePane.
            mtaDescription.textProperty().addListener(getInvalidationListener());
        }
        return mtaDescription;
    }

    public TextField getInputName() {
        if (mtfName == null) {
            mtfName = new TextField();
            mtfName.getStyleClass().add("name-field");
            mtfName.setPrefWidth(600);
            mtfName.setMaxWidth(Double.MAX_VALUE);
            GridPane.setHgrow(mtfName, Priority.ALWAYS);
            mtfName.setPromptText(TextUtil.get("namePrompt"));
            mtfName.textProperty().addListener(getInvalidationListener());
        }
        return mtfName;
    }

    private GridPane getPaneMain() {
        if (mpnlMain == null) {
            mpnlMain = new GridPane();
            mpnlMain.setMaxWidth(Double.MAX_VALUE);
            mpnlMain.setHgap(13);
            mpnlMain.setVgap(2);
            mpnlMain.getStyleClass().add("content");

            int iRow = 0;
            // The post-increment puts the name in row 0 and the description pane in row 1, all in
            // a single column.
            mpnlMain.add(getInputName(), 0, iRow++, 1, 1);
            mpnlMain.add(getDescriptionPane(), 0, iRow++, 1, 1);
        }
        return mpnlMain;
    }

    public StringProperty descriptionProperty() {
        return getInputDescription().textProperty();
    }

    public String getDescription() {
        return descriptionProperty().get();
    }

    public TitledPane getDescriptionPane() {
        if (mpnlDescription == null) {
            mpnlDescription = new TitledPane();
            mpnlDescription.setTextOverrun(OverrunStyle.ELLIPSIS);
            // The "titled-content" style class is removed and replaced with "description-field",
            // so the pane takes its own styling.
            mpnlDescription.getStyleClass().remove("titled-content");
            mpnlDescription.getStyleClass().add("description-field");
            mpnlDescription.setText(TextUtil.get("descriptionPrompt"));
            // This creates the text area if it does not exist yet, so the pane works no matter
            // which getter is called first.
            mpnlDescription.setContent(getInputDescription());

            Tooltip tip = new Tooltip();
            // The tooltip stays bound to the description text, so hovering over the collapsed pane
            // shows the current description.
            tip.textProperty().bind((ObservableValue<String>) descriptionProperty());
            Tooltip.install(mpnlDescription, tip);
        }
        return mpnlDescription;
    }

    public String getName() {
        return nameProperty().get();
    }

    public StringProperty nameProperty() {
        return getInputName().textProperty();
    }

    public void setDescription(String str) {
        descriptionProperty().set(str);
    }

    public void setName(String str) {
        nameProperty().set(str);
    }
}
