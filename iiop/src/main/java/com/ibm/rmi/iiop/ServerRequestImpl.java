/*
 * Wraps the object key of an incoming request and builds the two replies the ORB makes itself: a
 * SYSTEM_EXCEPTION reply with no IOR, and a LOCATION_FORWARD reply with no exception.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

import org.omg.CORBA.SystemException;

/**
 * An incoming request for an object key; it builds its replies.
 */
class ServerRequestImpl implements ServerRequest
{
    private ObjectKey objectKey;

    ServerRequestImpl(ObjectKey objectKey)
    {
        this.objectKey = objectKey;
    }

    ObjectKey getObjectKeyObject()
    {
        return objectKey;
    }

    ServerResponse createSystemExceptionResponse(SystemException ex)
    {
        return new ServerResponseImpl(ServerResponseImpl.SYSTEM_EXCEPTION, ex, null);
    }

    ServerResponse createLocationForward(IOR ior)
    {
        // The exception slot stays null here, so readers of a reply go by status to know which
        // field is set.
        return new ServerResponseImpl(ServerResponseImpl.LOCATION_FORWARD, null, ior);
    }
}
