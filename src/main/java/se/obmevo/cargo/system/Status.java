package se.obmevo.cargo.system;

import se.obmevo.core.SystemData;

/**
 * A job or file status of the Cargo server.
 */
public class Status extends SystemData {
}
