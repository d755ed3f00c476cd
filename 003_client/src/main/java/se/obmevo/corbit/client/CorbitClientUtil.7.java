package se.obmevo.corbit.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.controlsfx.control.ToggleSwitch;
import org.w3c.dom.Element;
import se.obmevo.corbit.client.cargo.ClientCargoServerModel;
import se.obmevo.corbit.client.googleAdManager.ClientGAMServerModel;
import se.obmevo.corbit.client.layout.component.CorbitLayoutFTPActionConnection;
import se.obmevo.corbit.client.layout.component.CorbitLayoutFTPSourceConnection;
import se.obmevo.corbit.client.layout.component.CorbitLayoutMacroBrowseFolderTextField;
import se.obmevo.corbit.client.layout.component.CorbitLayoutMacroTextField;
import se.obmevo.corbit.client.layout.component.CorbitLayoutTextArea;
import se.obmevo.corbit.client.layout.component.CorbitLayoutTextField;
import se.obmevo.corbit.client.layout.component.CorbitLayoutToggleSwitch;
import se.obmevo.corbit.client.layout.model.CorbitLayoutFTPActionConnectionModel;
import se.obmevo.corbit.client.layout.model.CorbitLayoutFTPSourceConnectionModel;
import se.obmevo.corbit.client.portfolio.ClientPortfolioServerModel;
import se.obmevo.corbit.client.workflow.LayoutComponentType;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionFTPConnectionSetupPane;
import se.obmevo.corbit.client.workflowcomponent.source.setup.SourceFTPConnectionSetupPane;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.core.layout.LayoutTextAreaModel;
import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.core.layout.LayoutToggleSwitchModel;
import se.obmevo.external.IExternalTool;
import se.obmevo.fx.control.MacroBrowseTextField;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.fx.util.AlertUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

/**
 * Static helpers that bind setup components to transferable layout inputs and save configuration
 * models through the common server bridge.
 */
public class CorbitClientUtil {

	/**
	 * The first matching branch wins, so the order of these checks is part of the contract. If one
	 * listed type extends another that is tested later, moving it below its base type would send
	 * it to the base-type overload. Returns null when cmp is null or matches none of the types.
	 */
	public static TransferableInputNode registerGeneralTransferComponent(Node cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputKey, Node node) {
		if (cmp != null) {

			// Each branch casts so that overload resolution picks the typed
			// registerTransferComponent; passing the bare Node would not compile against any of
			// them.
			if (cmp instanceof ActionFTPConnectionSetupPane) {
				return registerTransferComponent((ActionFTPConnectionSetupPane) cmp, pnlSetup, strInputKey, node);
			} else

			if (cmp instanceof SourceFTPConnectionSetupPane) {
				return registerTransferComponent((SourceFTPConnectionSetupPane) cmp, pnlSetup, strInputKey, node);
			} else

			if (cmp instanceof MacroBrowseTextField) {
				return registerTransferComponent((MacroBrowseTextField) cmp, pnlSetup, strInputKey, node);
			} else

			if (cmp instanceof MacroTextField) {
				return registerTransferComponent((MacroTextField) cmp, pnlSetup, strInputKey, node);
			} else

			if (cmp instanceof TextArea) {
				return registerTransferComponent((TextArea) cmp, pnlSetup, strInputKey, node);
			} else

			if (cmp instanceof TextField) {
				return registerTransferComponent((TextField) cmp, pnlSetup, strInputKey, node);
			} else

			if (cmp instanceof ToggleSwitch) {
				return registerTransferComponent((ToggleSwitch) cmp, pnlSetup, strInputKey, node);
			}
		}
		return null;
	}

