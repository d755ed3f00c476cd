/*
 * Abstract layout model for an FTP connection component with three sections: connection type,
 * server address (text and prompt) and advanced setup, each with its own active flag. Every
 * property is created lazily on first use by its accessor. The constructor attaches one shared
 * listener so that a change to any of the six properties stamps latestChangeProperty with the
 * current time in milliseconds. getLayoutXMLImpl writes each section as a child element with an
 * active attribute and stores values only for active sections; setLayoutXMLImpl reads them back
 * through the setters, falling back to defaults for inactive sections.
 */
package se.obmevo.corbit.client.layout.model;

import java.io.IOException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.layout.ALayoutComponentModel;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

public abstract class ACorbitLayoutFTPConnectionModel extends ALayoutComponentModel
{

    private static final long                    serialVersionUID = 1L;

    /**
     * Properties are transient and not written by serialisation; the lazy accessors recreate them
     * with their defaults when first used after deserialisation.
     */
    private transient BooleanProperty            mpropConnectionTypeActivated;
    private transient ObjectProperty<FTPConnectionType> mpropConnectionType;

    private transient BooleanProperty            mpropServerAddressActivated;
    private transient StringProperty             mpropServerAddressText;
    private transient StringProperty             mpropServerAddressPrompt;

    private transient BooleanProperty            mpropAdvancedActivated;

    /**
     * Milliseconds timestamp of the most recent change to any listened property; it stays 0 until
     * the first change.
     */
    private transient LongProperty               mpropLatestChange;


