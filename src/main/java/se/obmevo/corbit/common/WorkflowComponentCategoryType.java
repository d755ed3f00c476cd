package se.obmevo.corbit.common;

/**
 * The category of a workflow component; the category name is used in logs, log folders and style
 * classes.
 */
public enum WorkflowComponentCategoryType {
	ACTION("Action"), ERROR("Error"), FILTER("Filter"), SOURCE("Source"), UNDEFINED("Undefined");

	private final String mstrCategory;

	private WorkflowComponentCategoryType(String strCategory) {
		mstrCategory = strCategory;
	}

	public String getCategory() {
		return mstrCategory;
	}
}
