/*
 * Declares an empty class with no fields or methods.
 */
package se.obmevo.corbit.client.workflow;

public class ClientWorkflowUtil {
}
