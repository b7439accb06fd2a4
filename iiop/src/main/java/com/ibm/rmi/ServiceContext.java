package com.ibm.rmi;

/**
 * GIOP service context: id and encapsulated data.
 */
public class ServiceContext extends com.ibm.CORBA.iiop.ServiceContext
{
    public int id;
    public byte[] data;

    public ServiceContext(int id, byte[] data)
    {
        this.id = id;
        this.data = data;
    }
}
