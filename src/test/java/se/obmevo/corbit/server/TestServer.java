package se.obmevo.corbit.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server started as its README command starts it, in an empty temporary working folder
 * (user.home too, where it keeps its logs), on free ports. Its web API is called as the client
 * calls it: POST to /CorbitServlet with the request name in field r.
 */
public class TestServer implements AutoCloseable
{
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private final Path mpathWork;
	private final int miPort;
	private final int miBroadcastPort;
	private Process mproc;

	/**
	 * @param propsConfig settings written to config/CorbitServerConfig.prop before the start
	 *            (ports are added)
	 */
	public TestServer(Properties propsConfig) throws IOException, InterruptedException
	{
		mpathWork = Files.createTempDirectory("server");
		miPort = freePort();
		miBroadcastPort = freePort();
		Properties props = new Properties();
		props.putAll(propsConfig);
		props.setProperty("www.port", String.valueOf(miPort));
		props.setProperty("broadcast.port.tcp", String.valueOf(miBroadcastPort));
		Files.createDirectories(mpathWork.resolve("config"));
		try (OutputStream out = Files.newOutputStream(mpathWork.resolve("config/CorbitServerConfig.prop")))
		{
			props.store(out, null);
		}
		start();
	}

	private void start() throws IOException, InterruptedException
	{
		mproc = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + mpathWork, "-cp",
				System.getProperty("java.class.path"), "se.obmevo.corbit.server.service.CorbitService").directory(mpathWork.toFile())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(mpathWork.resolve("out.txt").toFile())).start();
		if (!waitReady())
			throw new IOException("server did not start, see " + mpathWork.resolve("out.txt"));
	}

	/** Stops the server as the system stops it and starts it again in the same working folder. */
	public void restart() throws IOException, InterruptedException
	{
		mproc.destroy();
		mproc.waitFor();
		start();
	}

	private static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	public Path getWorkingFolder() { return mpathWork; }
	public int getPort() { return miPort; }
	public int getBroadcastPort() { return miBroadcastPort; }

	/**
	 * True once a local (so admin) login is answered with OK, which the server does only when it
	 * has started up.
	 */
	public boolean waitReady() throws InterruptedException
	{
		for (int i = 0; i < 120; i++, Thread.sleep(500))
			try
			{
				if ("0".equals(attribute(call("r", "api-login"), "result")))
					return true;
			}
			catch (IOException e)
			{
				// not up yet
			}
		return false;
	}

	public HttpResponse<String> post(String strHost, Map<String, String> map) throws IOException, InterruptedException
	{
		StringBuilder str = new StringBuilder();
		for (Map.Entry<String, String> e : map.entrySet())
			str.append(str.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		HttpRequest req = HttpRequest.newBuilder(URI.create("http://" + strHost + ":" + miPort + "/CorbitServlet"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(str.toString())).build();
		return CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
	}

	/** Calls from loopback, which the server takes as its local admin; returns the answer XML. */
	public String call(String... rgstrKeyValue) throws IOException, InterruptedException
	{
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i < rgstrKeyValue.length; i += 2)
			map.put(rgstrKeyValue[i], rgstrKeyValue[i + 1]);
		return post("127.0.0.1", map).body();
	}

	/** The system setup once it does (or does not) hold the text; saves reach it asynchronously. */
	public String systemSetupWhen(String strText, boolean fPresent) throws IOException, InterruptedException
	{
		String strSetup = null;
		for (int i = 0; i < 40; i++, Thread.sleep(500))
		{
			strSetup = call("r", "api-getSystemSetup");
			if ("0".equals(attribute(strSetup, "result")) && strSetup.contains(strText) == fPresent)
				break;
		}
		return strSetup;
	}

	/** The first value of the attribute in the XML, or null. */
	public static String attribute(String strXML, String strName)
	{
		Matcher m = Pattern.compile(strName + "=\"([^\"]*)\"").matcher(strXML);
		return m.find() ? m.group(1) : null;
	}

	/** Stops the server as the system stops it (its shutdown hook runs) and removes its folder. */
	@Override
	public void close() throws IOException, InterruptedException
	{
		mproc.destroy();
		mproc.waitFor();
		try (var stream = Files.walk(mpathWork))
		{
			stream.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
