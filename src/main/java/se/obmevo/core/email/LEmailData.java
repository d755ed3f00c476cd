/*
 * Captures an email from a JavaMail message: setMessage copies headers, the read flag and size,
 * and on request walks the MIME tree with readPart, keeping the first plain and HTML body and
 * copying each attachment into a temporary directory created when first needed. close deletes
 * those copies and the directory. Message and folder are transient, so after serialization or
 * fromXML only the copied fields remain and isWeakReference turns true. Equality and hash code
 * rest on the object ID alone.
 */
package se.obmevo.core.email;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.IItemWrapper;

/**
 * An email read from a mail folder: its headers, bodies and attachments. Attachments are saved
 * to local files when the content is loaded, and removed again by close.
 */
public class LEmailData implements IItemWrapper, Serializable
{
	private static final long serialVersionUID = 1L;

	private transient Message mmsg;
	private transient Folder mfolder;
	private String mstrObjectID = "";
	private String mstrSubject = "";
	private String mstrFrom = "";
	private String mstrTo = "";
	private Date mdateSent;
	private String mstrBodyPlain = "";
	private String mstrBodyHTML = "";
	private boolean mfOriginalFlagSeen;
	private long mlSize;
	private final List<LEmailAttachment> mlstAttachment = new ArrayList<>();
	private File mfolderAttachment;

	/**
	 * The Message-ID header, or when the mail has none, an ID made of its date, sender and
	 * subject.
	 */
	public static String getEmailID(Message msg) throws MessagingException
	{
		// The fallback ID joins the sent time in milliseconds, 0 when missing, with the hex hash
		// of sender addresses plus subject, so mails with equal sender, subject and sent time
		// share one ID.
		String[] rgstr = msg.getHeader("Message-ID");
		if (rgstr != null && rgstr.length > 0 && !rgstr[0].trim().isEmpty())
			return rgstr[0].trim();
		return "noid-" + (msg.getSentDate() == null ? 0 : msg.getSentDate().getTime()) + "-"
				+ Integer.toHexString((String.valueOf(addresses(msg.getFrom())) + msg.getSubject()).hashCode());
	}

	/**
	 * Reads the message's headers and read flag, and with fLoadContent its bodies and
	 * attachments.
	 */
	public void setMessage(Message msg, boolean fLoadContent, StringBuffer strLog) throws MessagingException
	{
		mmsg = msg;
		mfolder = msg.getFolder();
		mstrObjectID = getEmailID(msg);
		// Captured before any content is read, so it reports the flag as found and can be handed
		// to LEmailUtil.resetSeenFlag.
		mfOriginalFlagSeen = msg.isSet(Flags.Flag.SEEN);
		mstrSubject = msg.getSubject() == null ? "" : msg.getSubject();
		mstrFrom = addresses(msg.getFrom());
		mstrTo = addresses(msg.getRecipients(Message.RecipientType.TO));
		// Falls back to the received date; both may be null, which getShortInfo, getLastModified
		// and toXML allow for.
		mdateSent = msg.getSentDate() != null ? msg.getSentDate() : msg.getReceivedDate();
		mlSize = msg.getSize();
		if (strLog != null)
			strLog.append("Email ").append(getShortInfo()).append("<br />");
		if (fLoadContent)
		{
			// Clearing first lets a second load start fresh, because readPart only fills a body
			// while it is still empty and appends to the attachment list.
			mlstAttachment.clear();
			mstrBodyPlain = "";
			mstrBodyHTML = "";
			try
			{
				readPart(msg, strLog);
			}
			catch (IOException e)
			{
				// IOException from reading parts or copying files is wrapped, so callers handle
				// only MessagingException.
				throw new MessagingException("Could not read the content of " + getShortInfo(), e);
			}
		}
	}

