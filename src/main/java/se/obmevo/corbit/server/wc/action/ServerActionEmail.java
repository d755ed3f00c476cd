/*
 * Sends one email per workflow item as a server-side action. executeAction resolves the source
 * file, gathers attachments through getAttachmentFiles, loads the SMTP settings matching
 * getSMTPVCID, renders the subject, body and recipient fields as macros against the handler and
 * item, logs a summary and passes everything to CorbitServerUtil.sendEmail. Any exception inside
 * the try block is logged as SEVERE and rethrown as a WorkflowRuntimeException, and
 * ServerActionUtil.postHandling runs in the finally block whether sending succeeded or not.
 * AttachmentRename pairs each attachment file with the name it should carry in the message.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.EmailAttachmentModel;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionEmailModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;

public class ServerActionEmail
extends ActionEmailModel
implements ServerAction
{

	private static final long serialVersionUID = 1L;

	public ServerActionEmail () { }

	/* (non-Javadoc)
	 * @see ServerAction#executeAction(HandlingModel, ItemQueue)
	 */
	public boolean executeAction(HandlingModel handler, ItemQueue iq)
	throws
		WorkflowRuntimeException,
		IOException, InterruptedException, MessagingException,
		XPathExpressionException, IllegalArgumentException, ParseException
	{

		// Resolved before the try block, so an exception here propagates unchanged, without the
		// SEVERE log, the wrapping or the post-handling.
		FTFile fileSource = getSourceFile( this, handler, iq.getItem() );

		AttachmentRename[] rgAttachment = null;
		IFileItem[] rgfileAttachment = null;
		String[] rgstrAttRename = null;

		int i, iM;

		String strServer = null;
		int iPort = 25;
		boolean fSSL = false;
		boolean fTLS = false;
		SMTPModel smtp = null;

		String strUser = null;
		String strPassword = null;
		String strFromName = null;
		String strFromEmail = null;

		String
			strSubject = null,
			strMessage = null;

		Collection<String>
			lstTo = null,
			lstCC = null,
			lstBCC = null;

		try {

			// Do the pre-handling (logging etc.)
			ServerActionUtil.preHandling( this, handler, iq, fileSource );

			// Get attachments
			rgAttachment =
				getAttachmentFiles( handler, fileSource, iq.getItem() );
			// sendEmail takes files and names separately, so the pairs are split into two parallel
			// arrays where index i of each belongs to the same attachment; an attachment with no
			// rename gets "" because getRename never returns null.
			rgfileAttachment = new IFileItem[ rgAttachment.length ];
			rgstrAttRename = new String[ rgAttachment.length ];
			for ( i = 0, iM = rgAttachment.length; i < iM; i++ ) {
				rgfileAttachment[ i ] = rgAttachment[ i ].getFile();
				rgstrAttRename[ i ] = rgAttachment[ i ].getRename();
			}

			smtp = CorbitServer.getSMTPManager().getDataWithVCID(
				getSMTPVCID() );
			// This exception is caught by the catch below and wrapped again, so the caller sees a
			// WorkflowRuntimeException whose cause is this one.
			if ( smtp == null )
				throw new WorkflowRuntimeException(
					WorkflowRuntimeError.UNKNOWN_ERROR,"" );

			strServer = smtp.getHost();
			iPort = smtp.getPort();
			fSSL = smtp.getSSL();
			fTLS = smtp.getTLS();
			strUser = smtp.getUser();
			strPassword = new String( smtp.getPassword() );
			strFromName = smtp.getSenderName();
			strFromEmail = smtp.getSenderEmail();

			strSubject = CorbitMacroUtil.renderMacroString(
				getEmailSubject(),
				handler, iq.getItem() );

			strMessage = CorbitMacroUtil.renderMacroString(
				getEmailBody(),
				handler, iq.getItem() );

			// Each recipient field is rendered first and then split by LUtil.separateList with
			// both comma and semicolon as separators, so either may be used between addresses.
			lstTo = LUtil.separateList(
				CorbitMacroUtil.renderMacroString(
					getSendTo(),
					handler, iq.getItem() ),
				new String[]{ ",",";" }, true, true );
			lstCC = LUtil.separateList(
				CorbitMacroUtil.renderMacroString(
					getSendCC(),
					handler, iq.getItem() ),
				new String[]{ ",",";" }, true, true );
			lstBCC = LUtil.separateList(
				CorbitMacroUtil.renderMacroString(
					getSendBCC(),
					handler, iq.getItem() ),
				new String[]{ ",",";" }, true, true );

			// The logged summary holds the server settings, user, sender and subject; the
			// password, body and recipient lists are left out.
			log(
				Level.FINE,
				LUtil.logWrapCollapsible(
					"Sending email.",
					"<table class=\"table table-sm\"><tbody>" +
					"<tr><th>Server</th><td>"
						+ strServer
						+ "</td></tr>" +
					"<tr><th>Port</th><td>"
						+ iPort
						+ "</td></tr>" +
					"<tr><th>SSL</th><td>"
						+ fSSL
						+ "</td></tr>" +
					"<tr><th>TLS</th><td>"
						+ fTLS
						+ "</td></tr>" +
					"<tr><th>User</th><td>"
						+ strUser
						+ "</td></tr>" +
					"<tr><th>From</th><td>"
						+ strFromName
						+ ", "
						+ strFromEmail
						+ "</td></tr>" +
					"<tr><th>Subject</th><td>"
						+ strSubject )
					);

			// The second-to-last argument marks the body as HTML when "<html" appears anywhere in
			// it regardless of case: "Hi <HTML>..." gives true, "Hello" gives false.
			CorbitServerUtil.sendEmail(
				strServer,
				iPort,
				fSSL,
				fTLS,
				strUser,
				strPassword,
				strFromName,
				strFromEmail,
				strSubject,
				strMessage,
				lstTo,
				lstCC,
				lstBCC,
				rgfileAttachment,
				rgstrAttRename,
				strMessage.toLowerCase().indexOf(
					"<html" ) >= 0,
				getTemporaryLogger() );

		} catch ( Exception e ) {
			// Every exception from the try block, including the missing-SMTP one, ends up here and
			// leaves as a WorkflowRuntimeException with UNKNOWN_ERROR and the original as cause.
			log(
				Level.SEVERE,
				"Error sending email",
				e );
			throw new WorkflowRuntimeException(
				WorkflowRuntimeError.UNKNOWN_ERROR,
				e );
		} finally {

			// Do the post-handling (logging etc.)
			ServerActionUtil.postHandling(
				this,
				handler,
				iq, fileSource );

		}

		fileSource = null;
		rgAttachment = null;
		rgfileAttachment = null;
		rgstrAttRename = null;
		smtp = null;

		strServer = null;
		strUser = null;
		strPassword = null;
		strFromName = null;
		strFromEmail = null;

		strSubject = null;
		strMessage = null;

		lstTo = null;
		lstCC = null;
		lstBCC = null;

		// Reached only when no exception escaped, so a completed call always reports true.
		return true;
	}

	/**
	 * Collects attachments in order: first every configured EmailAttachmentModel entry, then, if
	 * enabled, the current input. Each entry's rendered path is split on ';' and paired by
	 * position with its rendered rename, also split on ';'; for example paths "a.pdf;b.pdf" with
	 * rename "x.pdf" give a.pdf named x.pdf and b.pdf with "". An exception in one entry logs a
	 * warning and drops that entry's remaining paths, but files already added from it stay.
	 */
	private AttachmentRename[] getAttachmentFiles(
		HandlingModel handler,
		FTFile fileSource,
		IItemWrapper item )
	throws
		IOException, MessagingException, InterruptedException
	{

		IFileItem fileTmp = null;

		List<AttachmentRename> vAtt = new ArrayList<AttachmentRename>();
		List<File> vFileTmp = null;

		AttachmentRename[] rgRes = null;

		int
			i,
			iM;

		StringTokenizer tokenAttList = null;
		String strFile = null;
		StringTokenizer tokenRenameList = null;
		String strRename = null;
		for (
			EmailAttachmentModel att : getAttachments()
			)
		{
			try {
				tokenAttList = new StringTokenizer(
					CorbitMacroUtil.renderMacroString(
						att.getPath(),
						handler,
						item ),
					";" );
				tokenRenameList = new StringTokenizer(
					CorbitMacroUtil.renderMacroString(
						att.getRename(),
						handler,
						item ),
					";" );
				while ( tokenAttList.hasMoreElements() ) {
					strFile = tokenAttList.nextToken();
					// Get the rename value, if possible
					strRename = "";
					// Once the rename list runs out, nextToken throws NoSuchElementException,
					// which is swallowed so the file keeps "" as its name.
					try {
						strRename = tokenRenameList.nextToken();
					} catch ( Exception e ) {
						;
					}
					// Add the attachment
					fileTmp = new FTFile( strFile );
					// Paths that do not exist are skipped without any log entry.
					if ( fileTmp != null && fileTmp.fileExists() )
						vAtt.add( new AttachmentRename(
							fileTmp,
							strRename ) );
				}

			} catch ( Exception e ) {
				log(
					Level.WARNING,
					"Could not add attachment "
						+ LUtil.string2safeXMLLog( att.getPath() ),
					e );
			}
		}

		if ( getAttachCurrentFile() ) {

			// A file input is attached under the rendered getCurrentFileNameChange; if rendering
			// fails it is still attached, with "" as its name, after a warning.
			if ( fileSource != null ) {

				// The input from the previous action was a file
				if ( fileSource.fileExists() ) {
					try {
						vAtt.add(
							new AttachmentRename(
								fileSource,
								CorbitMacroUtil.renderMacroString(
									getCurrentFileNameChange(),
									handler,
									item ) ) );
					} catch ( Exception e ) {
						log( Level.WARNING,
							"Could not add source file with rename "
								+ LUtil.string2safeXMLLog(
									getCurrentFileNameChange() ),
							e );
						vAtt.add(
							new AttachmentRename(
								fileSource,
								"" ) );
					}
				}

			} else if ( handler != null && handler.getEmail() != null ) {

				// The input from the previous action was an e-mail, get all
				// the local attachments
				vFileTmp = handler.getLocalAttachments();
				// For an email input each local attachment is added with no rename; a null list
				// counts as empty.
				for (
					i = 0, iM = vFileTmp == null ? 0 : vFileTmp.size();
					i < iM; i++
					)
				{
					vAtt.add(
						new AttachmentRename(
							new FTFile( vFileTmp.get( i ) ),
							"" ) );
				}
			}
		}

		rgRes = new AttachmentRename[ vAtt.size() ];
		for ( i = 0, iM = vAtt.size(); i < iM; i++ )
			rgRes[ i ] = vAtt.get( i );

		fileTmp = null;
		vAtt = null;
		vFileTmp = null;
		tokenAttList = null;
		strFile = null;
		tokenRenameList = null;
		strRename = null;
		return rgRes;
	}

	/**
	 * Immutable pair of an attachment file and its name in the message; getRename turns a null
	 * name into "" so callers never see null.
	 */
	private static class AttachmentRename {
		private IFileItem mfile;
		private String mstrRename;
		public AttachmentRename( IFileItem file, String strRename ) {
			mfile = file;
			mstrRename = strRename;
		}
		public IFileItem getFile() { return mfile; }
		public String getRename() {
			return mstrRename == null ? "" : mstrRename;
		}
	}

}
