/*
 * List cell type for GAM server models, adding nothing to ADefaultListCell.
 */
package se.obmevo.corbit.client.googleAdManager;

import se.obmevo.corbit.client.ADefaultListCell;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;

public class GAMServerListCell extends ADefaultListCell<GAMServerModel>
{
}
