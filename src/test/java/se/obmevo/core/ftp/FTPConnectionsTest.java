/*
 * Starts Apache FtpServer with two TLS-capable listeners and a MINA SSHD SFTP server on loopback,
 * once for the class, then drives FTP, explicit FTPS, implicit FTPS and SFTP connections built by
 * connection() through uploads, listings, downloads, deletes, key login and failures. The static
 * fields carry the ports and key file from startServers to every test. FTP and SFTP serve the same
 * root folder, so each test works under folder names that include its connection type.
 */
package se.obmevo.core.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jscape.inet.ftp.FtpDownloadEvent;
import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftp.FtpProgressEvent;
import com.jscape.inet.ftp.FtpUploadEvent;
import com.jscape.inet.sftp.SftpException;

import se.obmevo.corbit.common.util.FTPUtil;
import se.obmevo.core.ftp.jscape.FTPConnection;
import se.obmevo.core.ftp.jscape.FTPSConnection;
import se.obmevo.core.ftp.jsch.SFTPConnection;

/**
 * The three connections against Apache FtpServer (FTP, explicit and implicit FTPS) and MINA SSHD (SFTP) on loopback.
 */
class FTPConnectionsTest
{
	/**
	 * JUnit creates this folder once for the static field; the keystore, the SSH keys and the
	 * served root all live in it.
	 */
	@TempDir
	static Path mdir;
	static FtpServer mserverFtp;
	static SshServer mserverSftp;
	/**
	 * Filled in startServers from the ports the servers actually bound; connection() reads them.
	 */
	static int miPortFtp, miPortFtps, miPortSftp;
	/**
	 * The private key whose public half is in authorized_keys, so SFTP accepts it.
	 */
	static File mfileKey;

	@BeforeAll
	static void startServers() throws Exception
	{
		Path dirRoot = Files.createDirectories(mdir.resolve("root"));
		File fileKeystore = mdir.resolve("ks.p12").toFile();
		// Uses keytool from the running JDK to make a self-signed RSA key in a PKCS12 store for
		// the TLS listeners; the setup fails unless keytool exits with 0.
		Process proc = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", fileKeystore.getPath(), "-storetype", "PKCS12",
				"-storepass", "secret", "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
		assertEquals(0, proc.waitFor());

		FtpServerFactory factory = new FtpServerFactory();
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(fileKeystore);
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword("secret");
		// "default" serves plain FTP and explicit TLS on one port, while "implicit" starts TLS as
		// soon as a client connects; port 0 lets the system pick free ports.
		for (String strName : new String[] {"default", "implicit"})
		{
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("localhost");
			listener.setPort(0);
			listener.setSslConfiguration(ssl.createSslConfiguration());
			listener.setImplicitSsl("implicit".equals(strName));
			factory.addListener(strName, listener.createListener());
		}
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("pw");
		user.setHomeDirectory(dirRoot.toString());
		// Write permission lets the user create folders, upload and delete under the root.
		user.setAuthorities(List.of(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		mserverFtp = factory.createServer();
		mserverFtp.start();
		// The ports are read only after start, because port 0 is resolved when the listeners bind.
		miPortFtp = factory.getListener("default").getPort();
		miPortFtps = factory.getListener("implicit").getPort();

		// The private key goes to mfileKey and the public key to authorized_keys, which the SSHD
		// public-key authenticator reads.
		KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		mfileKey = mdir.resolve("id_rsa").toFile();
		key.writePrivateKey(mfileKey.getPath());
		key.writePublicKey(mdir.resolve("authorized_keys").toString(), "test");
		mserverSftp = SshServer.setUpDefaultServer();
		mserverSftp.setHost("localhost");
		mserverSftp.setPort(0);
		// The SSH host key is generated on first use and kept in host.ser.
		mserverSftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(mdir.resolve("host.ser")));
		mserverSftp.setPasswordAuthenticator((strUser, strPassword, session) -> "user".equals(strUser) && "pw".equals(strPassword));
		mserverSftp.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(mdir.resolve("authorized_keys")));
		mserverSftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Maps the SFTP root to the same folder as the FTP user's home, so both protocols see one
		// tree.
		mserverSftp.setFileSystemFactory(new VirtualFileSystemFactory(dirRoot));
		mserverSftp.start();
		miPortSftp = mserverSftp.getPort();
	}

	@AfterAll
	static void stopServers() throws IOException
	{
		mserverFtp.stop();
		mserverSftp.stop();
	}

	/**
	 * Builds an unconnected connection for a type name: "sftp" and "ftp" map directly, and any
	 * other name is parsed as an FTPS strategy; all use the same user, passive mode and UTF-8.
	 */
	private static AFTPConnection connection(String strType, String strPassword)
	{
		AFTPConnection conn;

		switch (strType)
		{
			case "sftp":
				conn = new SFTPConnection();
				conn.setPort(miPortSftp);
				break;
			case "ftp":
				conn = new FTPConnection();
				conn.setPort(miPortFtp);
				break;
			default:
				conn = new FTPSConnection().setConnectionStrategy(FTPSConnectionStrategy.parse(strType));
				// "implicitSSL" goes to the implicit listener, while other FTPS strategies such as
				// "authTLS" negotiate TLS on the default port.
				conn.setPort("implicitSSL".equals(strType) ? miPortFtps : miPortFtp);
		}
		conn.setHost("localhost");
		conn.setUser("user");
		conn.setPassword(strPassword);
		conn.setPassive(true);
		conn.setEncoding("UTF-8");
		return conn;
	}

