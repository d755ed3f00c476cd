/*
 * Filter restriction with id allowAll. Its check ignores the handler, item and restriction model
 * and accepts every item.
 */
package se.obmevo.corbit.server.filterrestriction;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.server.AServerFilterRestriction;

/**
 * Lets every item pass
 *
 */
public class AllowAllRestriction extends AServerFilterRestriction {

	@Override
	public String getRestrictionID() {
		return "allowAll";
	}

	@Override
	public boolean filterImpl(HandlingModel handler, IItemWrapper item,
			FilterRestrictionModel mod, TemporaryLogger logger) {
		// The pass is logged before returning, so it still shows in the handling trace.
		logger.log("Allow all filter, pass!");
		return true;
	}

}