    public ACorbitLayoutFTPConnectionModel()
    {
        // One listener instance is shared by all six properties; it ignores the old and new values
        // and only records the time.
        ChangeListener<Object> listenerUpdateLatestChange = new ChangeListener<Object>()
        {
            @Override
            public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue)
            {
                latestChangeProperty().set(System.currentTimeMillis());
            }
        };
        // Each accessor call here also creates its property, so all six exist once construction
        // ends; latestChangeProperty itself is not listened to.
        connectionTypeActiveProperty().addListener(listenerUpdateLatestChange);
        connectionTypeProperty().addListener(listenerUpdateLatestChange);
        serverAddressActiveProperty().addListener(listenerUpdateLatestChange);
        serverAddressPromptProperty().addListener(listenerUpdateLatestChange);
        serverAddressTextProperty().addListener(listenerUpdateLatestChange);
        advancedActiveProperty().addListener(listenerUpdateLatestChange);
    }

    /**
     * Lazily creates the flag, true by default; every accessor below follows the same pattern with
     * its own default.
     */
    public BooleanProperty advancedActiveProperty()
    {
        if (mpropAdvancedActivated == null)
        {
            mpropAdvancedActivated = new SimpleBooleanProperty(this, "advanced active", true);
        }
        return(mpropAdvancedActivated);
    }

    public BooleanProperty connectionTypeActiveProperty()
    {
        if (mpropConnectionTypeActivated == null)
        {
            mpropConnectionTypeActivated = new SimpleBooleanProperty(this, "connection type active", true);
        }
        return(mpropConnectionTypeActivated);
    }

    public ObjectProperty<FTPConnectionType> connectionTypeProperty()
    {
        if (mpropConnectionType == null)
        {
            // FTP is the default type, and setLayoutXMLImpl falls back to the same value when the
            // section is inactive.
            mpropConnectionType = new SimpleObjectProperty<FTPConnectionType>(this, "connection type", FTPConnectionType.FTP);
        }
        return(mpropConnectionType);
    }

    @Override
    public String createDefaultTypeName()
    {
        return(TextUtil.get("layoutType-ftpConnection"));
    }

    public FTPConnectionType getConnectionType()
    {
        return(connectionTypeProperty().get());
    }

    @Override
    protected void getLayoutXMLImpl(Element elRoot) throws IOException
    {
        // Reused for each section element; elTmp2 holds the text and prompt children of the server
        // address.
        Element elTmp = null;
        Element elTmp2 = null;

        elTmp = elRoot.getOwnerDocument().createElement("connection-type");
        // The active attribute is always written as "true" or "false", even when the section's
        // value is left out.
        elTmp.setAttribute("active", "" + isConnectionTypeActive());
        elRoot.appendChild(elTmp);
        if (isConnectionTypeActive())
        {
            // store the connection type if active
            elTmp.appendChild(elRoot.getOwnerDocument().createTextNode(getConnectionType().getValue()));
        }

        // Example: with the type active, the address inactive and advanced active, the output is
        // connection-type active="true" holding the type value, an empty server-address
        // active="false", and advanced-setup active="true".
        elTmp = elRoot.getOwnerDocument().createElement("server-address");
        elTmp.setAttribute("active", "" + isServerAddressActive());
        elRoot.appendChild(elTmp);
        if (isServerAddressActive())
        {
            // store the text and prompt if active
            elTmp2 = elRoot.getOwnerDocument().createElement("text");
            elTmp2.appendChild(elRoot.getOwnerDocument().createTextNode(getServerAddressText()));
            elTmp.appendChild(elTmp2);
            elTmp2 = elRoot.getOwnerDocument().createElement("prompt");
            elTmp2.appendChild(elRoot.getOwnerDocument().createTextNode(getServerAddressPrompt()));
            elTmp.appendChild(elTmp2);
        }

        // Advanced setup stores no value, only its active flag.
        elTmp = elRoot.getOwnerDocument().createElement("advanced-setup");
        elTmp.setAttribute("active", "" + isAdvancedActive());
        elRoot.appendChild(elTmp);
    }

    public String getServerAddressPrompt()
    {
        return(serverAddressPromptProperty().get());
    }

    public String getServerAddressText()
    {
        return(serverAddressTextProperty().get());
    }

    public boolean isAdvancedActive()
    {
        return(advancedActiveProperty().get());
    }

    public boolean isConnectionTypeActive()
    {
        return(connectionTypeActiveProperty().get());
    }

    public boolean isServerAddressActive()
    {
        return(serverAddressActiveProperty().get());
    }

    public LongProperty latestChangeProperty()
    {
        if (mpropLatestChange == null)
        {
            mpropLatestChange = new SimpleLongProperty(this, "latest change", 0);
        }
        return(mpropLatestChange);
    }

    public BooleanProperty serverAddressActiveProperty()
    {
        if (mpropServerAddressActivated == null)
        {
            mpropServerAddressActivated = new SimpleBooleanProperty(this, "server address active", true);
        }
        return(mpropServerAddressActivated);
    }

    public StringProperty serverAddressPromptProperty()
    {
        if (mpropServerAddressPrompt == null)
        {
            mpropServerAddressPrompt = new SimpleStringProperty(this, "server address prompt", "");
        }
        return(mpropServerAddressPrompt);
    }

    public StringProperty serverAddressTextProperty()
    {
        if (mpropServerAddressText == null)
        {
            mpropServerAddressText = new SimpleStringProperty(this, "server address text", "");
        }
        return(mpropServerAddressText);
    }

    /**
     * Each setter unbinds first because setting a bound JavaFX property throws; it returns this so
     * calls can be chained.
     */
    public ACorbitLayoutFTPConnectionModel setAdvancedActive(boolean fActive)
    {
        advancedActiveProperty().unbind();
        advancedActiveProperty().set(fActive);
        return(this);
    }

    public ACorbitLayoutFTPConnectionModel setConnectionTypeActive(boolean fActive)
    {
        connectionTypeActiveProperty().unbind();
        connectionTypeActiveProperty().set(fActive);
        return(this);
    }

    public ACorbitLayoutFTPConnectionModel setConnectionType(FTPConnectionType type)
    {
        connectionTypeProperty().unbind();
        connectionTypeProperty().set(type);
        return(this);
    }

    @Override
    protected void setLayoutXMLImpl(Element elRoot) throws XPathExpressionException, IllegalArgumentException
    {
        // Each active flag is set before its value because the following line reads it back
        // through the is...Active getter. parseBoolean treats anything other than "true", ignoring
        // case, as false. Each setter fires the shared listener when the value differs, so loading
        // also updates latestChangeProperty.
        setConnectionTypeActive(elRoot == null ? true : Boolean.parseBoolean((String) StringUtil.getXPathResult(elRoot,
                "./connection-type/@active", null, XPathConstants.STRING)));
        // An inactive type falls back to FTP, the same default as the property.
        setConnectionType(!isConnectionTypeActive() ? FTPConnectionType.FTP : FTPConnectionType
                .parse((String) StringUtil.getXPathResult(elRoot, "./connection-type", null, XPathConstants.STRING)));
        setServerAddressActive(elRoot == null ? true : Boolean.parseBoolean((String) StringUtil.getXPathResult(elRoot,
                "./server-address/@active", null, XPathConstants.STRING)));
        // An inactive section or a null element clears text and prompt to empty strings instead of
        // keeping earlier values.
        setServerAddressText(!isServerAddressActive() ? ""
                : (elRoot == null ? ""
                        : (String) StringUtil.getXPathResult(elRoot, "./server-address/text", null, XPathConstants.STRING)));
        setServerAddressPrompt(!isServerAddressActive() ? ""
                : (elRoot == null ? ""
                        : (String) StringUtil.getXPathResult(elRoot, "./server-address/prompt", null, XPathConstants.STRING)));
        // A null element leaves advanced setup active, matching the property default.
        setAdvancedActive(elRoot == null ? true : Boolean.parseBoolean((String) StringUtil.getXPathResult(elRoot,
                "./advanced-setup/@active", null, XPathConstants.STRING)));
    }

    public ACorbitLayoutFTPConnectionModel setServerAddressActive(boolean fActive)
    {
        serverAddressActiveProperty().unbind();
        serverAddressActiveProperty().set(fActive);
        return(this);
    }

    public ACorbitLayoutFTPConnectionModel setServerAddressPrompt(String prompt)
    {
        serverAddressPromptProperty().unbind();
        serverAddressPromptProperty().set(prompt);
        return(this);
    }

    public ACorbitLayoutFTPConnectionModel setServerAddressText(String text)
    {
        serverAddressTextProperty().unbind();
        serverAddressTextProperty().set(text);
        return(this);
    }

}
