// Stand-in for the GIOP transport's connection and listener manager:
// a listener accepts TCP connections and closes them, speaking no GIOP.
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORBForTransports;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;

class TransportManager implements ORBForTransports
{
    private ORB orb;
    private Vector listeners = new Vector();
    private Vector acceptThreads = new Vector();

    TransportManager(ORB orb)
    {
        this.orb = orb;
    }

    void createListener(int endpoint)
    {
        final ServerSocket ss;
        try {
            ss = new ServerSocket(endpoint, orb.getSocketQueueDepth());
        } catch (IOException e) {
            throw new COMM_FAILURE(e.toString());
        }
        listeners.addElement(ss);
        Thread t = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = ss.accept();
                        s.close();
                    }
                } catch (IOException e) {
                    // closed by shutdown()
                }
            }
        };
        t.setDaemon(true);
        t.start();
        acceptThreads.addElement(t);
    }

    void shutdown()
    {
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((ServerSocket) listeners.elementAt(i)).close();
            } catch (IOException e) {
            }
        }
        // The socket may stay open while a thread is still in accept().
        for (int i = 0; i < acceptThreads.size(); i++) {
            try {
                ((Thread) acceptThreads.elementAt(i)).join();
            } catch (InterruptedException e) {
            }
        }
        listeners.removeAllElements();
        acceptThreads.removeAllElements();
    }
}
