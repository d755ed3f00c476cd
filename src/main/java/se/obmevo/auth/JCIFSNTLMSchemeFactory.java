package se.obmevo.auth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.protocol.HttpContext;

/**
 * Provides the NTLM authentication scheme; the NTLM messages are made by the http client's own
 * NTLM engine.
 */
public class JCIFSNTLMSchemeFactory implements AuthSchemeProvider {
	@Override
	public AuthScheme create(HttpContext context) {
		return new NTLMScheme();
	}
}
