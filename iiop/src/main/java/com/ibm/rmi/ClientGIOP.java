package com.ibm.rmi;

/**
 * Client side of the GIOP transport.
 */
public interface ClientGIOP
{
}
