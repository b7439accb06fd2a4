package com.ibm.CORBA.iiop;

/**
 * The ORB as the transports see it.
 */
public interface ORBForTransports
{
}
