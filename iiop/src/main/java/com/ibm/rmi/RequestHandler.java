/*
 * Declares what the transport asks of the ORB on the server side: the server id and interceptors,
 * subcontract registration, handling and locating of requests by object key, and the thread group
 * its threads run in.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

import org.omg.PortableInterceptor.Interceptor;

/**
 * Server side entry points the transport calls on the ORB.
 */
public interface RequestHandler
{
    public int getTransientServerId();

    public Interceptor[] getInterceptors();

    public boolean registerServerSubcontract(String localRepId, int subcontractId, int areas);

    public ServerResponse process(ServerRequest request);

    public IOR locate(ObjectKey objectKey);

    public ThreadGroup threadGroup();
}
