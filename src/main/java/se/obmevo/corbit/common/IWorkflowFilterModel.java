package se.obmevo.corbit.common;

/**
 * A workflow filter: one input, a pass-on output and the pass and no-pass outputs.
 */
public interface IWorkflowFilterModel extends IWComponentModel {
	public String getConnectorNoPassUID();

	public String getConnectorPassonUID();

	public String getConnectorPassUID();
}
