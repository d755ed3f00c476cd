package se.obmevo.corbit.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.obmevo.util.StringUtil;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpInformationNotification;
import se.obmevo.www.LHttpNotification;
import se.obmevo.www.LHttpWarningNotification;

/**
 * Wraps a server reply. The XML is parsed lazily, at most once, on the first accessor call.
 */
public class CorbitServerResponse {
	
	/**
	 * Constructor.
	 * <p>
	 * Note that this class expects a valid server response. If you
	 * use it for other responses the parsing methods might fail => use
	 * {@link #getResponseXML()}.
	 * <p>
	 * Parsing will be performed completely silent and the methods either return null or Integer.MIN_VALUE.
	 *
	 * @param responseHttp {@link HttpResponse}
	 * @param strResponseXML {@link String}
	 */
	public CorbitServerResponse (HttpResponse responseHttp, String strResponseXML) {
		
		super();
		mresponseHttp = responseHttp;
		mstrResponseXML = strResponseXML;
		mfParsed = false;
	}
	
	/**
	 * @return {@link HttpResponse} or null
	 */
	public HttpResponse getHttpResponse () {
		
		return mresponseHttp;
	}
	
	/**
	 * @return {@link Element} body element inside server response else null
	 */
	public Element getResponseBodyElement () {
		
		if (!mfParsed)
			parseResultSilently();
		return melBody;
	}
	
	/**
	 * @return {@link String} server response body text else null
	 */
	public String getResponseBodyText () {
		
		if (!mfParsed)
			parseResultSilently();
		return mstrResponseBody;
	}
	
	/**
	 * @return {@link String} server response body xml else null
	 * @throws TransformerException 
	 */
	public String getResponseBodyXML () throws TransformerException {
		
		if (!mfParsed)
			parseResultSilently();
		// Strips the wrapper from the formatted body element. For example,
		// "<ServerResponseBody><a/></ServerResponseBody>" becomes "<a/>".
		String strResult = StringUtil.formatXML(melBody);
		if (strResult != null && strResult.indexOf("ServerResponseBody") > 0) {
			
			strResult = strResult.substring(strResult.indexOf(">", strResult.indexOf("ServerResponseBody")) + 1);
			strResult = strResult.substring(0, strResult.lastIndexOf("<")).trim();
		}
		return strResult;
	}
	
	/**
	 * @return List of {@link LHttpNotification}, never null
	 */
	public List<LHttpNotification> getResponseNotifications () {
		
		if (!mfParsed)
			parseResultSilently();
		// Returns the internal list itself, not a copy. It is empty if parsing stopped before the
		// notifications were read.
		return mrgNotification;
	}
	
	/**
	 * @return Integer server result, or Integer.MIN_VALUE if not parsed from server response
	 */
	public int getResponseResult () {
		
		if (!mfParsed)
			parseResultSilently();
		return miResponseCode;
	}
	
	/**
	 * @return List of {@link LHttpNotification} warnings or exceptions, never null
	 */
	public List<LHttpNotification> getResponseWarningsAndErrors () {
		
		// Keeps errors (type 2) and warnings (type 1) in their original order. Information (type
		// 3) and other types are dropped.
		List<LHttpNotification> rgResult = new ArrayList<>();
		if (!mfParsed)
			parseResultSilently();
		int iM = mrgNotification.size();
		for (int i = 0; i < iM; i++) {
			
			// type 2 = error, type 1 = warning
			if (mrgNotification.get(i).getType() == 2)
				rgResult.add(mrgNotification.get(i));
			else if (mrgNotification.get(i).getType() == 1)
				rgResult.add(mrgNotification.get(i));
		}
		return rgResult;
	}
	
	/**
	 * @return {@link String} or null
	 */
	public String getResponseXML () {
		
		return mstrResponseXML;
	}
	
	/**
	 * @return {@link String} SID, or null if not parsed from server response
	 */
	public String getSID () {
		
		if (!mfParsed)
			parseResultSilently();
		return mstrSID;
	}
	
	/**
	 * Methods checks notification list for a warning or an error.
	 * 
	 * @return True if this method finds one warning or error, else false.
	 */
	public boolean hasWarningOrError () {
		
		boolean fWarningOrError = false;
		if (!mfParsed)
			parseResultSilently();
		int iM = mrgNotification.size();
		// The loop stops at the first warning or error.
		for (int i = 0; i < iM && !fWarningOrError; i++) {
			
			if (mrgNotification.get(i).getType() == 2)
				fWarningOrError = true;
			else if (mrgNotification.get(i).getType() == 1)
				fWarningOrError = true;
		}
		return fWarningOrError;
	}
	
