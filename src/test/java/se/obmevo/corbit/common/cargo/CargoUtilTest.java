/*
 * Runs CargoUtil against CargoStandIn, a local HTTP server started on a free port before each test
 * and stopped after it. The first test logs in and reads metadata, profiles and file statuses. It
 * then creates a job with one uploaded file and updates that file by name, checking what the
 * server recorded at each step. The second test shows that a wrong password and a call made
 * without a login both fail with IOException.
 */
package se.obmevo.corbit.common.cargo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.cargo.system.MetadataModel;
import se.obmevo.corbit.common.FTFile;
import standin.CargoStandIn;
import standin.CargoStandIn.CargoFile;

/**
 * The Cargo tasks against the stand-in server.
 */
class CargoUtilTest {
	@TempDir
	Path			mpath;
	CargoStandIn	mserver;
	CargoUtil		mutil;

	@BeforeEach
	void start() throws Exception {
		// The server accepts only this user name and password.
		mserver = new CargoStandIn("operator", "secret");
		mutil = new CargoUtil(null, null, 10);
		// start(0) returns the port the server bound, and setData pairs it with the scheme, host
		// and path for every request.
		mutil.setData("http", "127.0.0.1", "/cargo/request", mserver.start(0));
	}

	@AfterEach
	void stop() throws Exception {
		mserver.stop();
	}

	@Test
	void createsAJobWithFilesThenUpdatesAFileFoundByName() throws Exception {
		Path file = Files.writeString(mpath.resolve("page1.pdf"), "pdf data");

		assertTrue(mutil.doLogin("operator", "secret"));
		// The test picks the metadata field named Customer; get throws if the server has none.
		MetadataModel metaCustomer = mutil.getMetadata().stream().filter(meta -> meta.getDataName().equals("Customer")).findFirst().get();
		// The job uses the first profile and one file; its metadata map is keyed by the field's
		// system ID, while the server records the value under the field name.
		int iJobID = mutil.doCreateJob(mutil.getProfiles().get(0).getSystemID(), false, false, Map.of(metaCustomer.getSystemID(), "ACME"),
				List.of(new FTFile(file.toFile())));

		assertTrue(metaCustomer.isJobMeta());
		assertEquals("ACME", mserver.jobs().get(iJobID).mapMeta.get("Customer"));
		CargoFile fileSent = mserver.files().get(0);

		assertEquals("page1.pdf", fileSent.strName);
		assertArrayEquals("pdf data".getBytes(), fileSent.data);
		// Any valid status works here; the one at index 1 is used and checked on the server
		// afterwards.
		int iStatus = mutil.getFileStatuses().get(1).getSystemID();

		// The file is found by name with an empty first argument: "1" comes back when it is found,
		// and "0" comes back when no file has that name.
		assertEquals("1", mutil.doUpdateFile("", "page1.pdf", iStatus, "/proofs", Map.of(), Map.of()));
		assertEquals(iStatus, fileSent.iStatusID);
		assertEquals("/proofs", fileSent.strLocation);
		assertEquals("0", mutil.doUpdateFile("", "missing.pdf", iStatus, "", Map.of(), Map.of()));
	}

	@Test
	void refusesAWrongPasswordAndCallsWithoutSession() {
		// No session exists after a failed login, so getProfiles also throws.
		assertThrows(IOException.class, () -> mutil.doLogin("operator", "wrong"));
		assertThrows(IOException.class, () -> mutil.getProfiles());
	}
}
