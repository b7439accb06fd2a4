// Stand-in for the servant delegate of the POA: orb, is_a and non_existent
// work; what needs a POA throws OBJ_ADAPTER, as there are no POAs.
package com.ibm.rmi.poa;

import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.portable.Delegate;

public class DelegateImpl implements Delegate
{
    private ORB orb;

    public DelegateImpl(ORB orb)
    {
        this.orb = orb;
    }

    public ORB orb(Servant self)
    {
        return orb;
    }

    public boolean is_a(Servant self, String repId)
    {
        String[] ids = self._all_interfaces(null, null);
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(repId))
                return true;
        }
        return false;
    }

    public boolean non_existent(Servant self)
    {
        return false;
    }

    public org.omg.CORBA.Object this_object(Servant self) { throw new OBJ_ADAPTER(); }
    public POA poa(Servant self) { throw new OBJ_ADAPTER(); }
    public byte[] object_id(Servant self) { throw new OBJ_ADAPTER(); }
    public POA default_POA(Servant self) { throw new OBJ_ADAPTER(); }
    public org.omg.CORBA.Object get_interface_def(Servant self) { throw new OBJ_ADAPTER(); }
}
