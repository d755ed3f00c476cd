package se.obmevo.corbit.client.user;

import se.obmevo.corbit.client.ADefaultListCell;
import se.obmevo.corbit.common.CorbitUserModel;

/**
 * List cell for users; everything it shows comes from the parent cell class.
 */
public class UserListCell extends ADefaultListCell<CorbitUserModel>
{
}
