package com.ibm.CORBA.iiop;

/**
 * Code sets an ORB supports.
 */
public class CodeSetComponentInfo
{
}
