/*
 * Wraps one HTTP request. The constructor stores a requested locale in the session, marks the
 * response with a CorbitResponse header, returns the session id, resolves a user and then
 * validates the call. Session values live in SessionUtil under the session id, with the superclass
 * as a fallback. getSessionID caches its first answer: for api-login that is a newly created
 * session, and otherwise the "sid" parameter. The user is taken from credentials, from the initial
 * admin preferences or from a local caller. Requests that are not allowed get an error response
 * and an exception.
 */
package se.obmevo.corbit.server.www;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.LogListener;
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.CorbitUserRole;
import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.CorbitServerException;
import se.obmevo.http.SessionUtil;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.www.AHttpRequest;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

public class CorbitHttpRequest 
extends AHttpRequest 
implements LogListener
{
	private static final long serialVersionUID = 1L;

	public static final String KEY_LOCALE = "l";
	public static final String KEY_REQUEST = "r";
	public static final String KEY_SESSION_ID = "sid";
	public static final String KEY_USER_LOGIN = "u";
	public static final String KEY_USER_PASSWORD = "p";
	public static final String KEY_ENCODED_USER_PASSWORD = "ep";
	/**
	 * These commands create a new session instead of reading "sid".
	 */
	public static final String[] KEY_SESSION_STARTERS =
		{
			"api-login"
		};
	/**
	 * These commands pass validation without a user or a local caller.
	 */
	public static final String[] REQUEST_WITHOUT_USER = 
		{
			"api-getServerInfo",
			"api-ping",
			"upi-upload"
		};
	public static final String SESSION_KEY_USER = "Corbit.user";
	
	public static final String RESPONSE_TAG_NAME = "CorbitResponse";
	
	private String mstrKey;
	private String mstrSessionID;
	
	public CorbitHttpRequest(
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception
	{
		super(request,response);
		
		//we control the locale here
		String strLocale = getParameter(
				KEY_LOCALE,
				null);
		if (strLocale!=null && !strLocale.isEmpty())
		{
			log(
					Level.FINER,
					new Object[]{"Sets locale <i>",strLocale,"</i>"});
			// This is the first call to getSessionID, so for api-login the session is created
			// here, before the user check.
			SessionUtil.setSessionValue(
					getSessionID(), 
					"locale", 
					strLocale);
		}
		strLocale = null;
		
		getResponse()
		.setHeader(
				RESPONSE_TAG_NAME,
				"true");
		
		//Return the session ID in a header
		String strSessionID = getSessionID();
		if (strSessionID != null)
		{
			// The client receives the session id in "suid" and sends it back as "sid".
			getResponse().setHeader(
					"suid", 
					getSessionID());
		}
		//Check if we have a user - if we need one
		if (getUser()==null)
		{
			String strUser = getParameter(
					KEY_USER_LOGIN,
					null);
			String strPassword = getParameter(
					KEY_USER_PASSWORD, 
					null);
			String strEncodedPassword = getParameter(
					KEY_ENCODED_USER_PASSWORD, 
					null);
			// The lookup runs only for a non-empty login. The plain password "p" is used when
			// present; otherwise "ep" is decoded.
			CorbitUserModel user = 
					strUser!=null&&strUser.length()>0?
							CorbitServer
							.getUserManager()
							.getUser(
									strUser,
									strPassword==null? StringUtil.decodePassword(strEncodedPassword) : strPassword):null;
			// The initial admin credentials from preferences replace any user found above. A null
			// login fails equals, so isEmpty is never reached on null.
			if (CorbitServer.getPrefManager().getInitialAdminLogin().equals(strUser)
					&& !strUser.isEmpty()
					&& CorbitServer.getPrefManager().getInitialAdminPassword().equals(
							strPassword==null?
									StringUtil.decodePassword(strEncodedPassword)
										: 
									strPassword))
			{
				user = new CorbitUserModel();
				user.setRole(CorbitUserRole.ADMIN);
				user.setName("Initial Admin");
				user.setVCID("Initial Admin");
			}
			//If we are calling locally we are admin
			if (user == null 
					&& isLocalCall()) 
			{
				user = new CorbitUserModel();
				user.setRole(CorbitUserRole.ADMIN);
				user.setName("Local Admin");
				user.setVCID("Local Admin");					
			}
			if(user != null) 
			{
				// The user is stored in the session, so a later request with the same sid finds it
				// through getUser and skips this block.
				setUser(user);			
			}
			strUser = null;
			strPassword = null;
			user = null;
		}
		//check if the request is valid
		try
		{
			// Validation runs after the user is resolved. On failure, the exception's properties
			// are copied into an error notification, the XML response is written and the exception
			// is rethrown to stop the caller.
			checkRequestValid();
		}
		catch (CorbitServerException eExc)
		{
			//Respond with an error notification
			LHttpErrorNotification n = 
					new LHttpErrorNotification(
							eExc.getTitle(),
							eExc.getMessage());
			for (String strPropKey:eExc.getProperties().keySet())
			{
				n.setProperty(
						strPropKey, 
						eExc.getProperty(strPropKey));
			}
			
			responseAppXML(
					FileTrainResponseCode.UNKNOWN_ERROR.getCode(),
					null,
					new LHttpNotification[]{n});
			
			throw eExc;
		}
	}
	
	private void checkRequestValid() 
	throws CorbitServerException
	{
		// The request passes if the caller is local, a user is set or the command is listed in
		// REQUEST_WITHOUT_USER.
		if (!isUserOk() 
				&& !isRequestValidWithoutUser())
		{
			throw new CorbitServerException(
					CorbitServlet.getText(
							getLocale(), 
							"invalidUserTitle",
							null),
					CorbitServlet.getText(
							getLocale(), 
							"invalidUserText",
							null));
		}
	}
	
	public Logger createLogger()
	{
		//If we have a ping message, we will not log it
		if ("api-ping".equals(getRequestCommand()))
		{
			// Ping requests get no logger, so log() writes nothing for them.
			return null;
		}
		// The logger label is the time followed by the command, for example "142501.123
		// api-login".
		return LogUtil.addLogger(
				getLoggerID(),
				"request",
				new StringBuilder(
						String.valueOf(CommonUtil.getTime("HHmmss.SSS ")))
					.append(getRequestCommand())
					.toString());
	}
	
	public String getLocale()
	{
		Object objLocale = SessionUtil.getSessionValue(
				getSessionID(), 
				"locale");
		
		// An empty string means no locale has been set.
		return objLocale==null?"":objLocale.toString();
	}
	
	@Override
	public String getRequestCommand()
	{
		// A null result is not cached, so a missing "r" parameter is read again on every call.
		if (mstrKey == null)
		{
			mstrKey = getParameter(
					KEY_REQUEST,
					null);
		}
		return mstrKey;
	}
	
	public String getSessionID()
	{
		if (mstrSessionID==null)
		{
			if (isRequestStartingSession())
			{
				// api-login always gets a new session, even when a "sid" parameter was sent.
				mstrSessionID = CommonUtil.createUUID(12);
				SessionUtil.createSession(mstrSessionID);
				log(
						Level.INFO,
						"Created session");
			}
			else
			{
				//Get from parameters
				mstrSessionID = getParameter(
						KEY_SESSION_ID, 
						null);
			}
		}
		return mstrSessionID;
	}
	
	@Override
	public Object getSessionValue(String strKey)
	{
		//Check the session store
		Object obj = SessionUtil.getSessionValue(
				getSessionID(), 
				strKey);
		
		//Consult super if we are not in
		if (obj == null)
		{
			obj = super.getSessionValue(strKey);
		}
		
		return obj;
	}
	
	public CorbitUserModel getUser()
	{
		return (CorbitUserModel) getSessionValue(SESSION_KEY_USER);
	}
	
	public boolean isLocalCall()
	{
		InetAddress addr = null;
		boolean fLocal = false;
		try
		{
			addr = InetAddress
			.getByName(
					getRequest().getRemoteAddr());
			// A wildcard or loopback remote address counts as local.
			fLocal = addr!=null&&
					(addr.isAnyLocalAddress() || addr.isLoopbackAddress());
		}
		catch (UnknownHostException eExc)
		{
			// An address that cannot be resolved leaves fLocal false.
			if (isLogging(Level.WARNING))
			{
				log(
					Level.WARNING,
					new StringBuilder("Could not get the internet address from <b>")
						.append(getRequest().getRemoteAddr())
						.append("</b>")
						.toString(),
					eExc);
			}
		}
		if (isLogging(Level.FINER))
		{
			log(
				Level.FINER,
				new StringBuilder("Checking if the call from <b>")
					.append(getRequest().getRemoteAddr())
					.append("</b> is local: ")
					.append(fLocal)
					.toString());
		}
		addr = null;
		return fLocal;
	}
	
	@Override
	public boolean isLogging(Level level)
	{
		// The level check uses the common logger, not this request's logger.
		if (
				LogUtil.getCommonLogger() != null
				&& LogUtil
				.getCommonLogger()
				.isLoggable(level))
		{
			return true;
		}
		return false;
	}
	
	private boolean isRequestStartingSession()
	{
		boolean fStarting = false;
		String strRequest = getRequestCommand();
		int iM = KEY_SESSION_STARTERS.length;
		for (int i=0;i<iM;i++)
		{
			if (KEY_SESSION_STARTERS[i].equals(strRequest))
			{
				fStarting = true;
				break;
			}
		}
		strRequest = null;
		return fStarting;
	}
	
	private boolean isRequestValidWithoutUser()
	{
		boolean fValid = false;
		String strRequest = getRequestCommand();
		int iM = REQUEST_WITHOUT_USER.length;
		for (int i=0;i<iM;i++)
		{
			if (REQUEST_WITHOUT_USER[i].equals(strRequest))
			{
				fValid = true;
				break;
			}
		}
		strRequest = null;
		return fValid;
	}
	
	public boolean isUserOk()
	{
		// A local call is accepted even when no user is set.
		boolean fUserOk = 
				isLocalCall();
		fUserOk = 
				fUserOk 
						|| getUser()!=null;
		
		return fUserOk;
	}
	
	@Override
	public void log(
			Level level,
			String strMessage)
	{
		log(
				level,
				strMessage,
				null);
	}
	
	@Override
	public void log(
			Level level,
			String strMessage,
			Throwable t)
	{
		// Without a logger, such as for ping requests, the message is dropped.
		if (getLogger() != null)
		{
			LogUtil.log(
					getLogger(),
					level,
					new Object[]{strMessage,t});
		}
		
	}
	
	@Override
	public void setSessionValue(
			String strKey,
			Object objValue)
	{
		
		// The value is written to both the SessionUtil store and the superclass store, matching
		// the lookup order in getSessionValue.
		SessionUtil.setSessionValue(
				getSessionID(), 
				strKey, 
				objValue);
		
		super.setSessionValue(
				strKey,
				objValue);
		
	}
	
	public void setUser(CorbitUserModel user)
	{
		if (isLogging(Level.FINER))
		{
			log(
				Level.FINER,
				new StringBuilder(
						user==null?
							"Removes user from session":
								new StringBuilder("Sets user ")
								.append(user.toHTMLString())
								.append(" to session")
								.toString())
					.toString());
		}
		// Both branches store the given value, so a null user is stored as null under
		// SESSION_KEY_USER.
		if (user!=null)
		{
			setSessionValue(SESSION_KEY_USER, user);
		}
		else
		{
			setSessionValue(SESSION_KEY_USER, null);
		}	
	}
}
