/*
 * Takes an ORB through its lifecycle. ORB.init builds the class named by the ORBClass property,
 * and that object is cast to the IIOP ORB to print its transient server id and initial services. A
 * listener is then opened on a free port before the ORB is shut down and destroyed.
 */
package example;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;

import org.omg.CORBA.ORB;

/**
 * Starts an ORB through ORB.init, opens a listener, then shuts the ORB
 * down and destroys it.
 */
public class OrbExample
{
    public static void main(String[] args) throws Exception
    {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.rmi.iiop.BasicORB");
        ORB orb = ORB.init(args, props);
        com.ibm.rmi.iiop.ORB iiopOrb = (com.ibm.rmi.iiop.ORB) orb;

        System.out.println("transient server id: " + iiopOrb.getTransientServerId());
        System.out.println("initial services: " + Arrays.asList(orb.list_initial_services()));

        // Binding port 0 lets the system pick a free port, which is closed again so that
        // createListener can bind it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        iiopOrb.createListener(port);
        System.out.println("listening on port " + port);

        // shutdown(true) waits for the shutdown to complete before destroy is called.
        orb.shutdown(true);
        orb.destroy();
        System.out.println("ORB shut down and destroyed");
    }
}
