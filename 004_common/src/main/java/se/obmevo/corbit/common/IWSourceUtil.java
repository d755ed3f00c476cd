package se.obmevo.corbit.common;

/**
 * Marks the manager that runs the workflow sources (detected items, activation and restarts).
 */
public interface IWSourceUtil {
}
