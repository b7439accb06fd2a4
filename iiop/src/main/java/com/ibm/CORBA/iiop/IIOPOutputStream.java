package com.ibm.CORBA.iiop;

/**
 * Output stream bound to a connection.
 */
public abstract class IIOPOutputStream
{
}
