package se.obmevo.corbit.client.iptc;

import se.obmevo.corbit.client.ADefaultListCell;
import se.obmevo.corbit.common.IPTCModel;

/**
 * List cell for custom IPTC definitions; everything it shows comes from the parent cell class.
 */
public class CustomIPTCListCell extends ADefaultListCell<IPTCModel>
{
}
