package se.obmevo.corbit.common.cargo;

/**
 * Told when a Cargo connection thread is done.
 */
public interface ICargoServerDelegate {
	public void cargoThreadDone(int iThreadID);
}
