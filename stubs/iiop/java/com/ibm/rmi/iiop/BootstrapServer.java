// Stand-in for the bootstrap (initial references) server: it binds its
// port as a listener of the transport, is closed with the transport and
// answers no request. Without a port it takes org.omg.CORBA.ORBInitialPort
// from the properties, 2809 when unset.
package com.ibm.rmi.iiop;

import java.util.Properties;

class BootstrapServer
{
    BootstrapServer(ORB orb, Properties props)
    {
        this(orb, Integer.parseInt(props.getProperty("org.omg.CORBA.ORBInitialPort", "2809")), props);
    }

    BootstrapServer(ORB orb, int port, Properties props)
    {
        orb.getTransportManager().createListener(port);
    }
}
