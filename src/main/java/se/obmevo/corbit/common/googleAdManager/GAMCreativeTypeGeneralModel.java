package se.obmevo.corbit.common.googleAdManager;

import se.obmevo.core.AVersionModel;

/**
 * Base of the setups of the creative kinds.
 */
public class GAMCreativeTypeGeneralModel extends AVersionModel {
	private static final long serialVersionUID = 1L;
}
