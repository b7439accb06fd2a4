package com.ibm.CORBA.iiop;

/**
 * Serves the requests for the object keys of one subcontract id.
 */
public interface ServerSubcontract
{
    // May throw com.ibm.rmi.pi.ForwardRequestWrapper to forward the request.
    public ServerResponse dispatch(ServerRequest request);

    public IOR locate(ObjectKey key);

    public boolean isServantSupported();

    // Null if the object is not found.
    public Object getServant(ObjectKey key);
}
