package com.meldevik.util;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.serverconnection.TalkWithServer;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Downloads the demo configuration XML once, at construction. getConfigDemoXml returns null until
 * a body arrives and parses.
 */
public class ConfigDemoManager
{
    /**
     * Storage for our data after the server have sent back the response.
     */
    private Element configDemoXml;
    public Element getConfigDemoXml ()
    {
        return configDemoXml;
    }
    /**
     * A reference to a Connection Master
     */
    private ConnectionMaster connectionMaster;
    /**
     * Constructor.  Save the connection master and request some data.
     * @param connectionMaster A reference to a Connection Master
     */
    public ConfigDemoManager (ConnectionMaster connectionMaster)
    {
        this.connectionMaster = connectionMaster;
        requestData ();
    }
    
    /**
     * Request the ConfigDemo.TIPro.1.xml file from the server.
     * The request is repeated until the server sends a body.
     */
    @SuppressWarnings("unchecked")
    private void requestData ()
    {
        String name = "ConfigDemo.TIPro.1.xml" ;
        Map<String, byte[]> msg = TalkWithServer.createMessage("command", "download", "location", "/Misc/", "file", name);
        TalkWithServer.IResponseListener response = new TalkWithServer.IResponseListener() {

                // A null body sends the same request again, with no limit and no delay, until a
                // body arrives.
                public void onResponse ( byte[] body, Object clientId )
                {
                    if ( null != body )
                    {
                        response (true, body);
                    }else
                    {
                        requestData ();
                    }

                } };
            connectionMaster.getSendManager().sendMessage( msg, response  );          
    }
        
    /**
     * This method is called after the server has sent us the
     * ConfigDemo.TIPro.1.xml file.
     * @param value True when the server sent us the file.
     * @param body A reference to the actual byte array we were sent by the server.
     */
    private void response (boolean value, byte[] body)
    {
        // xmlIsDone is set before parsing, so it is true even when XmlHelper.get returns null.
        this.xmlIsDone   = true;
        configDemoXml = XmlHelper.get ( body );
        if ( null == configDemoXml )
           return;
    }
    /**
     * Keeps track of our progress in fetching the data from the server.
     */
    private boolean xmlIsDone ;
    
    
    
 
    
}
