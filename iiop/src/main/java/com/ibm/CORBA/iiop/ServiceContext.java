package com.ibm.CORBA.iiop;

/**
 * GIOP service context.
 */
public abstract class ServiceContext
{
}
