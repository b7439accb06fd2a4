// Stand-in for the POA managers: there are no POAs, so shutdown has nothing to do.
package com.ibm.rmi.poa;

public class POAManagerImpl
{
    public static void shutdown(org.omg.CORBA.ORB orb, boolean wait)
    {
    }
}
