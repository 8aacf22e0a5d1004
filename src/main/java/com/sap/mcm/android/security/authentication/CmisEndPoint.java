package com.sap.mcm.android.security.authentication;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class CmisEndPoint.
 * 
 */
public class CmisEndPoint
{

    /**
     * To store the CMIS Binding for mcm private endpoint.
     */
    public String binding;

    /**
     * To store the endpoint url of the mcm private end point.
     */
    public String enPointServerURL;

    /**
     * To store the list of supported types of authorization and their detail.
     */
    public List<Authentication> authentications = new ArrayList<Authentication>();

    /**
     * Indicates what type of authentic session information (cookies, browser
     * type) is required for this endpoint.
     */
    public String cookies = "required";

    /**
     * Used to indicate which CMIS endpoint the device prefers. <br>
     * 
     * The default is set to 1.1 for the communication protocol version.
     * 
     */
    public String cmisVersion = "1.1";
}
