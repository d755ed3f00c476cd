package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.server.www.CorbitHttpRequest;
import se.obmevo.util.LogUtil;

/**
 * Base for request handlers. execute stores the request and then runs the subclass step, so every
 * helper below reads the request from the latest execute call.
 */
public abstract class AFTRequest
{

    private CorbitHttpRequest mreq;
    
    public AFTRequest()
    {
    }
    
    public void execute(CorbitHttpRequest req) throws IOException, TransformerException
    {
        // This must be set before executeImpl runs, because subclasses reach the request only
        // through getRequester.
        mreq = req;
        executeImpl();
    }
    
    protected abstract void executeImpl() throws IOException, TransformerException;

    
    /**
     * Get a parameter from the requester
     * @param strKey the key name
     * @param strDefaultValue the value to return if no param was found
     * @return the parameter or the default value if nothing is found
     */
    public String getParameter(String strKey, String strDefaultValue)
    {
        // Before execute has run there is no request, so the default is returned.
        return getRequester() == null ? strDefaultValue : getRequester().getParameter(strKey, strDefaultValue);    
    }

    /**
     * Get a list of parameter keys from the request
     * @return list
     */
    public List<String> getParameterKeys()
    {
        // A new list is built on each call, so callers may change it without touching the
        // request's parameter map. It is empty when no request is set.
        List<String> lst = new ArrayList<String>();
        if(getRequester() != null)
        {
            lst.addAll(getRequester().getParameters().keySet());
        }
        return lst;
    }
    
    /**
     * Fetch the owner of the request
     * @return the request 
     */
    public CorbitHttpRequest getRequester()
    {
        return mreq;
    }
    

    public void log(Level level, Object ... rgMessage)
    {
        // Unlike the parameter helpers, there is no null check here, so execute must have run
        // first.
        LogUtil.log(getRequester().getLogger(), level, rgMessage);
    }
    
}
