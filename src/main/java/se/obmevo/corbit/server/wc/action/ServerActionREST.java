/*
 * Performs an HTTP call configured on the action and stores the reply in the workflow's bucket.
 * Before the call, the URI, every parameter, every header and the result key are rendered as
 * macros against the current item. Parameters go either into a JSON body or into form parameters
 * plus file uploads, depending on the call MIME type. The response's raw body, code, reason and
 * exception message are written under the result key and keys derived from it.
 * ServerActionUtil.preHandling runs before the call, and postHandling runs afterwards even when
 * the call fails.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import org.json.JSONObject;

import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.RESTHeaderModel;
import se.obmevo.corbit.common.RESTParameterModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionRESTModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.restapi.RESTConnection;
import se.obmevo.restapi.RESTFileParameter;
import se.obmevo.restapi.RESTHeader;
import se.obmevo.restapi.RESTParameter;
import se.obmevo.util.LogUtil;

public class ServerActionREST extends ActionRESTModel implements ServerAction
{
	/**
	 * Version and id information
	 */
	private static final long serialVersionUID = 1;
	
	/**
	 * Only the exact string application/json selects a JSON body, so a value such as
	 * application/json; charset=utf-8 or a null MIME type sends form parameters and files instead.
	 */
	private boolean isJsonRequest()
		{ return "application/json".equals(getCallMimeType()); }
	
	@Override
	public boolean executeAction(HandlingModel handler, ItemQueue iq)
			throws WorkflowRuntimeException, IOException, InterruptedException, XPathExpressionException,	IllegalArgumentException, ParseException, MessagingException
	{
		RESTConnection conn					= null;
		List<RESTParameter> lstParameters	= new ArrayList<>();
		List<RESTFileParameter> lstFiles	= new ArrayList<>();

		String strKey						= null;
		String strValue						= null;
		Map<String, Object> mapResponse 	= null;
		JSONObject json						= new JSONObject();
		
		// Resolved before the try so that the finally block hands the same source file to
		// postHandling.
		final FTFile fileSource				= getSourceFile(this, handler, iq.getItem());
		
		try
		{
			ServerActionUtil.preHandling(this, handler, iq, fileSource);
			
			try
			{
				conn = new RESTConnection(
					CorbitMacroUtil.renderMacroString(getURI(), handler, iq.getItem()), 
					getCallType(), 
					null);
				
				for (RESTParameterModel param : getParameters())
				{
					strKey = CorbitMacroUtil.renderMacroString(param.getKey(),   handler, iq.getItem());
					strValue = CorbitMacroUtil.renderMacroString(param.getValue(), handler, iq.getItem());
					
					// The rendered value is used as a local file path, and these uploads are
					// attached only when the request is not JSON.
					if (param.isFileUpload())
						lstFiles.add(new RESTFileParameter(strKey, new File(strValue)));
					else
					{
						// Numbers are sent as numbers in JSON requests
						try
							{ json.put(strKey, Integer.parseInt(strValue)); }
						catch(Exception eInt)
						{
							// Integer parsing is tried first, then double, then the plain string:
							// 42 is stored as an integer, 4.5 as a double and 4.5x as text.
							try
								{ json.put(strKey, Double.parseDouble(strValue)); }
							catch(Exception eDouble)
								{ json.put(strKey, strValue); }
						}
						
						// Every non-file parameter is recorded both in the JSON object and as a
						// text/plain form parameter, so either mode chosen below has what it
						// needs.
						lstParameters.add(new RESTParameter(strKey, strValue, "text/plain"));
					}
				}
				
				if (isJsonRequest()) {
					conn.setJsonRequest(json);
					log(Level.FINER, LogUtil.wrapCollapsible("JSON call to " + conn.getURI(), json.toString(4)));
				} else {
					conn.addParameters(lstParameters);
					conn.addFiles(lstFiles);
				}
				
				// Headers are added in both modes, after the body or form parameters have been
				// set.
				for (RESTHeaderModel header : getHeaders())
				{
					strKey = CorbitMacroUtil.renderMacroString(header.getKey(),   handler, iq.getItem());
					strValue = CorbitMacroUtil.renderMacroString(header.getValue(), handler, iq.getItem());
					
					conn.addHeader(new RESTHeader(strKey, strValue));
				}
				
				// The fixed value 10000 and the handler are passed to the call, and the response
				// comes back as a map.
				mapResponse = conn.call(10000, handler);
				
				// Parse answer
				strKey		= getResultBucketKey();
				// The key may itself contain macros; with the key res, the reply lands in res,
				// res.response.code, res.response.reason and res.response.exception.message.
				strKey		= CorbitMacroUtil.renderMacroString(strKey, handler, iq.getItem());
				
				if (mapResponse != null)
				{
					// Each entry is stored only if its key is present, and values become text by
					// concatenation, so a code of 200 is stored as the string 200.
					strValue = mapResponse.containsKey("response.raw") ?
						"" + mapResponse.get("response.raw") :
						null;
					
					if ((strValue != null))
						handler.setStrongBucketValue(strKey, new BucketString(strValue));
					
					strValue = mapResponse.containsKey("response.code") ?
						"" + mapResponse.get("response.code") : 
						null;
					
					if ((strValue != null))
						handler.setStrongBucketValue(strKey + ".response.code", new BucketString(strValue));
					
					strValue = mapResponse.containsKey("response.reason") ?
						"" + mapResponse.get("response.reason") : 
						null;
					
					if ((strValue != null))
						handler.setStrongBucketValue(strKey + ".response.reason", new BucketString(strValue));
					
					// The exception entry is cast to Exception, and its message is stored only
					// when it is non-null and non-empty.
					strValue = mapResponse.containsKey("response.exception") ?
						((Exception)mapResponse.get("response.exception")).getMessage() : 
						null;
					
					if ((strValue != null) && !strValue.isEmpty())
						handler.setStrongBucketValue(strKey + ".response.exception.message", new BucketString(strValue));
				}
			}
			catch(Exception objException)
			{
				log(
					Level.SEVERE, 
					"Error when calling REST",
					objException);
				
				// Any failure in the inner block, including macro rendering and the call itself,
				// is logged and rethrown with UNKNOWN_ERROR, wrapping the original cause.
				throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, objException);
			}
		}
		finally
			{ ServerActionUtil.postHandling(this, handler, iq, fileSource); }

		// Clean
		conn				= null;
		lstParameters		= null;

		strKey				= null;
		strValue			= null;
		mapResponse			= null;
		json				= null;
		
		// Failures reach the caller as exceptions, so a normal return is always true.
		return true;
	} // ServerActionREST.executeAction
} // ServerActionREST