	/**
	 * A non-integer type attribute throws NumberFormatException, and the caller then skips this
	 * notification.
	 */
	private static final LHttpNotification parseNotification (Element elNotification) throws NumberFormatException, XPathExpressionException, IllegalArgumentException {
		
		LHttpNotification notification = null;
		NodeList lstProperty = null;
		Element elTmp = null;
		int iType = -1;
		String strTitle = null;
		String strMessage = null;
		iType = Integer.parseInt((String) StringUtil.getXPathResult(elNotification, "@type", null, XPathConstants.STRING));
		strTitle = (String) StringUtil.getXPathResult(elNotification, "title", null, XPathConstants.STRING);
		strMessage = (String) StringUtil.getXPathResult(elNotification, "message", null, XPathConstants.STRING);
		// Type 2 maps to error, 1 to warning, 3 to information. Any other value becomes a plain
		// notification that keeps the type number.
		switch (iType) {
			
			case 2:
				
				notification = new LHttpErrorNotification(strTitle, strMessage);
			break;
			case 1:
				
				notification = new LHttpWarningNotification(strTitle, strMessage);
			break;
			case 3:
				
				notification = new LHttpInformationNotification(strTitle, strMessage);
			break;
			default:
				
				notification = new LHttpNotification(iType, strTitle, strMessage);
			break;
		}
		lstProperty = (NodeList) StringUtil.getXPathResult(elNotification, "propertyList/property", null, XPathConstants.NODESET);
		int iM = lstProperty.getLength();
		for (int i = 0; i < iM; i++) {
			
			elTmp = (Element) lstProperty.item(i);
			notification.setProperty((String) StringUtil.getXPathResult(elTmp, "propertyKey", null, XPathConstants.STRING), (String) StringUtil.getXPathResult(elTmp, "propertyValue", null, XPathConstants.STRING));
		}
		lstProperty = null;
		elTmp = null;
		strTitle = null;
		strMessage = null;
		return notification;
	}
	
	private void parseResult () throws IOException, XPathExpressionException, IllegalArgumentException {
		
		// If this throws, mfParsed is still false, so the next accessor retries parsing.
		Document doc = StringUtil.getXMLDocument(mstrResponseXML);
		
		// parse XML
		Element elRoot = doc == null ? null : doc.getDocumentElement();
		Node nodeTmp = null;
		NodeList lstTmp = null;
		LHttpNotification notificationTmp = null;
		// Set before the XPath reads. A later failure is not retried, and the fields not yet
		// reached keep null or Integer.MIN_VALUE.
		mfParsed = true;
		
		// parse XML structure
		nodeTmp = (Node) StringUtil.getXPathResult(elRoot, "ServerResponseHeader", null, XPathConstants.NODE);
		nodeTmp = (Node) StringUtil.getXPathResult(elRoot, "ServerResponseBody", null, XPathConstants.NODE);
		melBody = (Element) nodeTmp;
		// This is the XPath string value, which is the concatenated text of the body, not its
		// markup. getResponseBodyXML returns the markup.
		mstrResponseBody = (String) StringUtil.getXPathResult(elRoot, "ServerResponseBody", null, XPathConstants.STRING);
		// A missing or non-numeric result attribute throws here. That stops the parse, so the SID
		// and notifications stay unread.
		miResponseCode = Integer.parseInt((String) StringUtil.getXPathResult(elRoot, "ServerResponseHeader/@result", null, XPathConstants.STRING));
		mstrSID = (String) StringUtil.getXPathResult(elRoot, "ServerResponseHeader/@sid", null, XPathConstants.STRING);
		// parse notifications
		lstTmp = (NodeList) StringUtil.getXPathResult(elRoot, "notificationList/notification", null, XPathConstants.NODESET);
		int iM = lstTmp == null ? 0 : lstTmp.getLength();
		for (int i = 0; i < iM; i++) {
			
			// A malformed notification is dropped without affecting the others.
			try {
				
				notificationTmp = parseNotification((Element) lstTmp.item(i));
				mrgNotification.add(notificationTmp);
			}
			catch (Exception e) {
				
				// DO NOT PRINT STACK
			}
		}
		// clean up
		doc = null;
		elRoot = null;
		nodeTmp = null;
		lstTmp = null;
		notificationTmp = null;
	}
	
	/**
	 * Every exception is swallowed. Accessors return whatever parseResult had set before the
	 * failure.
	 */
	private void parseResultSilently () {
		
		try {
			
			parseResult();
		}
		catch (final Exception e) {
			
			// don't care but do not print stack here
		}
	}
	
	/**
	 * Returns the unparsed XML string as received from the server.
	 * 
	 * @see #getResponseXML()
	 */
	@Override
	public String toString () {
		
		return mstrResponseXML;
	}
	
	private final List<LHttpNotification> mrgNotification = new ArrayList<>();
	/**
	 * Integer.MIN_VALUE marks that no result code was parsed.
	 */
	private int miResponseCode = Integer.MIN_VALUE;
	private Element melBody;
	private HttpResponse mresponseHttp;
	private final String mstrResponseXML;
	private String mstrResponseBody;
	private String mstrSID;
	private boolean mfParsed;
}