	private static List<String> names(List<LFtpFile> lstFile)
	{
		// Folders are shown with a trailing slash and files with their length, e.g. "sub/" and
		// "b.txt:13"; sorting makes the result independent of the server's listing order.
		return lstFile.stream().map(f -> f.getFileName() + (f.isDirectory() ? "/" : ":" + f.getLength())).sorted().collect(Collectors.toList());
	}

	/**
	 * The work the FTP source and action and the client's connection test do, with the listeners they rely on.
	 */
	@ParameterizedTest
	@ValueSource(strings = {"ftp", "authTLS", "implicitSSL", "sftp"})
	void transfersFilesAndFolders(String strType) throws Exception
	{
		AFTPConnection conn = connection(strType, "pw");
		List<String> lstEvent = new ArrayList<>();
		// Each parameter run works under its own folder, so runs sharing the server root do not
		// collide.
		String strRoot = "/" + strType;
		File fileLocal = mdir.resolve(strType + "-b.txt").toFile();
		File fileDownload = Files.createDirectories(mdir.resolve(strType + "-download")).toFile();
		// Rounds the start time down to whole seconds and subtracts two seconds, so a server
		// timestamp with second resolution still compares as not earlier.
		long lStart = System.currentTimeMillis() / 1000 * 1000 - 2000;

		Files.writeString(fileLocal.toPath(), "uploaded file");
		// The listeners record events into lstEvent; only the download events are compared, after
		// the list is cleared.
		conn.addFTPConnectionListener(new FTPConnectionListener()
		{
			public void ftpConnectionEstablished(AFTPConnection c)
			{
				lstEvent.add("connected");
			}

			public void ftpConnectionLost(AFTPConnection c)
			{
			}
		});
		conn.addDownloadListener(new DownloadListener()
		{
			public void downloadStarted(AFTPConnection c, String strPath)
			{
				lstEvent.add("started " + strPath);
			}

			public void downloadProgress(AFTPConnection c, FtpProgressEvent evt)
			{
				lstEvent.add("progress " + evt.getBytes() + "/" + evt.getTotalBytes());
			}

			public void downloadFinished(AFTPConnection c, FtpDownloadEvent evt)
			{
				lstEvent.add("finished " + evt.getFilename() + " " + evt.getSize());
			}
		});
		conn.addUploadListener(new UploadListener()
		{
			public void uploadProgress(FtpProgressEvent evt)
			{
			}

			public void uploaded(FtpUploadEvent evt)
			{
				lstEvent.add("uploaded");
			}
		});
		try
		{
			conn.connect();
			// The type's root folder does not exist yet, so creating the nested folder must create
			// both levels.
			assertTrue(conn.createFolder(strRoot + "/sub"));
			conn.writeFile(new ByteArrayInputStream("0123456789".getBytes(StandardCharsets.UTF_8)), strRoot + "/sub/a.txt", 4);
			conn.writeFile(new ByteArrayInputStream(new byte[0]), strRoot + "/empty.txt", 0);
			conn.writeFile(new ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8)), strRoot + "/.hidden", 0);
			// uploadFiles takes parallel lists of local files, target folders and names, and
			// returns one success flag per file.
			assertEquals(List.of(true), conn.uploadFiles(List.of(fileLocal), List.of(strRoot), List.of("b.txt")));

			// A plain listing includes the dot-file and the empty file; 13 is the length of
			// "uploaded file".
			assertEquals(List.of(".hidden:1", "b.txt:13", "empty.txt:0", "sub/"), names(conn.list(strRoot)));
			// With both flags set, FTPUtil.listFiles leaves out the hidden file and the empty
			// file.
			assertEquals(List.of("b.txt:13", "sub/"), names(FTPUtil.listFiles(conn, strRoot, true, true)));
			assertEquals(10, conn.getFileSize(strRoot + "/sub/a.txt"));
			assertTrue(conn.hasFile(strRoot + "/b.txt"));
			assertTrue(conn.getTimestamp(strRoot + "/b.txt") >= lStart);

			// Cleared so that only the events of this download are compared.
			lstEvent.clear();
			File file = conn.downloadFile(strRoot + "/b.txt", fileDownload);
			// The download keeps the remote path below the target folder: /ftp/b.txt lands in
			// ftp-download/ftp/b.txt.
			assertEquals(new File(fileDownload, strType + "/b.txt"), file);
			assertEquals("uploaded file", Files.readString(file.toPath()));
			// A 13-byte file gives one progress event, 13/13, between start and finish.
			assertEquals(List.of("started " + strRoot + "/b.txt", "progress 13/13", "finished b.txt 13"), lstEvent);

