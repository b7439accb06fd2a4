package com.ibm.CORBA.iiop;

/**
 * CDR input stream of an ORB.
 */
public abstract class CDRInputStream
{
}
