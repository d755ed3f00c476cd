package se.obmevo.corbit.client.workflow.control;

/**
 * Something on the workflow map that can be selected and moved: a component view or a link.
 */
public interface IWorkflowMapUIComponent
{
	public String getVIID();

	public boolean isSelected();

	public void move(double dDeltaX, double dDeltaY);

	public void setSelected(boolean fSelected);
}
