/*
 * Holds an email action's settings as string properties: recipients (to, cc, bcc), subject, body,
 * the SMTP server reference, whether the current file is attached and under what changed name, and
 * a list of further attachments. Getters read each property with a default and setters write it
 * back. The attach flag is kept as the text "true" or "false".
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.EmailAttachmentModel;

/**
 * Email action: sends a mail (macros rendered) through an SMTP server, optionally with the current
 * file and the listed attachments.
 */
public class ActionEmailModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_ATTACHMENT_LIST = "attachmentList";
	public static final String P_ATTACH_CURRENT_FILE = "attachCurrentFile";
	public static final String P_CURRENT_FILE_NAME_CHANGE = "currentFileNameChange";
	public static final String P_EMAIL_BODY = "emailBody";
	public static final String P_EMAIL_SUBJECT = "emailSubject";
	public static final String P_SEND_BCC = "sendBCC";
	public static final String P_SEND_CC = "sendCC";
	public static final String P_SEND_TO = "sendTo";
	public static final String P_SMTP_VCID = "smtpVCID";

	public boolean getAttachCurrentFile() {
		// Only the exact text "true" counts; an absent property reads "false", and other text such
		// as "TRUE" or "yes" also gives false.
		return "true".equals(getModelProperty(P_ATTACH_CURRENT_FILE, "false"));
	}

	public List<EmailAttachmentModel> getAttachments() {
		// Attachments come from the inherited list store under P_ATTACHMENT_LIST; this class has
		// no setter for them.
		return getList(P_ATTACHMENT_LIST);
	}

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_EMAIL;
	}

	public String getCurrentFileNameChange() {
		return getModelProperty(P_CURRENT_FILE_NAME_CHANGE, "");
	}

	public String getEmailBody() {
		return getModelProperty(P_EMAIL_BODY, "");
	}

	public String getEmailSubject() {
		return getModelProperty(P_EMAIL_SUBJECT, "");
	}

	/**
	 * Recipient fields are returned as one stored string each; they are not split or checked here.
	 */
	public String getSendBCC() {
		return getModelProperty(P_SEND_BCC, "");
	}

	public String getSendCC() {
		return getModelProperty(P_SEND_CC, "");
	}

	public String getSendTo() {
		return getModelProperty(P_SEND_TO, "");
	}

	/**
	 * Returns the stored SMTP VCID text as it is; this class does not resolve it to a server.
	 */
	public String getSMTPVCID() {
		return getModelProperty(P_SMTP_VCID, "");
	}

	public void setAttachCurrentFile(boolean f) {
		setModelProperty(P_ATTACH_CURRENT_FILE, f ? "true" : "false", false);
	}

	public void setCurrentFileNameChange(String str) {
		setModelProperty(P_CURRENT_FILE_NAME_CHANGE, str, false);
	}

	public void setEmailBody(String str) {
		setModelProperty(P_EMAIL_BODY, str, false);
	}

	public void setEmailSubject(String str) {
		setModelProperty(P_EMAIL_SUBJECT, str, false);
	}

	public void setSendBCC(String str) {
		setModelProperty(P_SEND_BCC, str, false);
	}

	public void setSendCC(String str) {
		setModelProperty(P_SEND_CC, str, false);
	}

	public void setSendTo(String str) {
		setModelProperty(P_SEND_TO, str, false);
	}

	public void setSMTPVCID(String str) {
		setModelProperty(P_SMTP_VCID, str, false);
	}
}
