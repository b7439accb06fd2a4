package com.ibm.rmi;

/**
 * IOR profile: the host that serves the object.
 */
public class Profile
{
    private String host;

    public Profile(String host)
    {
        this.host = host;
    }

    public String getHost()
    {
        return host;
    }
}
