package com.ibm.CORBA.iiop;

import org.omg.CORBA.Current;

/**
 * Gives a new Current for an initial reference identifier.
 */
public interface CurrentCreator
{
    public Current create_current();
}
