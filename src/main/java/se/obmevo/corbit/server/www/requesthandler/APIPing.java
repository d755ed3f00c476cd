/*
 * Answers a ping by sending only the HTTP status code 302.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;

import javax.xml.transform.TransformerException;

/**
 * Answers a ping request
 * 
 */
public class APIPing extends AFTRequest {
	@Override
	public void executeImpl() throws IOException, TransformerException {
		getRequester().responseCode(302);
	}
}
