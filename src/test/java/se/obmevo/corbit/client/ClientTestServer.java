package se.obmevo.corbit.client;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.stage.Stage;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.util.CorbitWorkflowComponentUtil;
import se.obmevo.corbit.server.service.CorbitService;
import se.obmevo.fx.StageUtil;

/**
 * One server for the client tests of a test run: it runs in a process of its own, in a temporary
 * working folder, on free ports, with the initial administrator admin/admin. The client logs in
 * to it the way its login does (server bridge, then CorbitClientUtil.startup), on the JavaFX
 * toolkit, so tests need a display.
 */
public final class ClientTestServer
{
	private static File mfolderWork;
	private static String mstrServlet;
	private static CorbitServerResponse mresponseLogin;

	private ClientTestServer()
	{
	}

	/**
	 * Starts the server and logs in on the first call; later calls return the same login.
	 */
	public static synchronized CorbitServerResponse startAndLogin() throws Exception
	{
		if (mresponseLogin != null)
			return mresponseLogin;
		try
		{
			Platform.startup(() -> {});
		}
		catch (IllegalStateException e)
		{
			// already started by another test
		}
		// As the client's start does: its menus list its windows, the primary one first, and the
		// component setup panes are registered before the login.
		runOnFX(() -> {
			if (StageUtil.getPrimaryStage() == null)
				StageUtil.setPrimaryStage(new Stage());
		});
		CorbitWorkflowComponentUtil.setWorkflowComponentUtil(CorbitClientUtil.getWComponentManager());
		runOnFX(CorbitClientUtil::init);

		mfolderWork = Files.createTempDirectory("corbit-server").toFile();
		new File(mfolderWork, "config").mkdirs();
		int iPort = freePort();
		Files.writeString(new File(mfolderWork, "config/CorbitServerConfig.prop").toPath(),
				"www.port=" + iPort + "\nbroadcast.port.tcp=" + freePort() + "\ninitial-admin.login=admin\ninitial-admin.password=admin\n");
		// Its own process keeps the server's static state out of the client's.
		String strClassPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.map(str -> new File(str).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
		Process proc = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", strClassPath,
				CorbitService.class.getName()).directory(mfolderWork).redirectErrorStream(true).redirectOutput(new File(mfolderWork, "server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(proc::destroy));

		mstrServlet = "http://localhost:" + iPort + "/CorbitServlet";
		ServerBridge.getCommonInstance().setServlet(mstrServlet);
		// The server takes logins once it has started up.
		CorbitServerResponse response = null;
		long lEnd = System.currentTimeMillis() + 120000;
		do
		{
			Thread.sleep(500);
			response = ServerBridge.getCommonInstance().doLogin("admin", "admin");
		}
		while ((response == null || response.getResponseResult() != FileTrainResponseCode.OK.getCode()) && System.currentTimeMillis() < lEnd);
		if (response == null || response.getResponseResult() != FileTrainResponseCode.OK.getCode())
			throw new IllegalStateException("The test server took no login; see " + new File(mfolderWork, "server.log"));
		// As the client's login does: the chosen server, then the startup with the server info.
		CorbitClient.serverProperty().set(new ServerLocation("local", mstrServlet, "admin", "admin", "local", false));
		CorbitClientUtil.startup(response.getResponseBodyElement());
		mresponseLogin = response;
		return mresponseLogin;
	}

	/**
	 * The server's working folder (config/, _db/, logs and backups).
	 */
	public static File getWorkingFolder()
	{
		return mfolderWork;
	}

	/**
	 * The servlet address, for a second bridge or a user other than admin.
	 */
	public static String getServlet()
	{
		return mstrServlet;
	}

	/**
	 * Runs the code on the JavaFX thread and waits for it; what it throws is thrown here.
	 */
	public static void runOnFX(ThrowingRunnable run) throws Exception
	{
		FutureTask<Void> task = new FutureTask<>(() -> {
			run.run();
			return null;
		});
		Platform.runLater(task);
		task.get(60, TimeUnit.SECONDS);
	}

	private static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	public interface ThrowingRunnable
	{
		void run() throws Exception;
	}
}
