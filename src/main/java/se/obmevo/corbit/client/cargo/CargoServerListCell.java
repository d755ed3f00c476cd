/*
 * A list cell for Cargo server models that adds nothing to ADefaultListCell.
 */
package se.obmevo.corbit.client.cargo;

import se.obmevo.corbit.client.ADefaultListCell;
import se.obmevo.corbit.common.cargo.CargoServerModel;

public class CargoServerListCell extends ADefaultListCell<CargoServerModel>
{
}
