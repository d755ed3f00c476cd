/*
 * Collects a server address and an access token in two icon-decorated text fields stacked in a
 * VBox, each reporting edits through the inherited invalidation listener. Callers read and write
 * the values through the string getters and setters: the address is trimmed on read, while the
 * token is returned exactly as typed.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.fx.AChangePane;
import se.obmevo.fx.LFXUtil;
import se.obmevo.util.TextUtil;

public class ObmevoDisplayAdsConnectionSetupPane extends AChangePane {

    private VBox        mpnlContent;
    private CustomTextField mtfServerAddress;
    private CustomTextField mtfToken;

    public ObmevoDisplayAdsConnectionSetupPane() {

        getStyleClass().add("obmevo-displayads-connection-setup-container");
        getChildren().add(getPaneContent());

    }

    @Override
    protected void clearImpl() {

        // Clearing both fields changes their text, which fires the field listeners when they held
        // text.
        getTextFieldServerAddress().clear();
        getTextFieldToken().clear();

    }

    private VBox getPaneContent() {

        if (mpnlContent == null) {

            mpnlContent = new VBox();
            mpnlContent.getStyleClass().addAll("connection-container", "obmevo-displayads");

            mpnlContent.getChildren().addAll(getTextFieldServerAddress(), getTextFieldToken());

        }
        return mpnlContent;

    }

    public String getServerAddress() {
        // Surrounding whitespace is removed here, unlike getToken, so a padded address is returned
        // without its spaces.
        return getTextFieldServerAddress().getText().trim();
    }

    /**
     * Public, unlike the token field getter, so callers can reach the address control itself.
     */
    public CustomTextField getTextFieldServerAddress() {

        if (mtfServerAddress == null) {

            mtfServerAddress = new CustomTextField();

            mtfServerAddress.setLeft(LFXUtil
                    .createCircleIconPane(16, "icon-decoration", "server"));

            mtfServerAddress.textProperty().addListener(getInvalidationListener());

            // The grow constraint applies only if the field is placed in a GridPane; inside this
            // VBox the unbounded maximum width lets it span the full width.
            GridPane.setHgrow(mtfServerAddress, Priority.ALWAYS);
            mtfServerAddress.setMaxWidth(Double.MAX_VALUE);
            mtfServerAddress.setPromptText(TextUtil.get("obmevoDisplayAdsServerAddressPrompt"));

        }

        return mtfServerAddress;

    }

    private CustomTextField getTextFieldToken() {

        if (mtfToken == null) {

            mtfToken = new CustomTextField();

            mtfToken.setLeft(LFXUtil
                    .createCircleIconPane(16, "icon-decoration", "user"));

            mtfToken.textProperty().addListener(getInvalidationListener());

            GridPane.setHgrow(mtfToken, Priority.ALWAYS);
            mtfToken.setMaxWidth(Double.MAX_VALUE);
            mtfToken.setPromptText(TextUtil.get("obmevoDisplayAdsTokenPrompt"));

        }

        return mtfToken;

    }

    public String getToken() {
        // Returned untrimmed, so leading or trailing spaces are kept.
        return getTextFieldToken().getText();
    }

    public void setServerAddress(String serverAddress) {
        // Setting the text goes through the field, so its listener reports the change like a user
        // edit when the value differs.
        getTextFieldServerAddress().setText(serverAddress);
    }

    public void setToken(String token) {
        getTextFieldToken().setText(token);
    }

}
