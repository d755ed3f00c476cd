package se.obmevo;

/**
 * A service the program starts (command 1) and stops (command 0).
 */
public interface LService {
	public void serviceCommand(int iCommand, boolean fAsync);
}
