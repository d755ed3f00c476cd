package se.obmevo.corbit.common;

/**
 * A setup pane whose inputs can be taken into an export.
 */
public interface CorbitTransferableSetup
{
}
