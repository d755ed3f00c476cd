package se.obmevo.corbit.client;

import java.io.Serializable;

/**
 * What a link drag carries: the output connector it starts from and its point in map coordinates.
 * The dragboard copies it, so it is serializable.
 */
public class WorkflowComponentLinkDragObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String mstrComponentVIID;
	private final String mstrConnectorUID;
	private final double mdX;
	private final double mdY;

	public WorkflowComponentLinkDragObject(String strComponentVIID, String strConnectorUID, double dX, double dY)
	{
		mstrComponentVIID = strComponentVIID;
		mstrConnectorUID = strConnectorUID;
		mdX = dX;
		mdY = dY;
	}

	public String getComponentVIID()
	{
		return mstrComponentVIID;
	}

	public String getConnectorUID()
	{
		return mstrConnectorUID;
	}

	public double getX()
	{
		return mdX;
	}

	public double getY()
	{
		return mdY;
	}
}
