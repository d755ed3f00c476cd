/*
 * Edits a send-email workflow action. A grid stacks name and description, then a mail section with
 * the SMTP server choice, To, CC, BCC, subject and body, then a collapsed attachments section.
 * dataModelChanged copies an ActionEmailModel into these controls, and updateToDataModel copies
 * them back in the same field order. Each input is built lazily on first access and wires its
 * changes to the shared invalidation listener, so any edit fires it. The attachments title is
 * rebound to the current attachment count.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.EmailAttachmentPane;
import se.obmevo.corbit.client.SMTPComboBox;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionEmailModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.wcomponent.action.ActionEmailModel;
import se.obmevo.fx.control.MacroTextArea;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class ActionEmailPane extends AActionSetupPane
{

	@Override
	protected Pane createContentPane()
	{
		// The vertical gap of 8 separates the three rows added in fillContent, and the max sizes
		// let the grid fill its parent.
		GridPane pnl = new GridPane();
		pnl.setVgap(8);
		pnl.setMaxWidth(Double.MAX_VALUE);
		pnl.setMaxHeight(Double.MAX_VALUE);
		
		return pnl;
	}

	@Override
	public AWorkflowActionModel createModel()
	{
		return new ClientActionEmailModel();
	}
	
	@Override
	protected void dataModelChanged(AWorkflowActionModel mod)
	{
		// The attachment pane receives the model itself, while the other controls are set from its
		// field values.
		getPaneAttachment().setModel((ActionEmailModel)mod);
		
		getComboSMTP().setSelectedVCID(((ActionEmailModel)mod).getSMTPVCID());
		getInputSendTo().setText(((ActionEmailModel)mod).getSendTo());
		getInputSendCC().setText(((ActionEmailModel)mod).getSendCC());
		getInputSendBCC().setText(((ActionEmailModel)mod).getSendBCC());
		getInputEmailSubject().setText(((ActionEmailModel)mod).getEmailSubject());
		getInputEmailBody().setText(((ActionEmailModel)mod).getEmailBody());
		
		// Base handling runs only after every control holds the new values.
		super.dataModelChanged(mod);
	}
	
	/**
	 * Row 0 holds name and description, row 1 the mail section, which also takes the spare height,
	 * and row 2 the attachments; all three grow horizontally.
	 */
	@Override
	protected void fillContent(Pane pnlContent)
	{
		((GridPane)pnlContent).add(getNameAndDescription(), 0, 0);
		GridPane.setHgrow(getNameAndDescription(), Priority.ALWAYS);
		((GridPane)pnlContent).add(getPaneMC(), 0, 1);
		GridPane.setVgrow(getPaneMC(), Priority.ALWAYS);
		GridPane.setHgrow(getPaneMC(), Priority.ALWAYS);
		((GridPane)pnlContent).add(getPaneAttachmentContainer(), 0, 2);
		GridPane.setHgrow(getPaneAttachmentContainer(), Priority.ALWAYS);
	}
	
	/**
	 * Built once; each new selection fires the invalidation listener.
	 */
	private SMTPComboBox getComboSMTP()
	{
		if (mcmbSMTP == null)
		{
			mcmbSMTP = new SMTPComboBox();
			mcmbSMTP.valueProperty().addListener(getInvalidationListener());
		}
		
		return mcmbSMTP;
	}
	
	@Override
	protected String getDefaultNameFromUI()
	{
		final StringBuilder sbName = new StringBuilder(TextUtil.get("sendEmail"));
		return sbName.toString();
	}
	
	private Label getLabelEmailBody()
	{
		if (mlblEmailBody == null)
		{
			mlblEmailBody = new Label(TextUtil.get("emailBody"));
		}
		
		return mlblEmailBody;
	}
	
	private Label getLabelEmailSubject()
	{
		if (mlblEmailSubject == null)
		{
			mlblEmailSubject = new Label(TextUtil.get("emailSubject"));
		}
		
		return mlblEmailSubject;
	}
	
	private Label getLabelSendBCC()
	{
		if (mlblSendBCC == null)
		{
			mlblSendBCC = new Label(TextUtil.get("emailSendBCC"));
		}
		
		return mlblSendBCC;
	}
	
	private Label getLabelSendCC()
	{
		if (mlblSendCC == null)
		{
			mlblSendCC = new Label(TextUtil.get("emailSendCC"));
		}
		
		return mlblSendCC;
	}
	
	private Label getLabelSendTo()
	{
		if (mlblSendTo == null)
		{
			mlblSendTo = new Label(TextUtil.get("emailSendTo"));
		}
		
		return mlblSendTo;
	}
	
	/**
	 * The body area uses the full macro list, may grow in both directions, and each text change
	 * fires the invalidation listener.
	 */
	private MacroTextArea getInputEmailBody()
	{
		if (mtaEmailBody == null)
		{
			mtaEmailBody = new MacroTextArea(CorbitClientUtil.getMacroListFull());
			mtaEmailBody.setMaxWidth(Double.MAX_VALUE);
			mtaEmailBody.setMaxHeight(Double.MAX_VALUE);
			mtaEmailBody.textProperty().addListener(getInvalidationListener());
		}
		
		return mtaEmailBody;
	}
	
	/**
	 * Subject, BCC, CC and To are built the same way: a macro text field with the full macro list,
	 * stretched to the column width, whose text changes fire the invalidation listener.
	 */
	private MacroTextField getInputEmailSubject()
	{
		if (mtfEmailSubject == null)
		{
			mtfEmailSubject = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfEmailSubject.setMaxWidth(Double.MAX_VALUE);
			mtfEmailSubject.textProperty().addListener(getInvalidationListener());
		}
		
		return mtfEmailSubject;
	}
	
	private MacroTextField getInputSendBCC()
	{
		if (mtfSendBCC == null)
		{
			mtfSendBCC = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfSendBCC.setMaxWidth(Double.MAX_VALUE);
			mtfSendBCC.textProperty().addListener(getInvalidationListener());
		}
		
		return mtfSendBCC;
	}
	
	private MacroTextField getInputSendCC()
	{
		if (mtfSendCC == null)
		{
			mtfSendCC = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfSendCC.setMaxWidth(Double.MAX_VALUE);
			mtfSendCC.textProperty().addListener(getInvalidationListener());
		}
		
		return mtfSendCC;
	}
	
	private MacroTextField getInputSendTo()
	{
		if (mtfSendTo == null)
		{
			mtfSendTo = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfSendTo.setMaxWidth(Double.MAX_VALUE);
			mtfSendTo.textProperty().addListener(getInvalidationListener());
		}
		
		return mtfSendTo;
	}
	
	/**
	 * Built once; its change timestamp fires the invalidation listener and also drives the
	 * container title.
	 */
	private EmailAttachmentPane getPaneAttachment()
	{
		if (mpnlAttachment == null)
		{
			mpnlAttachment = new EmailAttachmentPane();
			mpnlAttachment.latestChangeTimeProperty().addListener(getInvalidationListener());
		}
		
		return mpnlAttachment;
	}
	/**
	 * Starts collapsed, and its title is recomputed on each attachment change; for example, three
	 * attachments give the localized attachments text followed by " # 3".
	 */
	private TitledPane getPaneAttachmentContainer()
	{
		if (mpnlAttachmentContainer == null)
		{
			mpnlAttachmentContainer = new TitledPane();
			mpnlAttachmentContainer.setContent(getPaneAttachment());
			mpnlAttachmentContainer.setText(TextUtil.get("attachments"));
			mpnlAttachmentContainer.textProperty().bind(Bindings.
					createStringBinding(() -> new StringBuilder(String.valueOf(TextUtil.get("attachments")))
					.append(" # ")
					.append(getPaneAttachment().getAttachmentCount())
					.toString(), getPaneAttachment().latestChangeTimeProperty()));
			mpnlAttachmentContainer.setExpanded(false);
		}
		return mpnlAttachmentContainer;
	}
	
	/**
	 * This is a two-column grid. Row 0 holds the SMTP combo across both columns. Rows 1 to 4 pair
	 * labels with the To, CC, BCC and subject inputs, and the inputs grow horizontally. Row 5
	 * holds the body label and row 6 the body area, both spanning two columns, with the area
	 * taking the spare height. iRow advances only on the input line, so each label and its input
	 * share a row.
	 */
	private GridPane getPaneMC()
	{
		if (mpnlMC == null)
		{
			mpnlMC = new GridPane();
			mpnlMC.setVgap(8);
			mpnlMC.setHgap(8);
			
			int iRow = 0;
			mpnlMC.add(getComboSMTP(), 0, iRow++, 2, 1);
			
			mpnlMC.add(getLabelSendTo(), 0, iRow, 1, 1);
			mpnlMC.add(getInputSendTo(), 1, iRow++, 1, 1);
			GridPane.setHgrow(getInputSendTo(), Priority.ALWAYS);
			
			mpnlMC.add(getLabelSendCC(), 0, iRow, 1, 1);
			mpnlMC.add(getInputSendCC(), 1, iRow++, 1, 1);
			GridPane.setHgrow(getInputSendCC(), Priority.ALWAYS);
			
			mpnlMC.add(getLabelSendBCC(), 0, iRow, 1, 1);
			mpnlMC.add(getInputSendBCC(), 1, iRow++, 1, 1);
			GridPane.setHgrow(getInputSendBCC(), Priority.ALWAYS);

			mpnlMC.add(getLabelEmailSubject(), 0, iRow, 1, 1);
			mpnlMC.add(getInputEmailSubject(), 1, iRow++, 1, 1);
			GridPane.setHgrow(getInputEmailSubject(), Priority.ALWAYS);
			// A top margin of 5 sets the subject row off from the recipient rows, and the body
			// label gets 13.
			GridPane.setMargin(getLabelEmailSubject(), new Insets(5,0,0,0));
			GridPane.setMargin(getInputEmailSubject(), new Insets(5,0,0,0));
			
			mpnlMC.add(getLabelEmailBody(), 0, iRow++, 2, 1);
			GridPane.setMargin(getLabelEmailBody(), new Insets(13,0,0,0));
			
			mpnlMC.add(getInputEmailBody(), 0, iRow++, 2, 1);
			GridPane.setHgrow(getInputEmailBody(), Priority.ALWAYS);
			GridPane.setVgrow(getInputEmailBody(), Priority.ALWAYS);
		}
		
		return mpnlMC;
	}
	
	@Override
	public List<String> getSupportedClassIDs()
	{
		return Arrays.asList("system.action.email");
	}
	
	/**
	 * Attachments are saved first, then the single fields; when no SMTP entry is selected, an
	 * empty VCID is stored instead of null. Base handling runs last.
	 */
	@Override
	protected void updateToDataModel(AWorkflowActionModel mod)
	{
		getPaneAttachment().saveToModel((ActionEmailModel)mod);

		((ActionEmailModel)mod).setSMTPVCID(getComboSMTP().getValue() == null ? "" : getComboSMTP().getValue().getVCID());
		((ActionEmailModel)mod).setSendTo(getInputSendTo().getText());
		((ActionEmailModel)mod).setSendCC(getInputSendCC().getText());
		((ActionEmailModel)mod).setSendBCC(getInputSendBCC().getText());
		((ActionEmailModel)mod).setEmailSubject(getInputEmailSubject().getText());
		((ActionEmailModel)mod).setEmailBody(getInputEmailBody().getText());
		
		super.updateToDataModel(mod);
	}
	
	/**
	 * The controls below stay null until their getter first creates them.
	 */
	private TitledPane mpnlAttachmentContainer;
	private EmailAttachmentPane mpnlAttachment;
	private GridPane mpnlMC;
	private SMTPComboBox mcmbSMTP;
	private Label mlblSendTo;
	private MacroTextField mtfSendTo;
	private Label mlblSendCC;
	private MacroTextField mtfSendCC;
	private Label mlblSendBCC;
	private MacroTextField mtfSendBCC;
	private Label mlblEmailSubject;
	private MacroTextField mtfEmailSubject;
	private Label mlblEmailBody;
	private MacroTextArea mtaEmailBody;
}
