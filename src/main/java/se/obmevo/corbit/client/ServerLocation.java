package se.obmevo.corbit.client;

import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

import se.obmevo.core.Connectable;
import se.obmevo.core.LUtil;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.fx.ITaskHolder;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

/**
 * Binding whose value is the location itself. It is bound to name, server, user and password, so
 * observers of the binding are invalidated when any of those change.
 */
public class ServerLocation extends ObjectBinding<ServerLocation> implements Connectable, ITaskHolder
{
	private static final String TEST_CONNECTION_KEY = "testConnection";
	private int TEST_CONNECTION_ID = 0;
	private long DEFAULT_TEST_CONNECTION_DELAY = 650;		// Milliseconds before server is pinged
	
	private BooleanProperty		mpropSystemLocal;
	private ObjectProperty<ConnectionStatus> 	mpropConnectionStatus;
	private StringProperty		mpropConnectionMessage;
	private StringProperty		mpropConnectionTooltip;
	private StringProperty		mpropName;
	private StringProperty		mpropServer;
	private StringProperty		mpropUser;
	private StringProperty		mpropPassword;
	private StringProperty		mpropUID;
	private boolean				mfTestConnection;
	private boolean				mfInitializing;
	
	/**
	 * Shared setup for the constructors and parse(). It enables testing, retests on
	 * every status change and stops testing once a server is chosen.
	 */
	private ServerLocation()
	{
		bind(namePropertyImpl(), serverPropertyImpl(), userNamePropertyImpl(), passwordPropertyImpl());
		
		setTestConnection(true);
		// Every status change, whatever the new value, schedules another test after 2000 ms. This
		// keeps the status polled while testing is enabled.
		connectionStatusProperty().addListener((observable, oldValue, newValue)->
		{
			if (newValue != null && newValue == ConnectionStatus.ERROR)
			{
				this.testConnection(2000);
			}
			else if (newValue != null && newValue == ConnectionStatus.SERVER_STARTING_UP)
			{
				this.testConnection(2000);
			}
			else
			{
				this.testConnection(2000);
			}
		});
		
		// Stop checking the server connection once a server is first chosen
		CorbitClient.serverProperty().addListener((observable, oldValue, newValue)->
		{
			// Reacts only to the first choice of a server. Advancing TEST_CONNECTION_ID makes any
			// test thread still sleeping find a stale id and return.
			if (oldValue == null && newValue != null)
			{
				setTestConnection(false);
				TEST_CONNECTION_ID++;
				System.out.println("Stops checking server connection to " + this.getName());
			}
		});
	}
	
	/**
	 * Constructs a new ServerLocation object
	 * @param strName is the name/alias
	 * @param strServer is the server address
	 * @param strUser is the username
	 * @param strPassword is the password
	 */
	public ServerLocation(String strName, String strServer, String strUser, String strPassword)
	{
		this();

		// Suppresses the per-field listeners so the four sets below start no test. Clearing the
		// flag then schedules a single test after 200 ms.
		this.setInitializing(true);
		this.namePropertyImpl().set(strName);
		this.serverPropertyImpl().set(strServer);
		this.userNamePropertyImpl().set(strUser);
		this.passwordPropertyImpl().set(strPassword);	
		this.setInitializing(false);
	}
	
	/**
	 * Creates a server location object from the parameters supplied
	 * @param strName is the name/alias
	 * @param strServer is the server address
	 * @param strUser is the username
	 * @param strPassword is the password
	 * @param strUID is the unique id
	 * @param fTestConnection indicates if the server connection should be tested
	 */
	public ServerLocation(String strName, String strServer, String strUser, String strPassword, String strUID, boolean fTestConnection)
	{
		this();

		// Suppresses the per-field listeners so the sets below start no test. Clearing the flag
		// then schedules a single test after 200 ms, only if fTestConnection asks for one.
		this.setInitializing(true);
		this.namePropertyImpl().set(strName);
		this.serverPropertyImpl().set(strServer);
		this.userNamePropertyImpl().set(strUser);
		this.passwordPropertyImpl().set(strPassword);	
		this.setUID(strUID);
		this.setTestConnection(fTestConnection);
		this.setInitializing(false);
	}
	
	/**
	 * Server locations can be checked for a connection without data.
	 */
	public boolean canTestConnectionWithoutData()
	{
		return true;
	}
	
	/**
	 * Computes the ServerLocation value for the object binding.
	 */
	@Override
	protected ServerLocation computeValue()
	{
		return this;
	}

	public StringProperty connectionMessageProperty()
	{
		if (mpropConnectionMessage == null)
		{
			mpropConnectionMessage = new SimpleStringProperty(this, "connection message", "");		
		}
		return mpropConnectionMessage;
	}
	
