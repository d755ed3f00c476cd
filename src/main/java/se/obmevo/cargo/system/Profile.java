package se.obmevo.cargo.system;

import se.obmevo.core.SystemData;

/**
 * A job profile of the Cargo server.
 */
public class Profile extends SystemData {
}
