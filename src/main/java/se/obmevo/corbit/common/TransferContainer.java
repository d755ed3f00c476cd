package se.obmevo.corbit.common;

/**
 * A setup that can be exported and imported (workflows, components, server setups); identified
 * by its instance ID.
 */
public interface TransferContainer
{
	String getVIID();
}
