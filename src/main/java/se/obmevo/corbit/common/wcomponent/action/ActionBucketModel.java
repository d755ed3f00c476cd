package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.BucketType;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * Bucket action: sets the listed bucket values (macros rendered) in the object, workflow or system
 * bucket.
 */
public class ActionBucketModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_BUCKET_LIST = "bucketList";
	public static final String P_BUCKET_TYPE = "bucketType";

	public List<BucketModel> getBuckets() {
		return getList(P_BUCKET_LIST);
	}

	public BucketType getBucketType() {
		return BucketType.parse(getModelProperty(P_BUCKET_TYPE, ""));
	}

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_BUCKET;
	}

	public void setBucketType(BucketType value) {
		setModelProperty(P_BUCKET_TYPE, value == null ? null : value.getValue(), false);
	}
}
