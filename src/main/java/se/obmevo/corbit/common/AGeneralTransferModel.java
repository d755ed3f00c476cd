package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

/**
 * A transferable setup with a connection to an outside server; its setup pane shows the
 * connection status (status ID, text, tooltip) that the model keeps, and follows its
 * "connectionChange" events.
 *
 * @param <M> the model type
 * @param <D> the type of the data source that the model serves
 */
public abstract class AGeneralTransferModel<M, D> extends AVersionModel implements TransferContainer
{
	private static final long serialVersionUID = 1L;
}