	private void readPart(Part part, StringBuffer strLog) throws MessagingException, IOException
	{
		String strFileName = part.getFileName();
		if (part.isMimeType("multipart/*"))
		{
			// Sub-parts are walked depth first in order, so the first text/plain and first
			// text/html leaves win and attachment numbering follows part order.
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++)
				readPart(mp.getBodyPart(i), strLog);
		}
		else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || strFileName != null)
		{
			// A part counts as an attachment when its disposition is attachment or it has any file
			// name, inline parts included.
			if (mfolderAttachment == null)
				mfolderAttachment = Files.createTempDirectory("email").toFile();
			// A nameless part is named attachmentN with N one above the count so far, and getName
			// drops any directory in a sent name.
			String strName = strFileName == null ? "attachment" + (mlstAttachment.size() + 1) : new File(strFileName).getName();
			// The index prefix keeps equal names apart: a second attachment named a.pdf is stored
			// as 1-a.pdf beside 0-a.pdf.
			File file = new File(mfolderAttachment, mlstAttachment.size() + "-" + strName);
			try (InputStream in = part.getInputStream())
			{
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			mlstAttachment.add(new LEmailAttachment(this, strName, file.getPath()));
			if (strLog != null)
				strLog.append("Attachment ").append(strName).append(" saved<br />");
		}
		else if (part.isMimeType("text/plain") && mstrBodyPlain.isEmpty())
			mstrBodyPlain = String.valueOf(part.getContent());
		else if (part.isMimeType("text/html") && mstrBodyHTML.isEmpty())
			mstrBodyHTML = String.valueOf(part.getContent());
	}

	private static String addresses(Address[] rgaddr)
	{
		StringBuilder str = new StringBuilder();
		// A null array yields an empty string; internet addresses add only the bare address,
		// without personal name, joined by a comma and space.
		for (int i = 0; rgaddr != null && i < rgaddr.length; i++)
		{
			if (str.length() > 0)
				str.append(", ");
			str.append(rgaddr[i] instanceof InternetAddress ? ((InternetAddress) rgaddr[i]).getAddress() : rgaddr[i].toString());
		}
		return str.toString();
	}

	/** Removes the local files of the attachments. */
	public void close(StringBuffer strLog)
	{
		// Delete results are ignored; the directory delete can only succeed once the files above
		// are gone. The attachment list itself is kept.
		for (LEmailAttachment att : mlstAttachment)
			new File(att.getLocalFilePath()).delete();
		if (mfolderAttachment != null)
			mfolderAttachment.delete();
		if (strLog != null)
			strLog.append("Email ").append(getShortInfo()).append(" closed<br />");
	}

	public Message getMessage() { return mmsg; }
	public Folder getFolder() { return mfolder; }
	public String getSubject() { return mstrSubject; }
	public String getFromAddress() { return mstrFrom; }
	public String getToAddress() { return mstrTo; }
	public Date getSentDate() { return mdateSent; }
	public boolean getOriginalFlagSeen() { return mfOriginalFlagSeen; }
	public List<LEmailAttachment> getAttachments() { return mlstAttachment; }
	public int getAttachmentCount() { return mlstAttachment.size(); }

	/** The plain text body, or the HTML body when there is no plain one. */
	public String getBody()
	{
		return mstrBodyPlain.isEmpty() ? mstrBodyHTML : mstrBodyPlain;
	}

	/** The body of the MIME type, "text/plain" or "text/html"; empty when there is none. */
	public String getBody(String strMimeType)
	{
		// Any type other than text/html, null included, returns the plain body.
		return "text/html".equalsIgnoreCase(strMimeType) ? mstrBodyHTML : mstrBodyPlain;
	}

	public String getShortInfo()
	{
		// Gives the quoted subject and sender list, then " sent " and the date only when a date is
		// known.
		return "'" + mstrSubject + "' from " + mstrFrom + (mdateSent == null ? "" : " sent " + mdateSent);
	}

	@Override
	public String getName() { return mstrSubject; }

	@Override
	public String getObjectID() { return mstrObjectID; }

	@Override
	public void setObjectID(String strID) { mstrObjectID = strID; }

	@Override
	public long getLastModified() { return mdateSent == null ? 0 : mdateSent.getTime(); }

	@Override
	public long getLength() { return mlSize; }

	/** True when the mail itself is not loaded, as after fromXML. */
	@Override
	public boolean isWeakReference() { return mmsg == null; }

	static Element createElement(String strName) throws IOException
	{
		try
		{
			// Each call builds a new DOM document, so every element belongs to its own document.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement(strName);
		}
		catch (ParserConfigurationException e)
		{
			throw new IOException(e);
		}
	}

	@Override
	public Element toXML() throws IOException
	{
		Element el = createElement("email");
		el.setAttribute("objectID", mstrObjectID);
		el.setAttribute("subject", mstrSubject);
		el.setAttribute("from", mstrFrom);
		el.setAttribute("to", mstrTo);
		// Dates are stored as epoch milliseconds and a missing date as an empty attribute, which
		// fromXML turns back into null; an empty size reads back as 0.
		el.setAttribute("sent", mdateSent == null ? "" : String.valueOf(mdateSent.getTime()));
		el.setAttribute("size", String.valueOf(mlSize));
		el.setAttribute("seen", String.valueOf(mfOriginalFlagSeen));
		for (LEmailAttachment att : mlstAttachment)
			el.appendChild(el.getOwnerDocument().importNode(att.toXML(), true));
		return el;
	}

	@Override
	public void fromXML(Element el)
	{
		mstrObjectID = el.getAttribute("objectID");
		mstrSubject = el.getAttribute("subject");
		mstrFrom = el.getAttribute("from");
		mstrTo = el.getAttribute("to");
		mdateSent = el.getAttribute("sent").isEmpty() ? null : new Date(Long.parseLong(el.getAttribute("sent")));
		mlSize = el.getAttribute("size").isEmpty() ? 0 : Long.parseLong(el.getAttribute("size"));
		mfOriginalFlagSeen = Boolean.parseBoolean(el.getAttribute("seen"));
		mlstAttachment.clear();
		// The attachment list is rebuilt from all descendant elements, but no message or folder is
		// restored, so the object stays a weak reference.
		NodeList lst = el.getElementsByTagName("emailAttachment");
		for (int i = 0; i < lst.getLength(); i++)
		{
			LEmailAttachment att = new LEmailAttachment();
			att.fromXML((Element) lst.item(i));
			mlstAttachment.add(att);
		}
	}

	@Override
	public boolean equals(Object o)
	{
		// Emails are equal when their object IDs match, whatever content or attachments each has
		// loaded.
		return o instanceof LEmailData && ((LEmailData) o).mstrObjectID.equals(mstrObjectID);
	}

	@Override
	public int hashCode()
	{
		return mstrObjectID.hashCode();
	}

	@Override
	public String toString()
	{
		return getShortInfo();
	}
}
