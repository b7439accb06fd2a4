package com.ibm.CORBA.iiop;

/**
 * Object key: the id of the server that created it and the id of the
 * subcontract that serves it.
 */
public class ObjectKey
{
    private int serverId;
    private int subcontractId;

    public ObjectKey(int serverId, int subcontractId)
    {
        this.serverId = serverId;
        this.subcontractId = subcontractId;
    }

    public int getServerId()
    {
        return serverId;
    }

    public int getSubcontractId()
    {
        return subcontractId;
    }

    public String toString()
    {
        return "ObjectKey(serverId=0x" + Integer.toHexString(serverId) +
               ", subcontractId=" + subcontractId + ")";
    }
}
