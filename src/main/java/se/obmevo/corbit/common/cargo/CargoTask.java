package se.obmevo.corbit.common.cargo;

/**
 * The tasks the Cargo action can run.
 */
public enum CargoTask {
	NONE(""),
	ADD_FILE_TO_JOB("addFileToJob"),
	ATTACH_FILE_TO_FILE("attachFileToFile"),
	CREATE_JOB("createJob"),
	FORCE_UPDATE("forceUpdate"),
	UPDATE_FILE("updateFile");

	/**
	 * NONE for an unknown or null value.
	 */
	public static CargoTask parse(String strValue) {
		for (CargoTask item : values()) {
			if (item.getValue().equals(strValue)) return item;
		}
		return NONE;
	}

	private String mstrValue;

	private CargoTask(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}
