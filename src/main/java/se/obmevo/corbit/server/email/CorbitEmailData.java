/*
 * Adds no fields or behaviour to LEmailData; it only fixes the serialization version.
 */
package se.obmevo.corbit.server.email;

import se.obmevo.core.email.LEmailData;

/**
 * Corbit specific email data
 *
 */
public class CorbitEmailData extends LEmailData {

    private static final long serialVersionUID = 1L;
	
}
