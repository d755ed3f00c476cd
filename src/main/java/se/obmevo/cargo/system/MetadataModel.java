package se.obmevo.cargo.system;

import se.obmevo.core.SystemData;

/**
 * A metadata field of the Cargo server, which jobs, files or both can carry.
 */
public abstract class MetadataModel extends SystemData {
	private boolean mfJobMeta;
	private boolean mfFileMeta;

	public boolean isFileMeta() {
		return mfFileMeta;
	}

	public boolean isJobMeta() {
		return mfJobMeta;
	}

	public void setFileMeta(boolean fFileMeta) {
		mfFileMeta = fFileMeta;
	}

	public void setJobMeta(boolean fJobMeta) {
		mfJobMeta = fJobMeta;
	}
}
