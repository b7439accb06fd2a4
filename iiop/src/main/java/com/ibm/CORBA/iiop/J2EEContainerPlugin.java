package com.ibm.CORBA.iiop;

/**
 * Lets a container refuse the shutdown or destruction of its ORB
 * by throwing NO_PERMISSION.
 */
public interface J2EEContainerPlugin
{
    public void checkShutdown();

    public void checkDestroy();
}
