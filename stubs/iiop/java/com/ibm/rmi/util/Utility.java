// Stand-in for the stub loader: it instantiates a given stub class and
// has no dynamic stubs.
package com.ibm.rmi.util;

public class Utility
{
    public static org.omg.CORBA.Object loadStub(Object servant, Class stubClass, Class tieClass,
                                                String codebase, boolean onlyMostDerived)
    {
        if (stubClass == null)
            return null;
        try {
            return (org.omg.CORBA.Object) stubClass.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public static org.omg.CORBA.Object loadDynamicStubTemplate(Object servant, boolean local)
    {
        return null;
    }
}
