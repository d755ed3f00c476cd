/*
 * Client-side portfolio server model that adds a lazily created PortfolioServerBridge and an
 * observable connection node to the shared server model. setConnectionStatus moves to the JavaFX
 * thread, stores the extra node, whose listener rebroadcasts it as a TEMP_P_CONNECTION_NODE
 * property change, and then sets the inherited status.
 */
package se.obmevo.corbit.client.portfolio;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.fx.ConnectableFX;

public class ClientPortfolioServerModel extends PortfolioServerModel implements ConnectableFX
{
private static final long		serialVersionUID		= 1L;

/**
 * Transient, so it is null after deserialization and getBridge builds a fresh one on first use.
 */
private transient PortfolioServerBridge		mbridge;

public static final String		TEMP_P_CONNECTION_NODE	= "nodeConnection";

private ObjectProperty<Node>		mpropConnectionNode;

protected void checkConnectionImpl()
	{
	getBridge().checkConnection();
	}

private ObjectProperty<Node> connectionNodeProperty()
	{
	if (mpropConnectionNode == null)
		{
		mpropConnectionNode		= new SimpleObjectProperty<>( this, "connection node");
		mpropConnectionNode.addListener( (obsVal, oldVal, newVal) ->
			{
			firePropertyChange( TEMP_P_CONNECTION_NODE, oldVal, newVal);
			});
		}
	return mpropConnectionNode;
	}


/**
 * The new bridge's server property is pointed at this model before it is returned.
 */
public PortfolioServerBridge getBridge()
	{
	if (mbridge == null)
		{
		mbridge			= new PortfolioServerBridge();
		mbridge.serverProperty().set(this);
		}
	return mbridge;
	}

public Node getConnectionNode()
	{
	return connectionNodeProperty().get();
	}

/**
 * Both updates run later on the JavaFX thread, so callers on other threads may use it; the node is
 * set before the status text.
 */
@Override
public void setConnectionStatus( String strStatusID, String strText, String strTooltip, Node nodeExtra)
	{
	Platform.runLater(() ->
		{
		connectionNodeProperty().set( nodeExtra);
		super.setConnectionStatus( strStatusID, strText, strTooltip);
		});
	}
}
