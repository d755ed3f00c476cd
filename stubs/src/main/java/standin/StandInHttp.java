// Stand-in support: a small embedded HTTP server (Tomcat) on the loopback address, shared by the
// stand-ins of the outside servers (Portfolio, Cargo, Google Ad Manager, Display Ads) that
// cannot be had here.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

public class StandInHttp {

	/**
	 * One request and its response.
	 */
	public static class Exchange {
		private HttpServletRequest	mrequest;
		private HttpServletResponse	mresponse;

		Exchange(HttpServletRequest request, HttpServletResponse response) {
			mrequest = request;
			mresponse = response;
		}

		public String body() throws IOException {
			return new String(mrequest.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}

		public String header(String strName) {
			return mrequest.getHeader(strName);
		}

		public String method() {
			return mrequest.getMethod();
		}

		/**
		 * The fields of a multipart form; a file field's value is its file name, its content is
		 * in the files map.
		 */
		public Map<String, String> multipart(Map<String, byte[]> mapFiles) throws IOException {
			Map<String, String> map = new LinkedHashMap<>();

			try {
				for (Part part : mrequest.getParts()) {
					if (part.getSubmittedFileName() == null) {
						map.put(part.getName(), new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
					} else {
						map.put(part.getName(), part.getSubmittedFileName());
						mapFiles.put(part.getName(), part.getInputStream().readAllBytes());
					}
				}
			} catch (ServletException | IllegalStateException e) {
				throw new IOException("Not a multipart form", e);
			}
			return map;
		}

		public String path() {
			return mrequest.getRequestURI();
		}

		public Map<String, String> query() {
			return decodeForm(mrequest.getQueryString());
		}

		public void send(int iCode, String strContentType, byte[] data) throws IOException {
			mresponse.setStatus(iCode);
			mresponse.setContentType(strContentType);
			mresponse.setContentLength(data.length);
			mresponse.getOutputStream().write(data);
		}

		public void send(int iCode, String strContentType, String strText) throws IOException {
			send(iCode, strContentType, strText.getBytes(StandardCharsets.UTF_8));
		}

		public void setHeader(String strName, String strValue) {
			mresponse.setHeader(strName, strValue);
		}
	}

	/**
	 * The fields of a URL-encoded form or query.
	 */
	public static Map<String, String> decodeForm(String strForm) {
		Map<String, String> map = new LinkedHashMap<>();

		if (strForm != null && !strForm.isEmpty()) {
			for (String strPair : strForm.split("&")) {
				int iIndex = strPair.indexOf('=');

				map.put(URLDecoder.decode(iIndex < 0 ? strPair : strPair.substring(0, iIndex), StandardCharsets.UTF_8),
						iIndex < 0 ? "" : URLDecoder.decode(strPair.substring(iIndex + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	public interface Handler {
		void handle(Exchange exchange) throws Exception;
	}

	private Tomcat	mtomcat;
	private File	mdirBase;

	/**
	 * Starts a server on the loopback address and returns its port; port 0 takes a free port.
	 */
	public int start(int iPort, Handler handler) throws IOException {
		Connector connector = new Connector();
		mdirBase = Files.createTempDirectory("standin").toFile();
		mtomcat = new Tomcat();
		mtomcat.setBaseDir(mdirBase.getPath());
		connector.setPort(iPort);
		connector.setProperty("address", "127.0.0.1");
		mtomcat.setConnector(connector);
		Context context = mtomcat.addContext("", mdirBase.getPath());
		Wrapper wrapper = Tomcat.addServlet(context, "standin", new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				try {
					handler.handle(new Exchange(request, response));
				} catch (Exception e) {
					response.sendError(500, String.valueOf(e));
				}
			}
		});

		wrapper.setMultipartConfigElement(new MultipartConfigElement(""));
		context.addServletMappingDecoded("/*", "standin");
		try {
			mtomcat.start();
		} catch (LifecycleException e) {
			throw new IOException("Could not start on port " + iPort, e);
		}
		return connector.getLocalPort();
	}

	public void stop() throws LifecycleException, IOException {
		mtomcat.stop();
		mtomcat.destroy();
		try (Stream<Path> stream = Files.walk(mdirBase.toPath())) {
			stream.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}
}
