/*
 * Builds a ServerInfo XML reply about the caller's login and the server, sent with code OK. The
 * user element's loginSuccess comes from the requester; the server element is supplied by the
 * server utility and adopted into this document. During startup only a startingUp flag is added,
 * otherwise Broadcast and Statistics elements are built; the root then receives user, server,
 * Broadcast and Statistics in that order.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

public class APIGetServerInfo extends AFTRequest
{
    
    
    public APIGetServerInfo()
    {
        
    }
    

    @Override
    public void executeImpl() throws IOException, TransformerException
    {
        
        Document doc = StringUtil.getEmptyDocument("ServerInfo");
        Element elRoot = doc.getDocumentElement();
        Element elUser = null;
        Element elServer = null;
        Element elBroadcast = null;
        Element elStatistics = null;
        Element elTimeTmp = null;
        elUser = doc.createElement("user");

       // Set login info for the user
        boolean fUserOk = getRequester().isUserOk();

        elUser.setAttribute("loginSuccess", fUserOk ? "true" : "false");

        // adoptNode moves the node from the document it was created in into doc, so it can be
        // appended under this root.
        elServer = (Element) doc.adoptNode(CorbitServerUtil.getServerInfo());


        if(CorbitServerUtil.getServer().isStartingUp())
        {
            // server is in startup mode
            elServer.setAttribute("startingUp", "true");
        }
        else
        {
            // broadcast
            elBroadcast = doc.createElement("Broadcast");
            elBroadcast.setAttribute("portTCP", CorbitServer.getBroadcastServer().getPortTcp() + "");
            elBroadcast.appendChild(doc.createTextNode(CorbitServer.getBroadcastServer().getHost()));

            // statistics
            elStatistics = doc.createElement("Statistics");
            elTimeTmp = doc.createElement("StartTime");
            elTimeTmp.setAttribute("format", "yyyy-MM-dd HH.mm.ss");
            // StartTime carries its pattern in the format attribute beside the formatted value, so
            // a reader can parse the value with the same pattern, which puts dots between hours,
            // minutes and seconds.
            elTimeTmp.setAttribute("value", LUtil.getTime(CorbitServerUtil.getServer().getServerStartTime(),  "yyyy-MM-dd HH.mm.ss"));
            elStatistics.appendChild(elTimeTmp);
        }
        
        
        // Set in variables into document
        if(elUser != null)
        {
            elRoot.appendChild(elUser);
        }
        
        if(elServer != null)
        {
            elRoot.appendChild(elServer);
        }
        
        // Broadcast and Statistics stay null during startup, so these checks leave them out of the
        // reply.
        if(elBroadcast != null)
        {
            elRoot.appendChild(elBroadcast);
        }
        
        if(elStatistics != null)
        {
            elRoot.appendChild(elStatistics);
        }

        getRequester().responseAppXML(FileTrainResponseCode.OK.getCode(), elRoot);
        
        doc = null;
        elRoot = null;
        elUser = null;
        elServer = null;
        elBroadcast = null;
        elStatistics = null;
        elTimeTmp = null;
        
    }
    
}
