package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerResponse;

import org.omg.CORBA.SystemException;

/**
 * A reply: its GIOP reply status and the exception or the forward IOR.
 */
class ServerResponseImpl implements ServerResponse
{
    static final int SYSTEM_EXCEPTION = 2;
    static final int LOCATION_FORWARD = 3;

    int status;
    SystemException exception;
    IOR forward;

    ServerResponseImpl(int status, SystemException exception, IOR forward)
    {
        this.status = status;
        this.exception = exception;
        this.forward = forward;
    }
}
