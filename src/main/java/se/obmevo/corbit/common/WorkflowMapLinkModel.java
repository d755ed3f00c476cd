/*
 * Stores one directed link of a workflow map as four string properties. The source side is a
 * component VIID and connector UID, and the destination side is another VIID and UID. Each getter
 * returns an empty string when its property is unset, and each setter writes one property.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;

/**
 * A link in a workflow map, from a connector of one component to a connector of another. The
 * map's start is the source connector "INITIAL".
 */
public class WorkflowMapLinkModel extends APropertyModel
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * These keys are the names the values are stored under. Changing one leaves setups stored
	 * under the old name unread.
	 */
	public static final String P_SOURCE_COMPONENT_VIID = "sourceComponentVIID";
	public static final String P_SOURCE_CONNECTOR_UID = "sourceConnectorUID";
	public static final String P_DESTINATION_COMPONENT_VIID = "destinationComponentVIID";
	public static final String P_DESTINATION_CONNECTOR_UID = "destinationConnectorUID";
	
	
	public WorkflowMapLinkModel()
	{
	}
	
	
	public WorkflowMapLinkModel(String strSourceComponentVIID, String strSourceConnectorUID, String strDestinationComponentVIID, String strDestinationConnectorUID)
	{
		// Writes the source pair first, then the destination pair, each with the flag false.
		setSourceComponentVIID(strSourceComponentVIID);
		setSourceConnectorUID(strSourceConnectorUID);
		setDestinationComponentVIID(strDestinationComponentVIID);
		setDestinationConnectorUID(strDestinationConnectorUID);
	}
	
	
	public String getDestinationComponentVIID()
	{
		// Unset reads as "", so comparing with a VIID never meets null.
		return getModelProperty(P_DESTINATION_COMPONENT_VIID, "");
	}
	
	public String getDestinationConnectorUID()
	{
		return getModelProperty(P_DESTINATION_CONNECTOR_UID, "");
	}
	
	public String getSourceComponentVIID()
	{
		return getModelProperty(P_SOURCE_COMPONENT_VIID, "");
	}
	
	public String getSourceConnectorUID()
	{
		return getModelProperty(P_SOURCE_CONNECTOR_UID, "");
	}
	
	public void setDestinationComponentVIID(String strVIID)
	{
		setModelProperty(P_DESTINATION_COMPONENT_VIID, strVIID, false);
	}
	
	public void setDestinationConnectorUID(String strUID)
	{
		setModelProperty(P_DESTINATION_CONNECTOR_UID, strUID, false);
	}
	
	public void setSourceComponentVIID(String strVIID)
	{
		setModelProperty(P_SOURCE_COMPONENT_VIID, strVIID, false);
	}
	
	public void setSourceConnectorUID(String strUID)
	{
		setModelProperty(P_SOURCE_CONNECTOR_UID, strUID, false);
	}
}
