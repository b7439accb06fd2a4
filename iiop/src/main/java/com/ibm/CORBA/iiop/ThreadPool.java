package com.ibm.CORBA.iiop;

/**
 * Thread pool of an ORB. No job gives it work, so cleanup() has no
 * thread to stop.
 */
public class ThreadPool
{
    public void cleanup()
    {
    }
}
