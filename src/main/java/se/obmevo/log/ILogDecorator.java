package se.obmevo.log;

/**
 * Marks a class that decorates the messages it logs (wraps them in its own log markup).
 */
public interface ILogDecorator {
}
