package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerSubcontract;

import java.util.Hashtable;

/**
 * ServerSubcontracts by subcontract id, the id an ObjectKey carries, and
 * the repository ids registered for each subcontract id.
 */
public class SubcontractRegistry
{
    private Hashtable subcontracts = new Hashtable();
    private Hashtable repIds = new Hashtable();

    // Called by an object adapter to serve the keys of a subcontract id.
    public void addServerSubcontract(int subcontractId, ServerSubcontract subcontract)
    {
        subcontracts.put(new Integer(subcontractId), subcontract);
    }

    // Null if none is registered for the key's subcontract id.
    public ServerSubcontract getServerSubcontract(ObjectKey key)
    {
        return (ServerSubcontract) subcontracts.get(new Integer(key.getSubcontractId()));
    }

    // False if a repository id is already registered for the subcontract id.
    public boolean registerServerSubcontract(String localRepId, int subcontractId, int areas)
    {
        Integer id = new Integer(subcontractId);
        if (repIds.containsKey(id))
            return false;
        repIds.put(id, localRepId);
        return true;
    }
}
