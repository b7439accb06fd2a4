/*
 * Exercises the ORB through its package-level API: creation and instance numbering, the run,
 * shutdown and destroy lifecycle, container vetoes, initial references, request dispatch through
 * registered subcontracts, local-object lookup, trace switches, stream factories, listeners and
 * delegates. Each ORB comes from org.omg.CORBA.ORB.init with the class named in the properties, so
 * a subclass such as TestORB can replace the thread pool. Subcontracts are registered under small
 * ids (7, 8) and addressed by ObjectKey values built from the ORB's transient server id, so id 9
 * reaches no subcontract. Socket tests find free ports by binding port 0 and probe them by
 * connecting.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.rmi.Profile;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.ras.Trace;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Current;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableServer.Servant;

class ORBTest
{
    // Records the state the ORB is in when its thread pool is cleaned up.
    public static class TestORB extends BasicORB
    {
        /**
         * Stays -1 until cleanup runs; lifecycle expects 3 here while getState() ends at 4, so the
         * pool is cleaned before the ORB reaches its final shut-down state.
         */
        int cleanedInState = -1;
        ThreadPool pool = new ThreadPool() {
            public void cleanup() { cleanedInState = getState(); }
        };
        /**
         * Replaces the ORB's pool, so any pool cleanup the ORB does lands on this recording pool.
         */
        protected ThreadPool getThreadPool() { return pool; }
    }

    /**
     * Its only repository id matches the IORs below; requests uses it as a forward target and
     * localObjects as the stub class that lookup instantiates.
     */
    public static class TestStub extends ObjectImpl
    {
        public String[] _ids() { return new String[] { "IDL:Test:1.0" }; }
    }

    static class TestCurrent extends LocalObject implements Current
    {
    }

    /**
     * Each field picks one answer: dispatch throws forward when it is set and otherwise returns
     * response, while locate, isServantSupported and getServant return their fields as they stand.
     */
    static class TestSubcontract implements ServerSubcontract
    {
        ServerResponse response = new ServerResponse() { };
        IOR ior;
        ForwardRequestWrapper forward;
        boolean servants = true;
        Object servant;

        public ServerResponse dispatch(ServerRequest request)
        {
            // The unchecked wrapper lets a ForwardRequest escape dispatch, which declares no
            // checked exception; requests expects the ORB to answer it with a LOCATION_FORWARD
            // reply.
            if (forward != null)
                throw forward;
            return response;
        }
        public IOR locate(ObjectKey key) { return ior; }
        public boolean isServantSupported() { return servants; }
        public Object getServant(ObjectKey key) { return servant; }
    }

    static ORB newOrb(Properties props, String orbClass)
    {
        // ORB.init picks the implementation class from this property; the caller's Properties
        // object is changed in place.
        props.put("org.omg.CORBA.ORBClass", orbClass);
        return (ORB) org.omg.CORBA.ORB.init(new String[0], props);
    }

    static ORB newOrb(Properties props)
    {
        return newOrb(props, "com.ibm.rmi.iiop.BasicORB");
    }

    // Ports that were free; all are held until all are found, so they differ.
    static int[] freePorts(int n) throws IOException
    {
        ServerSocket[] s = new ServerSocket[n];
        int[] ports = new int[n];
        for (int i = 0; i < n; i++) {
            s[i] = new ServerSocket(0);
            ports[i] = s[i].getLocalPort();
        }
        // Sockets are closed only after every port is read, so the ports returned by one call all
        // differ.
        for (int i = 0; i < n; i++)
            s[i].close();
        return ports;
    }

    /**
     * A refused connect throws IOException and reports false; a successful one is closed at once.
     */
    static boolean accepts(int port)
    {
        try {
            new Socket("localhost", port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static Thread exitHook(ORB orb) throws Exception
    {
        // The hook is private, so reflection is the only way to check whether it is registered
        // with the runtime.
        Field f = ORB.class.getDeclaredField("exitHook");
        f.setAccessible(true);
        return (Thread) f.get(orb);
    }

    @Test
    void create() throws Exception
    {
        final ORB[] orbs = new ORB[2];
        ThreadGroup group = new ThreadGroup("creators");
        // A thread named "main" in its own group lets the test see the ORB rename its creating
        // thread and record that group.
        Thread t = new Thread(group, new Runnable() {
            public void run() {
                orbs[0] = newOrb(new Properties());
                orbs[1] = newOrb(new Properties());
            }
        }, "main");
        t.start();
        t.join();

        // After both ORBs exist the name still carries the first ORB's number, so the second
        // creation leaves the renamed thread alone.
        assertEquals("P=" + ORB.orbLoadTime + ":O=" + orbs[0].thisInstanceNumber + ":CT", t.getName());
        assertEquals(orbs[0].thisInstanceNumber + 1, orbs[1].thisInstanceNumber);
        assertNotEquals(-1, orbs[0].getTransientServerId());
        assertNotEquals(orbs[0].getTransientServerId(), orbs[1].getTransientServerId());
        assertSame(group, orbs[0].threadGroup());
        assertEquals(1, orbs[0].getState());
        try {
            // Adding a hook that is already registered throws IllegalArgumentException, so
            // reaching the catch proves the ORB registered exitHook at creation.
            Runtime.getRuntime().addShutdownHook(exitHook(orbs[0]));
            fail("exit hook not registered");
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    void lifecycle() throws Exception
    {
        final TestORB orb = (TestORB) newOrb(new Properties(), "com.ibm.rmi.iiop.ORBTest$TestORB");
        int port = freePorts(1)[0];
        // Binding a listener lets the test check later that shutdown closes the port.
        orb.createListener(port);
        Thread[] runners = new Thread[2];
        for (int i = 0; i < 2; i++) {
            runners[i] = new Thread() {
                public void run() { orb.run(); }
            };
            // Daemon threads keep a run() that never returns from holding the JVM open.
            runners[i].setDaemon(true);
            runners[i].start();
        }
        for (int i = 0; i < 2; i++) {
            // Polls until both threads block inside run(), so shutdown is tested against ORBs that
            // are really waiting; the test then expects state 2.
            while (runners[i].getState() != Thread.State.WAITING)
                Thread.sleep(10);
        }
        assertEquals(2, orb.getState());
        Thread hook = exitHook(orb);

        // shutdown(true) waits for completion; both runners must leave run() within five seconds
        // after it.
        orb.shutdown(true);

        for (int i = 0; i < 2; i++) {
            runners[i].join(5000);
            assertFalse(runners[i].isAlive(), "thread " + i + " still in run()");
        }
        assertEquals(4, orb.getState());
        assertEquals(3, orb.cleanedInState);
        assertFalse(accepts(port));
        // removeShutdownHook returns false when the hook is no longer registered, so this proves
        // shutdown removed it.
        assertFalse(Runtime.getRuntime().removeShutdownHook(hook));
        try {
            // A shut-down ORB refuses its client transport with BAD_INV_ORDER; the minor code is
            // pinned exactly.
            orb.getClientGIOP();
            fail("no BAD_INV_ORDER");
        } catch (BAD_INV_ORDER e) {
            assertEquals(1330446340, e.minor);
        }
        try {
            // A shut-down ORB cannot be run again.
            orb.run();
            fail("no BAD_INV_ORDER");
        } catch (BAD_INV_ORDER e) {
        }

        // destroy after shutdown moves the state from 4 to 5.
        orb.destroy();
        assertEquals(5, orb.getState());

        // This ORB is destroyed without a prior shutdown; the pool is still cleaned in state 3 and
        // the state ends at 5, so destroy performs the shutdown steps itself.
        TestORB running = (TestORB) newOrb(new Properties(), "com.ibm.rmi.iiop.ORBTest$TestORB");
        running.destroy();
        assertEquals(3, running.cleanedInState);
        assertEquals(5, running.getState());
    }

    @Test
    void containerRefusesShutdownAndDestroy()
    {
        Properties props = new Properties();
        // The plugin is stored as a Properties value object, not a string, so the ORB must read it
        // with get rather than getProperty.
        props.put("com.ibm.CORBA.J2EEContainerPlugin", new J2EEContainerPlugin() {
            public void checkShutdown() { throw new NO_PERMISSION("shutdown"); }
            public void checkDestroy() { throw new NO_PERMISSION("destroy"); }
        });
        ORB orb = newOrb(props);
        try {
            orb.shutdown(true);
            fail("no NO_PERMISSION");
        } catch (NO_PERMISSION e) {
            assertEquals("shutdown", e.getMessage());
        }
        try {
            orb.destroy();
            fail("no NO_PERMISSION");
        } catch (NO_PERMISSION e) {
            assertEquals("destroy", e.getMessage());
        }
        // Both vetoes leave the ORB in its initial state 1.
        assertEquals(1, orb.getState());
    }

    @Test
    void initialReferences() throws Exception
    {
        ORB orb = newOrb(new Properties());
        // The creator is called on each resolve, so two resolves give two distinct Current
        // objects.
        orb.registerCurrentCreator("TestCurrent", new CurrentCreator() {
            public Current create_current() { return new TestCurrent(); }
        });
        org.omg.CORBA.Object first = orb.resolve_initial_references("TestCurrent");
        assertTrue(first instanceof TestCurrent);
        assertNotSame(first, orb.resolve_initial_references("TestCurrent"));
        // Only the registered name is listed; NameService was never registered, so resolving it
        // throws InvalidName.
        assertArrayEquals(new String[] { "TestCurrent" }, orb.list_initial_services());
        try {
            orb.resolve_initial_references("NameService");
            fail("no InvalidName");
        } catch (InvalidName e) {
        }
    }

    @Test
    void requests()
    {
        Properties props = new Properties();
        // The forwarded IOR checked below takes its profile host from this property.
        props.setProperty("com.ibm.CORBA.ServerHost", "orbhost");
        ORB orb = newOrb(props);
        int id = orb.getTransientServerId();
        TestSubcontract served = new TestSubcontract();
        served.ior = new IOR("IDL:Test:1.0", new Profile("host"), null);
        TestSubcontract forwarding = new TestSubcontract();
        forwarding.forward = new ForwardRequestWrapper();
        forwarding.forward.forward = new ForwardRequest(new TestStub());
        orb.getSubcontractRegistry().addServerSubcontract(7, served);
        orb.getSubcontractRegistry().addServerSubcontract(8, forwarding);

        // Key 7 reaches served, and its response object comes back unchanged.
        assertSame(served.response, orb.process(new ServerRequestImpl(new ObjectKey(id, 7))));

        // No subcontract has id 9, so the ORB answers with a SYSTEM_EXCEPTION reply holding
        // OBJ_ADAPTER, COMPLETED_NO and a pinned minor code.
        ServerResponseImpl none = (ServerResponseImpl) orb.process(new ServerRequestImpl(new ObjectKey(id, 9)));
        assertEquals(ServerResponseImpl.SYSTEM_EXCEPTION, none.status);
        assertTrue(none.exception instanceof OBJ_ADAPTER);
        assertEquals(1229126529, none.exception.minor);
        assertEquals(CompletionStatus.COMPLETED_NO, none.exception.completed);

        // Key 8 throws the forward wrapper; the reply is LOCATION_FORWARD and its IOR carries the
        // host "orbhost" from ServerHost.
        ServerResponseImpl fwd = (ServerResponseImpl) orb.process(new ServerRequestImpl(new ObjectKey(id, 8)));
        assertEquals(ServerResponseImpl.LOCATION_FORWARD, fwd.status);
        assertEquals("orbhost", ((Profile) fwd.forward.getProfile()).getHost());

        // locate returns the subcontract's IOR as is; for the unregistered id 9 it throws
        // OBJECT_NOT_EXIST with a pinned minor code.
        assertSame(served.ior, orb.locate(new ObjectKey(id, 7)));
        try {
            orb.locate(new ObjectKey(id, 9));
            fail("no OBJECT_NOT_EXIST");
        } catch (OBJECT_NOT_EXIST e) {
            assertEquals(1229126533, e.minor);
        }

        // Under the same subcontract id 7 the test expects true for IDL:Test:1.0 and false for
        // IDL:Other:1.0.
        assertTrue(orb.registerServerSubcontract("IDL:Test:1.0", 7, 0));
        assertFalse(orb.registerServerSubcontract("IDL:Other:1.0", 7, 0));
    }

    @Test
    void localObjects()
    {
        Properties props = new Properties();
        props.setProperty("com.ibm.CORBA.ServerHost", "orbhost");
        ORB orb = newOrb(props);
        int id = orb.getTransientServerId();
        // "ORBHOST" differs from the ServerHost "orbhost" only in case, yet the lookup at the end
        // still treats it as local, so the host comparison ignores case.
        IOR ior = new IOR("IDL:Test:1.0", new Profile("ORBHOST"), null);
        ObjectKey key = new ObjectKey(id, 7);
        TestSubcontract s = new TestSubcontract();
        orb.getSubcontractRegistry().addServerSubcontract(7, s);

        // No servant is set yet, so nothing local is found.
        assertNull(orb.lookupLocalObject(TestStub.class, null, ior, key));
        s.servant = new TestStub();
        // Each null from here on comes from one failing condition: another host, another server
        // id, an unregistered subcontract id, then a subcontract that supports no servants.
        assertNull(orb.lookupLocalObject(TestStub.class, null,
                new IOR("IDL:Test:1.0", new Profile("elsewhere"), null), key));
        assertNull(orb.lookupLocalObject(TestStub.class, null, ior, new ObjectKey(id + 1, 7)));
        assertNull(orb.lookupLocalObject(TestStub.class, null, ior, new ObjectKey(id, 9)));
        s.servants = false;
        assertNull(orb.lookupLocalObject(TestStub.class, null, ior, key));
        s.servants = true;

        // With every condition met and a stub class given, a new TestStub is returned rather than
        // the servant itself.
        org.omg.CORBA.Object stub = orb.lookupLocalObject(TestStub.class, null, ior, key);
        assertTrue(stub instanceof TestStub);
        assertNotSame(s.servant, stub);
        // With no stub class the servant object itself is returned.
        assertSame(s.servant, orb.lookupLocalObject(null, null, ior, key));

        // A servant that implements javax.rmi.CORBA.Tie through a proxy makes the lookup fail with
        // MARSHAL, whose minor code is pinned.
        s.servant = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { javax.rmi.CORBA.Tie.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) { return null; }
                });
        try {
            orb.lookupLocalObject(null, null, ior, key);
            fail("no MARSHAL");
        } catch (MARSHAL e) {
            assertEquals(1229125828, e.minor);
        }
    }

    @Test
    void switches()
    {
        Properties props = new Properties();
        props.setProperty("com.ibm.CORBA.CommTrace", "TRUE");
        props.setProperty("com.ibm.CORBA.CommTraceSplit", "false");
        ORB orb = newOrb(props);
        // Reset after creation; the first trace query then sets the flag to true even though
        // CommTraceSplit reads "false".
        Trace.split = false;
        assertTrue(orb.CommTraceIsEnabled());
        assertTrue(Trace.split);
        // Changing the property after the first query does not turn trace off; only
        // disableCommTrace does.
        props.setProperty("com.ibm.CORBA.CommTrace", "false");
        assertTrue(orb.CommTraceIsEnabled());
        orb.disableCommTrace();
        assertFalse(orb.CommTraceIsEnabled());
        // ShortExceptionDetails reads false when unset; once the property is present, even as
        // "false", it reports true.
        assertFalse(orb.isShortExceptionDetails());
        props.setProperty("com.ibm.CORBA.ShortExceptionDetails", "false");
        assertTrue(orb.isShortExceptionDetails());

        Properties other = new Properties();
        ORB off = newOrb(other);
        // The reverse case: enableCommTrace wins over a later "false" property.
        assertFalse(off.CommTraceIsEnabled());
        off.enableCommTrace();
        other.setProperty("com.ibm.CORBA.CommTrace", "false");
        assertTrue(off.CommTraceIsEnabled());
    }

    @Test
    void streams()
    {
        ORB orb = newOrb(new Properties());
        com.ibm.rmi.ServiceContext ctx = (com.ibm.rmi.ServiceContext) orb.getStreamFormatVersionCtx();
        // The stream-format-version context has id 17 and data {0, 2}, and the same object is
        // returned on every call.
        assertEquals(17, ctx.id);
        assertArrayEquals(new byte[] { 0, 2 }, ctx.data);
        assertSame(ctx, orb.getStreamFormatVersionCtx());

        byte[] buf = new byte[8];
        Object[] in = { orb.newInputStream(), orb.newInputStream(buf, 8), orb.newInputStream(buf, 8, true, 0, 8),
                        orb.newInputStream(buf, 8, 0, 8), orb.newInputStream(buf, 8, true) };
        // Every input-stream factory overload must pass its ORB to the stream.
        for (int i = 0; i < in.length; i++)
            assertSame(orb, ((CDRInputStream) in[i]).orb);
        Connection c = new Connection();
        assertSame(orb, ((CDROutputStream) orb.newOutputStream(16, 1024)).orb);
        assertSame(orb, ((IIOPOutputStream) orb.newOutputStream(c)).orb);
        assertSame(orb, ((IIOPOutputStream) orb.newOutputStream(c, (byte) 1, (byte) 0)).orb);

        com.ibm.CORBA.iiop.CDROutputStream little = orb.newOutputStream((byte) 1, (byte) 1);
        assertSame(orb, ((CDROutputStream) little).orb);
        // putEndian writes exactly one byte, and the test expects 1 for a stream made with these
        // arguments.
        little.putEndian();
        assertArrayEquals(new byte[] { 1 }, little.toByteArray());
    }

    @Test
    void ports() throws Exception
    {
        ORB orb = newOrb(new Properties());
        int[] ports = freePorts(3);
        Properties props = new Properties();
        // The first bootstrap server takes its port from ORBInitialPort in these properties; the
        // second is given its port directly.
        props.setProperty("org.omg.CORBA.ORBInitialPort", "" + ports[1]);
        orb.createListener(ports[0]);
        orb.createBootstrapServer(props);
        orb.createBootstrapServer(ports[2], new Properties());
        for (int i = 0; i < 3; i++)
            assertTrue(accepts(ports[i]), "port " + i);
        // Shutdown must close the listener and both bootstrap ports.
        orb.shutdown(true);
        for (int i = 0; i < 3; i++)
            assertFalse(accepts(ports[i]), "port " + i);
    }

    @Test
    void delegatesAndIds()
    {
        Properties props = new Properties();
        // A ServerId property fixes the transient server id, so the test expects 42.
        props.setProperty("com.ibm.CORBA.ServerId", "42");
        ORB orb = newOrb(props);
        Servant servant = new Servant() {
            public String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] id) { return null; }
        };
        // set_delegate gives the servant a delegate whose orb() returns this ORB.
        orb.set_delegate(servant);
        assertSame(orb, servant._orb());
        assertEquals(42, orb.getTransientServerId());
        // The client GIOP is the ORB's transport field, and the ORB that transports see is that
        // transport's manager.
        assertSame(orb.giopTransport, orb.getClientGIOP());
        assertSame(orb.giopTransport.getTransportManager(), orb.getORBForTransports());
    }
}
