/*
 * Tests the licence file checks against a file in a temporary folder. Setting a demo period twice
 * keeps the first end date, and the licence type reads "3". An update whose number fails
 * verification throws an IOException and leaves the file's text as it was. The server's start
 * check throws for an expired demo and for a file that does not exist.
 */
package se.obmevo.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.corbit.server.CorbitServerThread;

/**
 * The demo period and the licence file check that every server start passes through.
 */
class LLicenseUtilTest
{
	/**
	 * JUnit gives each test method a fresh folder and deletes it afterwards, so every test starts
	 * with no licence file.
	 */
	@TempDir
	Path mpath;

	@Test
	void demoPeriodIsGivenOnceAndNotExtended() throws Exception
	{
		File fileLic = mpath.resolve("lic").toFile();
		LLicenseUtil.setDemoPeriod(fileLic, 14, "id");
		String strEnd = LLicenseUtil.getLicenseInfo(fileLic, "id").get("license.expireDate");
		// The pause means a demo period worked out again from the current time would end at least
		// 20 ms later, so an equal end date shows that the first period was kept.
		Thread.sleep(20);
		LLicenseUtil.setDemoPeriod(fileLic, 14, "id");
		assertEquals(strEnd, LLicenseUtil.getLicenseInfo(fileLic, "id").get("license.expireDate"));
		assertEquals("3", LLicenseUtil.getLicenseInfo(fileLic, "id").get("license.type"));
	}

	@Test
	void numberThatDoesNotVerifyLeavesTheFileAsItWas() throws Exception
	{
		File fileLic = mpath.resolve("lic").toFile();
		LLicenseUtil.setDemoPeriod(fileLic, 14, "id");
		String strBefore = Files.readString(fileLic.toPath());
		assertThrows(IOException.class, () -> LLicenseUtil.updateLicense(fileLic, "FT008-0001X-ABCD-1234", "", "id"));
		assertEquals(strBefore, Files.readString(fileLic.toPath()));
	}

	@Test
	void endedDemoStopsTheStart() throws Exception
	{
		File fileLic = mpath.resolve("lic").toFile();
		// Writes the file by hand: a type 3 licence whose expireDate, in milliseconds since the
		// epoch, lies one second in the past.
		Files.writeString(fileLic.toPath(), "license.type=3\nlicense.expireDate=" + (System.currentTimeMillis() - 1000) + "\n");
		assertThrows(IOException.class, () -> CorbitServerThread.checkLicense(fileLic));
		// The file under this path is never created, so the check meets a missing file.
		assertThrows(IOException.class, () -> CorbitServerThread.checkLicense(mpath.resolve("missing").toFile()));
	}
}
