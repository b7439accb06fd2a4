package com.ibm.CORBA.iiop;

/**
 * The reply to a ServerRequest.
 */
public interface ServerResponse
{
}
