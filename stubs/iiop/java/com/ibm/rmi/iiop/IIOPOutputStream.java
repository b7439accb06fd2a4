// Stand-in for the output stream of a connection: it keeps its ORB and
// connection and writes nothing.
package com.ibm.rmi.iiop;

class IIOPOutputStream extends com.ibm.CORBA.iiop.IIOPOutputStream
{
    ORB orb;
    Connection connection;

    IIOPOutputStream(ORB orb, Connection connection)
    {
        this.orb = orb;
        this.connection = connection;
    }

    IIOPOutputStream(ORB orb, Connection connection, byte GIOPVersion, byte flags)
    {
        this(orb, connection);
    }
}
