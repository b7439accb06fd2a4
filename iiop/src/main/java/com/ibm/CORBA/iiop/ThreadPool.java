package com.ibm.CORBA.iiop;

/**
 * Thread pool of an ORB. Nothing gives it work, so cleanup() has no
 * thread to stop.
 */
public class ThreadPool
{
    public void cleanup()
    {
    }
}
