package com.ibm.CORBA.iiop;

/**
 * Version of the ORB at the other end of a connection.
 */
public class PartnerVersion
{
}