	/**
	 * Copies the layout component template, registers it as a transferable input, then mirrors the
	 * pane's server address and prompt into its model.
	 */
	@SuppressWarnings("rawtypes")
	private static TransferableInputNode registerTransferComponent(ActionFTPConnectionSetupPane cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputKey, Node node) {
		TransferableInputNode input = null;
		try {
			CorbitLayoutFTPActionConnection cmpTransfer = (CorbitLayoutFTPActionConnection) LayoutComponentType.FTP_ACTION_CONNECTION.getComponent().copyLayoutComponent();
			// The registered node defaults to the component itself when no separate node is given.
			// The label here is the localized "serverConnection" text rather than a prompt,
			// because the whole setup pane is transferred, not a single field.
			input = TransferUtil.registerTransferableNode(pnlSetup, node == null ? cmp : node, strInputKey, TextUtil.get("serverConnection"), cmpTransfer);

			((CorbitLayoutFTPActionConnectionModel) cmpTransfer.getLayoutModel()).setServerAddressText(cmp.getServerAddress());
			((CorbitLayoutFTPActionConnectionModel) cmpTransfer.getLayoutModel()).setServerAddressPrompt(cmp.getTextFieldServerAddress().getPromptText());

			// The listeners only fire on later changes, which is why the current values are copied
			// into the model just above. Without that copy the model keeps the template's values
			// until the user edits the field. The listeners are never removed here, so cmpTransfer
			// stays reachable for as long as the text field is.
			cmp.getTextFieldServerAddress().promptTextProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				((CorbitLayoutFTPActionConnectionModel) cmpTransfer.getLayoutModel()).setServerAddressPrompt((String) newValue);
			}));

			cmp.getTextFieldServerAddress().textProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				((CorbitLayoutFTPActionConnectionModel) cmpTransfer.getLayoutModel()).setServerAddressText((String) newValue);
			}));
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | IOException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
			// On failure the stack trace is printed and the result is still returned. It is null
			// if the copy or registration failed. It is non-null if the failure came after
			// registration, in which case the model may not be fully synced.
			e.printStackTrace();
		}
		return input;
	}

	@SuppressWarnings("rawtypes")
	private static TransferableInputNode registerTransferComponent(SourceFTPConnectionSetupPane cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputKey, Node node) {
		TransferableInputNode input = null;
		try {
			CorbitLayoutFTPSourceConnection cmpTransfer = (CorbitLayoutFTPSourceConnection) LayoutComponentType.FTP_SOURCE_CONNECTION.getComponent().copyLayoutComponent();
			// Same shape as the action-connection variant, but for the source-side pane and model
			// types.
			input = TransferUtil.registerTransferableNode(pnlSetup, node == null ? cmp : node, strInputKey, TextUtil.get("serverConnection"), cmpTransfer);

			((CorbitLayoutFTPSourceConnectionModel) cmpTransfer.getLayoutModel()).setServerAddressText(cmp.getServerAddress());
			((CorbitLayoutFTPSourceConnectionModel) cmpTransfer.getLayoutModel()).setServerAddressPrompt(cmp.getTextFieldServerAddress().getPromptText());

			cmp.getTextFieldServerAddress().promptTextProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				((CorbitLayoutFTPSourceConnectionModel) cmpTransfer.getLayoutModel()).setServerAddressPrompt((String) newValue);
			}));

			cmp.getTextFieldServerAddress().textProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				((CorbitLayoutFTPSourceConnectionModel) cmpTransfer.getLayoutModel()).setServerAddressText((String) newValue);
			}));
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | IOException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return input;
	}

	@SuppressWarnings("rawtypes")
	private static TransferableInputNode registerTransferComponent(MacroBrowseTextField cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputKey, Node node) {
		TransferableInputNode input = null;
		try {
			CorbitLayoutMacroBrowseFolderTextField cmpTransfer = (CorbitLayoutMacroBrowseFolderTextField) LayoutComponentType.MACRO_BROWSE_FOLDER_TEXT_FIELD.getComponent().copyLayoutComponent();
			// The field's current prompt text doubles as the label of the transferable input.
			input = TransferUtil.registerTransferableNode(pnlSetup, node == null ? cmp : node, strInputKey, cmp.getPromptText(), cmpTransfer);

			((LayoutTextFieldModel) cmpTransfer.getLayoutModel()).setPromptText(cmp.getPromptText());
			((LayoutTextFieldModel) cmpTransfer.getLayoutModel()).setText(cmp.getText());

			cmp.promptTextProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				((LayoutTextFieldModel) cmpTransfer.getLayoutModel()).setPromptText((String) newValue);
			}));

			cmp.textProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				((LayoutTextFieldModel) cmpTransfer.getLayoutModel()).setText((String) newValue);
			}));
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | IOException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return input;
	}

	@SuppressWarnings("rawtypes")
	private static TransferableInputNode registerTransferComponent(MacroTextField cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputReferenceUID, Node node) {
		TransferableInputNode input = null;
		try {
			CorbitLayoutMacroTextField cmpTransfer = (CorbitLayoutMacroTextField) LayoutComponentType.MACRO_TEXT_FIELD.getComponent().copyLayoutComponent();
			input = TransferUtil.registerTransferableNode(pnlSetup, node == null ? cmp : node, strInputReferenceUID, cmp.getPromptText(), cmpTransfer);

			((LayoutTextFieldModel) cmpTransfer.getLayoutModel()).setPromptText(cmp.getPromptText());
			((LayoutTextFieldModel) cmpTransfer.getLayoutModel()).setText(cmp.getText());

			cmp.promptTextProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				((LayoutTextFieldModel) cmpTransfer.getLayoutModel()).setPromptText((String) newValue);
			}));

			cmp.textProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				((LayoutTextFieldModel) cmpTransfer.getLayoutModel()).setText((String) newValue);
			}));
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | IOException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return input;
	}

	@SuppressWarnings("rawtypes")
	private static TransferableInputNode registerTransferComponent(TextArea cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputKey, Node node) {
		TransferableInputNode input = null;
		try {
			CorbitLayoutTextArea cmpTransfer = (CorbitLayoutTextArea) LayoutComponentType.TEXT_AREA.getComponent().copyLayoutComponent();
			input = TransferUtil.registerTransferableNode(pnlSetup, node == null ? cmp : node, strInputKey, cmp.getPromptText(), cmpTransfer);

			((LayoutTextAreaModel) cmpTransfer.getLayoutModel()).setPromptText(cmp.getPromptText());
			((LayoutTextAreaModel) cmpTransfer.getLayoutModel()).setText(cmp.getText());

			cmp.promptTextProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				((LayoutTextAreaModel) cmpTransfer.getLayoutModel()).setPromptText((String) newValue);
			}));

			cmp.textProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				((LayoutTextAreaModel) cmpTransfer.getLayoutModel()).setText((String) newValue);
			}));
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | IOException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return input;
	}

	@SuppressWarnings("rawtypes")
	private static TransferableInputNode registerTransferComponent(TextField cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputKey, Node node) {
		TransferableInputNode input = null;
		try {
			CorbitLayoutTextField cmpTransfer = (CorbitLayoutTextField) LayoutComponentType.TEXT_FIELD.getComponent().copyLayoutComponent();
			input = TransferUtil.registerTransferableNode(pnlSetup, node == null ? cmp : node, strInputKey, cmp.getPromptText(), cmpTransfer);

			((LayoutTextFieldModel) cmpTransfer.getLayoutModel()).setPromptText(cmp.getPromptText());
			((LayoutTextFieldModel) cmpTransfer.getLayoutModel()).setText(cmp.getText());

			cmp.promptTextProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				((LayoutTextFieldModel) cmpTransfer.getLayoutModel()).setPromptText((String) newValue);
			}));

			cmp.textProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				((LayoutTextFieldModel) cmpTransfer.getLayoutModel()).setText((String) newValue);
			}));
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | IOException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return input;
	}

	@SuppressWarnings("rawtypes")
	private static TransferableInputNode registerTransferComponent(ToggleSwitch cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputKey, Node node) {
		TransferableInputNode input = null;
		try {
			CorbitLayoutToggleSwitch cmpTransfer = (CorbitLayoutToggleSwitch) LayoutComponentType.TOGGLE_SWITCH.getComponent().copyLayoutComponent();
			// A toggle switch has no prompt, so its own text is used as the label.
			input = TransferUtil.registerTransferableNode(pnlSetup, node == null ? cmp : node, strInputKey, cmp.getText(), cmpTransfer);

			((LayoutToggleSwitchModel) cmpTransfer.getLayoutModel()).setSelected(cmp.isSelected());
			((LayoutToggleSwitchModel) cmpTransfer.getLayoutModel()).setText(cmp.getText());

			// selectedProperty holds a Boolean, which is unboxed by the cast; the model is kept in
			// step with every toggle.
			cmp.selectedProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				((LayoutToggleSwitchModel) cmpTransfer.getLayoutModel()).setSelected((boolean) newValue);
			}));

			cmp.textProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				((LayoutToggleSwitchModel) cmpTransfer.getLayoutModel()).setText((String) newValue);
			}));
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | NoSuchMethodException | SecurityException | InvocationTargetException | IOException e) {
			e.printStackTrace();
		}
		return input;
	}

	/**
	 * Sends the model to the server and rebuilds a client-side model from the first child of the
	 * first savedModel element in the response. The manager is updated with that rebuilt model,
	 * not with the argument, so callers should keep the returned object. Returns null with no
	 * alert when the response has no such element. On a transport or parse error it shows a
	 * warning naming the model and also returns null.
	 */
	public static CargoServerModel saveCargoServerToBackend(CargoServerModel mod) {
		CorbitServerResponse response = null;
		CargoServerModel modSaved = null;
		try {
			response = ServerBridge.getCommonInstance().doSave(mod);
			// //savedModel matches at any depth, and [1] takes only the first child element, so
			// any further children are ignored.
			Element elMod = (Element) StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
			if (elMod != null) {
				modSaved = new ClientCargoServerModel();
				modSaved.setXML(elMod);
				getCargoServerManager().change(modSaved);
			}
			elMod = null;
		} catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveCargoServerError", new String[] { mod.getName(), e.getLocalizedMessage() })).showWarning();
		}
		response = null;
		return modSaved;
	}

	/**
	 * Same flow as the Cargo server save, but it builds a plain IPTCModel from the response.
	 */
	public static IPTCModel saveCustomizedIPTCToBackend(IPTCModel mod) {
		CorbitServerResponse response = null;
		IPTCModel modSaved = null;
		try {
			response = ServerBridge.getCommonInstance().doSave(mod);
			Element elMod = (Element) StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
			if (elMod != null) {
				modSaved = new IPTCModel();
				modSaved.setXML(elMod);
				getCustomIPTCManager().change(modSaved);
			}
			elMod = null;
		} catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveIPTCError", new String[] { mod.getName(), e.getLocalizedMessage() })).showWarning();
		}
		response = null;
		return modSaved;
	}

	/**
	 * Same flow as the Cargo server save, but it builds a plain XMPModel from the response.
	 */
	public static XMPModel saveCustomizedXMPToBackend(XMPModel mod) {
		CorbitServerResponse response = null;
		XMPModel modSaved = null;
		try {
			response = ServerBridge.getCommonInstance().doSave(mod);
			Element elMod = (Element) StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
			if (elMod != null) {
				modSaved = new XMPModel();
				modSaved.setXML(elMod);
				getCustomXMPManager().change(modSaved);
			}
			elMod = null;
		} catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveXMPError", new String[] { mod.getName(), e.getLocalizedMessage() })).showWarning();
		}
		response = null;
		return modSaved;
	}

	@SuppressWarnings("unchecked")
	public static <T extends IExternalTool> void saveExternalToolSetupToBackend(T mod) throws InstantiationException, IllegalAccessException {
		CorbitServerResponse response = null;
		try {
			response = ServerBridge.getCommonInstance().doSaveExternalToolSetup(mod);
			// The tool is identified by its external tool ID rather than by a rebuilt model
			// object.
			getExternalToolManager().change(mod.getExternalToolID(), (Element) StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE), true, true, true);
		} catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveIntegrationToolSetupError", new String[] { mod.getExternalToolName(), e.getLocalizedMessage() })).showWarning();
		}
		response = null;
	}

	/**
	 * Same flow as the Cargo server save, but it builds the client-side GAM server model.
	 */
	public static GAMServerModel saveGAMServerToBackend(GAMServerModel mod) {
		CorbitServerResponse response = null;
		GAMServerModel modSaved = null;
		try {
			response = ServerBridge.getCommonInstance().doSave(mod);
			Element elMod = (Element) StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
			if (elMod != null) {
				modSaved = new ClientGAMServerModel();
				modSaved.setXML(elMod);
				getGAMServerManager().change(modSaved);
			}
			elMod = null;
		} catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveGAMServerError", new String[] { mod.getName(), e.getLocalizedMessage() })).showWarning();
		}
		response = null;
		return modSaved;
	}

	/**
	 * Same flow as the Cargo server save, but it builds the client-side Portfolio server model.
	 */
	public static PortfolioServerModel savePortfolioServerToBackend(PortfolioServerModel mod) {
		CorbitServerResponse response = null;
		PortfolioServerModel modSaved = null;
		try {
			response = ServerBridge.getCommonInstance().doSave(mod);
			Element elMod = (Element) StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
			if (elMod != null) {
				modSaved = new ClientPortfolioServerModel();
				modSaved.setXML(elMod);
				getPortfolioServerManager().change(modSaved);
			}
			elMod = null;
		} catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSavePortfolioServerError", new String[] { mod.getName(), e.getLocalizedMessage() })).showWarning();
		}
		response = null;
		return modSaved;
	}

	/**
	 * Has no error handling: any runtime failure from the bridge propagates to the caller. The
	 * response is discarded, so the caller gets no confirmation of what the server stored.
	 */
	public static void saveServerConfigValueToBackend(Map<String, String> mapIDValue) {
		CorbitServerResponse response = null;
		response = ServerBridge.getCommonInstance().doSaveServerConfigValue(mapIDValue);
		response = null;
	}

	/**
	 * Same flow as the Cargo server save, but it builds a plain SMTPModel from the response.
	 */
	public static SMTPModel saveSMTPToBackend(SMTPModel mod) {
		CorbitServerResponse response = null;
		SMTPModel modSaved = null;
		try {
			response = ServerBridge.getCommonInstance().doSave(mod);
			Element elMod = (Element) StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
			if (elMod != null) {
				modSaved = new SMTPModel();
				modSaved.setXML(elMod);
				getSMTPManager().change(modSaved);
			}
			elMod = null;
		} catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveSMTPError", new String[] { mod.getName(), e.getLocalizedMessage() })).showWarning();
		}
		response = null;
		return modSaved;
	}

}
