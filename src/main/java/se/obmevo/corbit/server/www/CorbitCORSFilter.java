/*
 * A servlet filter that forces UTF-8 request encoding, counts calls and adds CORS headers to every
 * response before passing the request down the chain. Failures are logged and rethrown. The static
 * getCallInformation separately renders a request's details and headers as an HTML table.
 */
package se.obmevo.corbit.server.www;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.fileupload.FileItem;

import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

public class CorbitCORSFilter
implements Filter
{
	/**
	 * 15 minutes in milliseconds, which is 900000.
	 */
	private static long LOG_INTERVAL = 15*60*1000;
	private static boolean mfOdd = false;
	/**
	 * Calls in the current window; it is reset when the window reaches LOG_INTERVAL.
	 */
	private static int miCalls = 0;
	/**
	 * Total calls, which is never reset.
	 */
	private static long miTotalCalls = 0;
	/**
	 * A value of -1 means no call has been counted yet, so the first call starts the window.
	 */
	private static long mlCallsStarted = -1;
	
	private List<FileItem> mlstItem;
	
	@Override
	public void destroy()
	{
	}
	
	@Override
	public void doFilter(
			ServletRequest req,
			ServletResponse res,
			FilterChain chain) 
	throws 
	IOException, 
	ServletException
	{
		//set the encoding
		try
		{
			req.setCharacterEncoding("UTF-8");
		}
		catch (Exception eExc)
		{
			
		}
		// A failure in the try above is swallowed. This repeated call sits outside any try, so an
		// exception here does leave doFilter.
		req.setCharacterEncoding("UTF-8");
		
		if (mlCallsStarted==-1)
		{
			mlCallsStarted = System.currentTimeMillis();
		}
		miCalls++;
		miTotalCalls++;
		// The count is raised before the check, so the call that closes the window is lost on
		// reset. For example, with the window started at 0, a call at 900000 ms increments, then
		// resets miCalls to 0 and restarts the window.
		if (System.currentTimeMillis()-mlCallsStarted>=LOG_INTERVAL)
		{
			miCalls = 0;
			mlCallsStarted = System.currentTimeMillis();
		}
		//Do the actual operation
		try
		{
			// A non-HTTP response fails this cast. The Throwable clause below catches it, logs it
			// and rethrows it.
			HttpServletResponse response = (HttpServletResponse) res;
			// The headers are set before the chain runs, so they are already on the response when
			// downstream code writes it. Max-Age 3600 lets browsers cache a preflight result for
			// one hour.
			response.setHeader(
					"Access-Control-Allow-Origin",
					"*");
			response.setHeader(
					"Access-Control-Allow-Methods", 
					"POST, GET, OPTIONS, DELETE");
			response.setHeader(
					"Access-Control-Max-Age",
					"3600");
			response.setHeader(
					"Access-Control-Allow-Headers",
					"*");
			// With a null chain the headers are set but the request goes no further.
			if (chain!=null)
			{
				chain.doFilter(
						req,
						res);
			}
		}
		catch (Throwable eExc)
		{
			LogUtil
			.log(
				Level.SEVERE,
				new Object[]{
					"Corbit CORS filter had errors",
					eExc});
			// Rethrowing a caught Throwable compiles here because the try can only throw
			// IOException, ServletException or unchecked exceptions.
			throw eExc;
		}
		
	}
	
	/**
	 * The fixed rows come first, then one row per header. Content type, header names and header
	 * values pass through htmlEscape. Other values are appended as they are, and a null appears as
	 * "null".
	 */
	public static String getCallInformation(HttpServletRequest req)
	{
		String strTmp = null;
		StringBuffer strLog = null;
		Enumeration<String> enm = null;
		
		strLog = new StringBuffer();
		strLog.append("<table class=\"table table-striped\"><thead><tr>");
		strLog.append("<th>");
		strLog.append("Key");
		strLog.append("</th>");
		strLog.append("<th>");
		strLog.append("Value");
		strLog.append("</th>");
		strLog.append("<th>");
		strLog.append("Info");
		strLog.append("</th>");
		strLog.append("</tr></thead><tbody>");
		strLog.append("<tr>");
		strLog.append("<td>");
		strLog.append("Remote host");
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append(req.getRemoteHost());
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append("");
		strLog.append("</td>");
		strLog.append("</tr>");
		strLog.append("<tr>");
		strLog.append("<td>");
		strLog.append("Remote address");
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append(req.getRemoteAddr());
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append("");
		strLog.append("</td>");
		strLog.append("</tr>");
		strLog.append("<tr>");
		strLog.append("<td>");
		strLog.append("Remote user");
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append(req.getRemoteUser());
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append("");
		strLog.append("</td>");
		strLog.append("</tr><tr>");
		strLog.append("<td>");
		strLog.append("Request URI");
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append(req.getRequestURI());
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append("");
		strLog.append("</td>");
		strLog.append("</tr><tr>");
		strLog.append("<td>");
		strLog.append("Request URL");
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append(req.getRequestURL());
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append("");
		strLog.append("</td>");
		strLog.append("</tr><tr>");
		strLog.append("<td>");
		strLog.append("Call method");
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append(req.getMethod());
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append("");
		strLog.append("</td>");
		strLog.append("</tr><tr>");
		strLog.append("<td>");
		strLog.append("Protocol");
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append(req.getProtocol());
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append("");
		strLog.append("</td>");
		strLog.append("</tr><tr>");
		strLog.append("<td>");
		strLog.append("Query String");
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append(req.getQueryString());
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append("");
		strLog.append("</td>");
		strLog.append("</tr><tr>");
		strLog.append("<td>");
		strLog.append("Content type");
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append(StringUtil.htmlEscape(req.getContentType()));
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append("");
		strLog.append("</td>");
		strLog.append("</tr><tr>");
		strLog.append("<td>");
		strLog.append("Content length");
		strLog.append("</td>");
		strLog.append("<td>");
		// The servlet API gives -1 when the length is unknown.
		strLog.append(req.getContentLength());
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append("");
		strLog.append("</td>");
		strLog.append("</tr><tr>");
		strLog.append("<td>");
		strLog.append("Character encoding");
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append(req.getCharacterEncoding());
		strLog.append("</td>");
		strLog.append("<td>");
		strLog.append("");
		strLog.append("</td>");

		strLog.append("</tr><tr>");
		strLog.append("<td colspan=3>");
		strLog.append("<b>Headers</b>");
		strLog.append("</td>");
		strLog.append("</tr>");
		// For a header sent more than once, getHeader returns only the first value.
		enm = req.getHeaderNames();
		while (enm.hasMoreElements())
		{
			strTmp = enm.nextElement();
			strLog.append("<tr>");
			strLog.append("<td>");
			strLog.append(StringUtil.htmlEscape(strTmp));
			strLog.append("</td>");
			strLog.append("<td>");
			strLog.append(StringUtil.htmlEscape(req.getHeader(strTmp)));
			strLog.append("</td>");
			strLog.append("<td>");
			strLog.append("");
			strLog.append("</td>");
			strLog.append("</tr>");
		}
		
		strLog.append("</tbody></table>");
		
		enm = null;
		strTmp = null;
		
		return strLog.toString();
	}
	@Override
	public void init(FilterConfig filterConfig) 
	{
		
	}
}