			// A folder path downloads the folder's content and returns the local folder.
			File fileFolder = conn.downloadFile(strRoot + "/sub", fileDownload);
			assertArrayEquals("0123456789".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(fileFolder, "a.txt").toPath()));

			// the folder is deleted on a fresh connection
			conn.disconnect();
			// deleteFile works after disconnect and removes the type's root, including its files
			// and subfolder.
			conn.deleteFile(strRoot);
			assertTrue(names(conn.list("/")).stream().noneMatch(s -> s.startsWith(strType)));
		}
		finally
		{
			conn.disconnect();
		}
	}

	/**
	 * A folder uploaded under another name arrives with its content under that name.
	 */
	@ParameterizedTest
	@ValueSource(strings = {"ftp", "authTLS", "implicitSSL", "sftp"})
	void uploadsFolderUnderRequestedName(String strType) throws Exception
	{
		AFTPConnection conn = connection(strType, "pw");
		String strRoot = "/" + strType + "-dir";
		// Creating the local sub folder also creates its parent, which getParent then returns as
		// the folder to upload.
		Path dirLocal = Files.createDirectories(mdir.resolve(strType + "-local/sub")).getParent();

		Files.writeString(dirLocal.resolve("a.txt"), "a");
		Files.writeString(dirLocal.resolve("sub/b.txt"), "bb");
		try
		{
			// The local folder is uploaded under the name "renamed" into a root that does not
			// exist beforehand.
			assertEquals(List.of(true), conn.uploadFiles(List.of(dirLocal.toFile()), List.of(strRoot), List.of("renamed")));
			assertEquals(List.of("renamed/"), names(conn.list(strRoot)));
			// The folder's files and subfolder arrive under the new name.
			assertEquals(List.of("a.txt:1", "sub/"), names(conn.list(strRoot + "/renamed")));
			assertEquals(2, conn.getFileSize(strRoot + "/renamed/sub/b.txt"));
		}
		finally
		{
			conn.disconnect();
		}
	}

	/**
	 * A stream that fails after its first part fails the upload.
	 */
	@ParameterizedTest
	@ValueSource(strings = {"ftp", "authTLS", "sftp"})
	void failedStreamUploadIsReported(String strType)
	{
		AFTPConnection conn = connection(strType, "pw");
		// Yields the four bytes "0123", after which the second stream throws on its first read.
		InputStream input = new SequenceInputStream(new ByteArrayInputStream("0123".getBytes(StandardCharsets.UTF_8)), new InputStream()
		{
			public int read() throws IOException
			{
				throw new IOException("read failed");
			}
		});

		try
		{
			// The read failure must surface from writeFile as an FtpException, for SFTP as well.
			assertThrows(FtpException.class, () -> conn.writeFile(input, "/" + strType + "-broken.txt", 4));
		}
		finally
		{
			conn.disconnect();
		}
	}

	@Test
	void sftpLogsInWithPrivateKey() throws Exception
	{
		// An empty password, so the login can only succeed with the private key.
		SFTPConnection conn = (SFTPConnection) connection("sftp", "");

		conn.setPrivateKeyPath(mfileKey.getPath());
		try
		{
			conn.connect();
			assertTrue(conn.isConnected());
			// Listing shows the session works beyond the login.
			conn.list("/");
		}
		finally
		{
			conn.disconnect();
		}
	}

	@Test
	void failuresAreReported()
	{
		AFTPConnection conn = connection("ftp", "pw");

		// A wrong password fails the connect: FTP and FTPS with FtpException, SFTP with
		// SftpException.
		assertThrows(FtpException.class, () -> connection("ftp", "wrong").connect());
		assertThrows(FtpException.class, () -> connection("authTLS", "wrong").connect());
		assertThrows(SftpException.class, () -> connection("sftp", "wrong").connect());
		try
		{
			// A missing remote file makes both download and size lookup throw.
			assertThrows(FtpException.class, () -> conn.downloadFile("/missing.txt", mdir.toFile()));
			assertThrows(FtpException.class, () -> conn.getFileSize("/missing.txt"));
		}
		finally
		{
			conn.disconnect();
		}
	}

	@Test
	void fallbackParserReadsOddListings()
	{
		FormaFtpFileParser parser = new FormaFtpFileParser();

		// The "total" line of a listing is not a file entry, so the parser returns null.
		assertEquals(null, parser.parse("total 8"));
		// An extra column before the size still gives the size 1234, and the name keeps its space
		// up to the end of the line.
		assertEquals("my file.txt", parser.parse("-rw-r--r--   1 owner  staff  extra 1234 Mar  5  2021 my file.txt").getFilename());
		assertEquals(1234, parser.parse("-rw-r--r--   1 owner  staff  extra 1234 Mar  5  2021 my file.txt").getFilesize());
		assertTrue(parser.parse("drwxr-xr-x 2 o g 4096 Jan 01 12:00 folder").isDirectory());
		// For a symbolic link the name ends before the " -> target" part.
		assertEquals("link", parser.parse("lrwxrwxrwx 1 o g 4 Jan 01 12:00 link -> target").getFilename());
		// A line with no listing fields is read whole as the file name.
		assertEquals("plain-name.txt", parser.parse("plain-name.txt").getFilename());
	}
}
