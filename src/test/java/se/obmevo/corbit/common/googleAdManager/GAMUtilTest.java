/*
 * Points GAMUtil at a local GoogleAdManagerStandIn server that answers both API and token requests
 * on one port. The setup is properties text with the client ID, secret, refresh token and both
 * URLs. setData takes it together with a network code, and doGetOrderCount returns the number of
 * orders. A refresh token the server does not know makes the token refresh fail with
 * OAuthException.
 */
package se.obmevo.corbit.common.googleAdManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.api.ads.common.lib.exception.OAuthException;

import standin.GoogleAdManagerStandIn;

/**
 * The Google Ad Manager connection test against the stand-in network.
 */
class GAMUtilTest {
	GoogleAdManagerStandIn	mserver;
	String					mstrConfig;

	@BeforeEach
	void start() throws Exception {
		// The server accepts only this client ID, secret and refresh token.
		mserver = new GoogleAdManagerStandIn("client", "secret", "refresh");
		int iPort = mserver.start(0);

		// Both the API endpoint and the token URL use the bound port, and each property ends with
		// a newline so it parses as its own line.
		mstrConfig = "api.admanager.applicationName=test\napi.admanager.clientId=client\napi.admanager.clientSecret=secret\napi.admanager.refreshToken=refresh\n"
				+ "api.admanager.endpoint=http://127.0.0.1:" + iPort + "/\napi.admanager.tokenServerUrl=http://127.0.0.1:" + iPort + "/token\n";
	}

	@AfterEach
	void stop() throws Exception {
		mserver.stop();
	}

	@Test
	void countsOrdersAndRefusesAnUnknownRefreshToken() throws Exception {
		GAMUtil util = new GAMUtil();

		util.setData(mstrConfig, "1234");
		assertEquals(2, util.doGetOrderCount());
		// Only the refresh token changes, so the failure comes from token refresh and not from the
		// rest of the setup.
		util.setData(mstrConfig.replace("refreshToken=refresh", "refreshToken=old"), "1234");
		assertThrows(OAuthException.class, util::doGetOrderCount);
	}
}
