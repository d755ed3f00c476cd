package se.obmevo.corbit.client.workflow;

/**
 * In the handling of a work-flow, there is a set of activities that reveals the status 
 * at any point during the lifetime of the workflow. The type here is a categorization
 * of the activities at the top-level.
 */
public enum WorkflowActivityType {
	/**
	 * The cell type selects which row timestamp and columns are shown.
	 */
	QUEUE, SUSPENDED, PROCESSING, HANDLED;
}