	public StringProperty connectionTooltipProperty()
	{
		if (mpropConnectionTooltip == null)
		{
			mpropConnectionTooltip = new SimpleStringProperty(this, "connection tooltip", "");
		}
		return mpropConnectionTooltip;
	}
	
	/**
	 * Returns the ServerConnection status for this ServerLocation.
	 * @return a ServerConnection status for this ServerLocation.
	 */
	public ReadOnlyObjectProperty<ConnectionStatus> connectionStatusProperty()
	{
		return this.connectionStatusPropertyImpl();
	}
		
	private ObjectProperty<ConnectionStatus> connectionStatusPropertyImpl()
	{
		if (this.mpropConnectionStatus == null)
		{
			// Defaults to CLOSED. Only setConnectionStatus changes it, on the FX thread.
			this.mpropConnectionStatus = new SimpleObjectProperty<ConnectionStatus>(this, "connection status", ConnectionStatus.CLOSED);
		}
		return this.mpropConnectionStatus;
	}
	
	/**
	 * Indicates whether two server locations are same by unique id
	 */
	@Override
	public boolean equals(Object o)
	{
		// Identity is the UID alone. Two locations with the same UID are equal even if name,
		// server or credentials differ.
		if (o != null && o instanceof ServerLocation && ((ServerLocation)o).getUID().equals(this.getUID()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Formats the server location XML
	 * @param elRoot is the element in which the formatted information is placed as children
	 */
	public void format(Element elRoot)
	{
		Element elTmp = null;
		
		// parse() reads this attribute back and sets the flag only for exactly "true".
		elRoot.setAttribute("systemLocal", this.systemLocalPropertyImpl().get() ? "true" : "false");
		elRoot.setAttribute("uid", this.getUID());
		elTmp = elRoot.getOwnerDocument().createElement("name");
		elTmp.appendChild(elRoot.getOwnerDocument().createTextNode(this.getName()));
		elRoot.appendChild(elTmp);
		elTmp = elRoot.getOwnerDocument().createElement("server");
		elTmp.appendChild(elRoot.getOwnerDocument().createTextNode(this.getServer()));
		elRoot.appendChild(elTmp);
		elTmp = elRoot.getOwnerDocument().createElement("user");
		elTmp.appendChild(elRoot.getOwnerDocument().createTextNode(this.getUserName()));
		elRoot.appendChild(elTmp);
		elTmp = elRoot.getOwnerDocument().createElement("password");
		// Written encoded; parse() decodes it with StringUtil.decodePassword.
		elTmp.appendChild(elRoot.getOwnerDocument().createTextNode(StringUtil.encodePassword(this.getPassword())));
		elRoot.appendChild(elTmp);
	}
	
	public String getConnectionStatus()
	{
		// Returns the status in the string form that ConnectionStatus.parse accepts.
		return this.connectionStatusProperty().get().getValue(); 
	}
	
	public int getCurrentTaskID(String strTaskKey)
	{
		// The id returned here is the one a test thread compares against. Any other key gives 0.
		if (TEST_CONNECTION_KEY.equals(strTaskKey))
		{
			return TEST_CONNECTION_ID;
		}
		return 0;
	}
	
	public String getName()
	{
		return this.namePropertyImpl().get();
	}
	
	public String getPassword()
	{
		return this.passwordPropertyImpl().get();
	}
	
	public String getServer()
	{
		return this.serverPropertyImpl().get();
	}
	
	public String getUID()
	{
		return this.uidPropertyImpl().get();
	}
	
	public String getUserName()
	{
		return this.userNamePropertyImpl().get();
	}
	
	public boolean isSsl()
	{
		return getServer().toLowerCase().startsWith("https://");
	}
	
	public ReadOnlyStringProperty nameProperty()
	{
		return this.namePropertyImpl();
	}
	
	private StringProperty namePropertyImpl()
	{
		if (this.mpropName == null)
		{
			this.mpropName = new SimpleStringProperty(this, "name", "");
		}
		return this.mpropName;
	}
	
	/**
	 * Creates a (complete) ServerLocation from the XML specified
	 * @param elRoot is the root element of this XML specification
	 * @return the ServerLocation
	 */
	public static ServerLocation parse(Element elRoot)
	{
		ServerLocation location = null;
		String strTmp = null;
		
		if (elRoot != null)
		{
			try
			{
				location = new ServerLocation();
				// Keeps the setters below from starting a test per field. Clearing the flag at the
				// end schedules one test after 200 ms.
				location.setInitializing(true);
				
				strTmp = (String)StringUtil.getXPathResult(elRoot, "./name", null, XPathConstants.STRING);			
				location.setName(strTmp);
				
				strTmp = (String)StringUtil.getXPathResult(elRoot, "./server", null, XPathConstants.STRING);			
				location.setServer(strTmp);
				
				strTmp = (String)StringUtil.getXPathResult(elRoot, "./user", null, XPathConstants.STRING);			
				location.setUserName(strTmp);
				
				strTmp = (String)StringUtil.getXPathResult(elRoot, "./password", null, XPathConstants.STRING);	
				strTmp = StringUtil.decodePassword(strTmp);
				location.setPassword(strTmp);
										
				// systemLocal
				strTmp = (String)StringUtil.getXPathResult(elRoot, "./@systemLocal", null, XPathConstants.STRING);
				
				// Any value other than exactly "true", including a missing attribute, leaves the
				// default of false.
				if ("true".equals(strTmp))
				{
					location.systemLocalPropertyImpl().set(true);
				}
				
				// Unique ID
				strTmp = (String)StringUtil.getXPathResult(elRoot, "./@uid", null, XPathConstants.STRING);			
				// Replaces the random UUID generated on first access to the uid property.
				location.setUID(strTmp);
				
				location.setInitializing(false);
			}
			catch (XPathExpressionException | IllegalArgumentException e)
			{
				// A partially read location is discarded, so callers get either a complete object
				// or null.
				location = null;
			}
		}
		return location;
	}
	
	public ReadOnlyStringProperty passwordProperty()
	{
		return this.passwordPropertyImpl();
	}
	
	private StringProperty passwordPropertyImpl()
	{
		if (this.mpropPassword == null)
		{
			this.mpropPassword = new SimpleStringProperty(this, "password", "");
			// Debounce: each edit restarts the 650 ms wait. Typing three characters within 650 ms
			// starts three threads, and only the one from the last keystroke runs the check.
			this.mpropPassword.addListener((observable, oldValue, newValue)->
			{
				if (!this.mfInitializing)
				{
					this.testConnection(DEFAULT_TEST_CONNECTION_DELAY);
				}
			});
		}
		return this.mpropPassword;
	}
	
	public ReadOnlyStringProperty serverProperty()
	{
		return this.serverPropertyImpl();
	}
	
	private StringProperty serverPropertyImpl()
	{
		if (this.mpropServer == null)
		{
			this.mpropServer = new SimpleStringProperty(this, "server", "");
			this.mpropServer.addListener((observable, oldValue, newValue)->
			{
				if (!this.mfInitializing)
				{
					this.testConnection(DEFAULT_TEST_CONNECTION_DELAY);
				}
			});		
		}
		return this.mpropServer;
	}

	public void setConnectionStatus(String strConnectionID, String strText, String strTooltip)
	{
		// Called from test threads, so the properties are updated on the FX thread.
		Platform.runLater(() ->
		{
			connectionMessageProperty().set(strText);
			connectionTooltipProperty().set(strTooltip);
			
			// Setting CONNECTED again would not fire the status listener because the value is
			// unchanged. This call therefore keeps polling, every 3000 ms, while the connection
			// stays up.
			if (connectionStatusPropertyImpl().get() == ConnectionStatus.CONNECTED
				&& connectionStatusPropertyImpl().get() == ConnectionStatus.parse(strConnectionID))
			{
				testConnection(3000); 
			}
			
			// Set after message and tooltip so that status listeners already see the new texts.
			connectionStatusPropertyImpl().set(ConnectionStatus.parse(strConnectionID));
		});
	}
	
	private void setInitializing(boolean f)
	{
		// Only a change from true to false schedules a test; repeated calls with the same value do
		// nothing.
		if (f == this.mfInitializing)
		{
			return;
		}
		this.mfInitializing = f;
		
		if (!this.mfInitializing)
		{
			this.testConnection(200);
		}
	}
	
	/**
	 * Sets the Name
	 * @param str is the name to set
	 */
	public void setName(String str)
	{
		this.namePropertyImpl().set(str);
	}
	
	/**
	 * Sets the password
	 * @param str is the password to set
	 */
	public void setPassword(String str)
	{
		this.passwordPropertyImpl().set(str);
	}
	
	/**
	 * Sets the server
	 * @param str is the server address
	 */
	public void setServer(String str)
	{
		this.serverPropertyImpl().set(str);
	}
	
	/**
	 * Sets the ServerConnectionStatus depending on the response.
	 * @param response is the CorbitServerResponse
	 */
	public void setServerResponse(CorbitServerResponse response)
	{
		try
		{
			// A missing response or HTTP response counts as closed rather than as an error.
			if (response == null || response.getHttpResponse() == null)
			{
				this.setConnectionStatus(ConnectionStatus.CLOSED.getValue(), "", "");
				return;
			}
			
			if (response.getHttpResponse().getStatusLine().getStatusCode() != 200)
			{
				// Message example: 503 with reason "Service Unavailable" gives "503: Service
				// Unavailable". There is no return here. When a body follows, the second call
				// below is queued after this one and replaces its status and texts.
				this.setConnectionStatus(
					ConnectionStatus.ERROR.getValue(), 
					response.getHttpResponse().getStatusLine().getStatusCode() + ": " + response.getHttpResponse().getStatusLine().getReasonPhrase(), 
					"Code: " + response.getHttpResponse().getStatusLine().getStatusCode() + "\nReason Code: " 
					+ (response.getHttpResponse().getFirstHeader("reason") == null 
					? "" : response.getHttpResponse().getFirstHeader("reason")) + "\nReason Message: " + response.getHttpResponse().getStatusLine().getReasonPhrase());
			}

			if (response.getResponseBodyElement() != null)
			{
				String strSuccess = "";
				ConnectionStatus status = ConnectionStatus.CLOSED;
				
				strSuccess = (String)StringUtil.getXPathResult(response.getResponseBodyElement(), "//user/@loginSuccess", null, XPathConstants.STRING);
				// A missing or non-"true" loginSuccess counts as an error.
				status = "true".equals(strSuccess) ? ConnectionStatus.CONNECTED : ConnectionStatus.ERROR;
				
				// A server that is starting up takes priority over the login result.
				if ("true".equals(StringUtil.getXPathResult(response.getResponseBodyElement(), "//server/@startingUp", null, XPathConstants.STRING)))
				{
					status = ConnectionStatus.SERVER_STARTING_UP;
				}
				
				String strVersion = response.getResponseBodyElement() == null 
					? ""
					: TextUtil.get("serverVersion") + " " + LUtil.getXPathResult(response.getResponseBodyElement(), "//server/@serverVersionName", null, XPathConstants.STRING);
				this.setConnectionStatus(status.getValue(), strVersion, "");
			}
			else
			{
				this.setConnectionStatus(ConnectionStatus.ERROR.getValue(), "", "");
			}
		}
		catch (Exception e)
		{
			this.setConnectionStatus(ConnectionStatus.ERROR.getValue(), "", "");
		}
	}

	public void setTestConnection(boolean f)
	{
		// Clearing the flag only prevents new tests. A test already sleeping still runs unless
		// TEST_CONNECTION_ID is also advanced.
		this.mfTestConnection = f;
	}
	
	/**
	 * Sets the Unique ID (UUID) for this server location.
	 * @param strUID is the uid to set
	 */
	private void setUID(String strUID)
	{
		this.uidPropertyImpl().set(strUID);
	}
	
	/**
	 * Sets the user name
	 * @param str is the user name to set
	 */
	public void setUserName(String str)
	{
		this.userNamePropertyImpl().set(str);
	}
	
	public BooleanProperty systemLocalPropertyImpl()
	{
		if (this.mpropSystemLocal == null)
		{
			this.mpropSystemLocal = new SimpleBooleanProperty(this, "system local", false);
		}
		return this.mpropSystemLocal;
	}
	
	public void testConnection(long lInitialDelay)
	{
		// The id advances even when no test is started, so every call cancels any test still
		// waiting.
		TEST_CONNECTION_ID++;
		final int iID = TEST_CONNECTION_ID;
		
		// Only test if instructed to do so and not while initializing
		if (this.mfTestConnection && !this.mfInitializing && this.getServer().length() > 0)
		{
			new Thread(() ->
			{
				try
				{
					// Wait before checking; skip if a newer test has been started meanwhile
					Thread.sleep(lInitialDelay);
					
					// A newer call has superseded this one; only the most recent request reaches
					// the server.
					if (iID != TEST_CONNECTION_ID)
					{
						return;
					}
					
					new CheckServerConnectionTask(ServerLocation.this, TEST_CONNECTION_ID, TEST_CONNECTION_KEY, lInitialDelay).doCheck();
				}
				catch (Exception e)
				{
				}
			}, "Test server connection " + this.getServer() + " (" + this.getUserName() + ")").start();
		}
	}
	
	@Override
	public String toString()
	{
		return this.getName();
	}
	
	/**
	 * Generated on first access, so each new location gets a distinct id unless one is set from
	 * XML or the constructor.
	 */
	private StringProperty uidPropertyImpl()
	{
		if (this.mpropUID == null)
		{
			this.mpropUID = new SimpleStringProperty(this, "uid", UUID.randomUUID().toString());
		}
		return this.mpropUID;
	}
	
	public ReadOnlyStringProperty userNameProperty()
	{
		return this.userNamePropertyImpl();
	}
	
	private StringProperty userNamePropertyImpl()
	{
		if (this.mpropUser == null)
		{
			this.mpropUser = new SimpleStringProperty(this, "user", "");
			this.mpropUser.addListener((observable, oldValue, newValue)->
			{
				if (!this.mfInitializing)
				{
					this.testConnection(DEFAULT_TEST_CONNECTION_DELAY);
				}
			});		
		}		
		return this.mpropUser;
	}
}
