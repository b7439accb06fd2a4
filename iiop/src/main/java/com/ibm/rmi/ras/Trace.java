package com.ibm.rmi.ras;

/**
 * Comm trace settings shared by every ORB.
 */
public class Trace
{
    // Split comm trace; set by the property com.ibm.CORBA.CommTraceSplit.
    public static boolean split = false;
}
