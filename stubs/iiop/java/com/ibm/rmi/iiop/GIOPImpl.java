// Stand-in for the GIOP transport: it only holds the TransportManager.
package com.ibm.rmi.iiop;

import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.RequestHandler;

class GIOPImpl implements ClientGIOP
{
    private TransportManager transportManager;

    GIOPImpl(ORB orb, RequestHandler handler)
    {
        transportManager = new TransportManager(orb);
    }

    TransportManager getTransportManager()
    {
        return transportManager;
    }
}
