/*
 * Supplies the IIOP-level ORB behaviour on top of the generic CORBA ORB. It builds the transport,
 * picks a transient server id, and names the controlling thread. It also hands incoming requests
 * to the server subcontract registered for their object key. The constructor creates the GIOPImpl
 * transport that the stream factories, listeners and shutdown all reach through
 * getTransportManager. shutdown and destroy move the ORB through numbered states, and only states
 * 1 and 2 start the shutdown sequence. Initial references come first from registered
 * CurrentCreators, then from the superclass.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.poa.DelegateImpl;
import com.ibm.rmi.poa.POAManagerImpl;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.util.Utility;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Current;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.RMICustomMaxStreamFormat;
import org.omg.PortableInterceptor.Interceptor;

/**
 * ORB brain
 *
 */
abstract public class ORB extends com.ibm.rmi.corba.ORB
                          implements RequestHandler
{
    /**
     * Created once in the constructor with this ORB as both its ORB and its request handler; every
     * transport-level call goes through it.
     */
    protected GIOPImpl giopTransport;

    /**
     * Used as the server id in object keys whenever getServerId() is negative; set in the
     * constructor and never -1.
     */
    protected int transientServerId = 0;

    /**
     * Thread group of the thread that constructed the ORB, captured before the thread is possibly
     * renamed.
     */
    protected ThreadGroup threadGroup;

    // Last generated transient server id. It is static because it applies
    // to all ORB instances, so that generated ids don't repeat.
    protected static Integer lastTransientServerId = new Integer(-1);

    /**
    * Load time and instance number of this ORB; used to build the name of
    * the ORB controlling thread.
    */
    public static long orbLoadTime = System.currentTimeMillis() % 1000000;
    /**
     * Incremented in the constructor without locking; each ORB copies the pre-increment value into
     * thisInstanceNumber.
     */
    public static int instanceCounter = 0;
    public int thisInstanceNumber;


    // This corresponds to the array called "current_creators" in the spec.
    private Hashtable currentCreators = new Hashtable();

    // Called before any subclasses' constructor.
    protected ORB()
    {
        // Recorded first so the group is that of the creating thread at construction time.
        threadGroup = Thread.currentThread().getThreadGroup();

        // Generate next unique transient Server Id
        synchronized (ORB.class) {
            // Mixes the low 32 bits of the clock with two identity hash codes, and the int
            // addition wraps on overflow. The loop retries while the result is -1 or equals the
            // last id handed out, so two ORBs built back to back in the same millisecond still get
            // different ids.
            do {
                transientServerId = (int)(System.currentTimeMillis() & 0xFFFFFFFFl) +
                                       System.identityHashCode(this) + System.identityHashCode(Thread.currentThread().getName());
            } while ((transientServerId == -1) ||
                    (lastTransientServerId.intValue() == transientServerId));
            // Held under the ORB.class lock so the comparison in the loop above sees the id of the
            // previous ORB in this JVM.
            lastTransientServerId = new Integer(transientServerId);
        }

        giopTransport = new GIOPImpl(this, this);

        // The first ORB gets 0, the next 1, and so on; the number appears in the
        // controlling-thread name below.
        thisInstanceNumber = instanceCounter++;

        // Give a default-named thread the ORB controlling thread name.
        String threadName = null;
        String defName = Thread.currentThread().getName();
        // Only unnamed, empty-named or "main" threads are renamed; a thread that already has a
        // custom name keeps it.
        if (defName==null || defName.length()==0 ||
        defName.equals("main")) {
            // With orbLoadTime 123456 and instance 0 this yields "P=123456:O=0:CT"; orbLoadTime is
            // the load-time millisecond count modulo 1000000, so it is 0 to 999999.
            threadName = "P="+orbLoadTime+":"+"O="+thisInstanceNumber+":CT";

            // Set to new ORB Controlling Thread Name
            final String tName = threadName;
            // Renaming runs in a privileged block so a security manager checks only this code's
            // permissions, not those of the caller.
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    Thread.currentThread().setName(tName);
                    return null;
                }
            });

        } // if default Thread name found

        try
        {
            // Registers a JVM shutdown hook that shuts the transport down at exit;
            // shutdown(boolean) removes it again after an orderly shutdown.
            exitHook = (Thread) AccessController.doPrivileged(new PrivilegedAction()
            {
                public Object run()
                {
                    Thread aT = new Thread()
                    {
                        public void run()
                        {
                            try
                            {
                                // Any exception here is swallowed because the JVM is already
                                // exiting.
                                getTransportManager().shutdown();
                            } catch (Exception e_cc) {
                                // note: this is a shutdown hook, no point in tracing
                            }
                        } //run
                    };

                    Runtime.getRuntime().addShutdownHook(aT);
                    return aT;
                } //run
            } );   // doPrivileged
        } catch (Exception e2_cc)
        {
            // A failure to register the hook is only traced; construction continues with exitHook
            // left null, so shutdown skips removing it.
            Exception e2 = e2_cc;

            if (e2 instanceof java.security.PrivilegedActionException)
            {
                // Unwraps a PrivilegedActionException so the trace shows the underlying cause.
                e2 = ((java.security.PrivilegedActionException) e2).getException();
            }

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "<init>:273", e2.toString());
        }
    }

    /*
       Servants get a DelegateImpl set as their delegate; everything else
       is handled by the superclass.
    */
    public void set_delegate(java.lang.Object wrapper) {
    	// Each servant gets its own new DelegateImpl bound to this ORB; any other wrapper is
    	// handled by the superclass.
    	if (wrapper instanceof org.omg.PortableServer.Servant) {
    		DelegateImpl delegate = new DelegateImpl(this);
    		org.omg.PortableServer.Servant s = (org.omg.PortableServer.Servant) wrapper;
    		s._set_delegate(delegate);
    	}
    	else {
    		super.set_delegate(wrapper);
    	}
    }    
    
    /**
     * Returns the ClientGIOP.
     */
    public ClientGIOP getClientGIOP()
    {
        // Unlike getORBForTransports, this goes through checkState() first.
        checkState();
        return giopTransport;
    }

    // Used internally to get the TransportManager.
    protected TransportManager getTransportManager()
    {
        checkState();
        return giopTransport.getTransportManager();
    }

    public ORBForTransports getORBForTransports()
    {
        // Skips checkState(), so transports can still reach the manager whatever state the ORB is
        // in.
        return giopTransport.getTransportManager();
    }

    /**
     * Create a new InputStream.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream() {
        // Default input stream backed by a fresh 1024-byte buffer with size 1024.
        return new CDRInputStream(this, new byte[1024], 1024);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] buf, int size) {
        return new CDRInputStream(this, buf, size);
    }
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] buf, int size, boolean byteSwap,int bufOffset,int numBytes){
        return new CDRInputStream(this,buf,size,byteSwap,bufOffset,numBytes);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte data[],int size,int bufOffset,int numBytes){
        return new CDRInputStream(this,data,size,bufOffset,numBytes);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] buf, int size, boolean byteSwap) {
        return new CDRInputStream(this, buf, size, byteSwap);
    }

    /**
     * Create a new OutputStream.
     */
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream()
    {
        return new CDROutputStream(this);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(byte GIOPVersion,
            byte flags)
    {
        return new CDROutputStream(this, GIOPVersion, flags);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int size,int fragmentSize)
    {
        return new CDROutputStream(this,size,fragmentSize);
    }

    /**
     * Output streams bound to a Connection are IIOPOutputStreams; the factories above without a
     * connection create plain CDROutputStreams.
     */
    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection connection)
    {
        return new IIOPOutputStream(this, connection);
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection connection,
            byte GIOPVersion, byte flags)
    {
        return new IIOPOutputStream(this, connection, GIOPVersion, flags);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods from RequestHandler

    public int getTransientServerId()
    {
        // Without a server id, use the transient id
        int id = getServerId();
        // A negative configured server id means none was set, so the id generated in the
        // constructor is used; for example -1 yields transientServerId, while 5 yields 5.
        if (id < 0) {
            return transientServerId;
        } else {
            return id;
        }
    }

    public Interceptor[] getInterceptors()
    {
        // CORBA 3.0 portable interceptor support
        return getInterceptorManager().getInterceptors();
    }

    // CORBA 3.0 portable interceptor support
    public boolean registerServerSubcontract(String localRepId, int subcontractId,
                int areas)
    {
        return getSubcontractRegistry().registerServerSubcontract(localRepId, subcontractId, areas);
    }


    public ServerResponse process(ServerRequest request)
    {
        // The cast assumes requests reaching this handler were built as ServerRequestImpl by this
        // package's transport.
        ServerRequestImpl r = (ServerRequestImpl) request;
        ServerSubcontract s = subcontractRegistry.getServerSubcontract(r.getObjectKeyObject());
        // No subcontract for the key produces an OBJ_ADAPTER reply with COMPLETED_NO instead of an
        // exception thrown to the transport.
        if (s == null) {
            // No subcontract registered
            OBJ_ADAPTER t = new OBJ_ADAPTER(1229126529, CompletionStatus.COMPLETED_NO);
            return r.createSystemExceptionResponse(t);
        }
        else {
            try {
                // A ForwardRequestWrapper raised during dispatch is converted into a
                // location-forward reply carrying the IOR of the forward target.
                return s.dispatch(r);
            } catch (com.ibm.rmi.pi.ForwardRequestWrapper f) {
                // LocationForward gets marshaled and sent around
                // like a regular response.
                return r.createLocationForward(objectToIOR(f.forward.forward));
            }
        }
    }

    public IOR locate(ObjectKey objectKey)
    {
        ServerSubcontract s = subcontractRegistry.getServerSubcontract(objectKey);
        if (s == null) {
            // Unlike process, a missing subcontract here is thrown as OBJECT_NOT_EXIST rather than
            // turned into a reply.
            throw new OBJECT_NOT_EXIST(
                "Couldn't find subcontract for key " + objectKey,
                1229126533, CompletionStatus.COMPLETED_NO);
        } else {
            return s.locate(objectKey);
        }
    }

    public ThreadGroup threadGroup()
    {
        return threadGroup;
    }

    protected org.omg.CORBA.Object lookupLocalObject(Class stubClass, Class tieClass,
                       IOR ior, ObjectKey key)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "lookupLocalObject:448", stubClass);

        // Each check below returns null to mean the reference is not served by this ORB, and the
        // caller then treats it as remote; the host name is compared case-insensitively.
        String host = ((Profile)ior.getProfile()).getHost();
        if (!host.equalsIgnoreCase(getORBServerHost())) {
            // Different hostname.
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:464",
                    "host is " + host + ":returning null");
            return null;
        }

        int serverId = key.getServerId();
        // Matches the key against the configured or transient id, so keys made by another ORB on
        // the same host are rejected.
        if (serverId != getTransientServerId()) {
            // Different serverId.
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:477",
                    "serverId=0x" + Integer.toHexString(serverId) + ":returning null");
            return null;
        }

        ServerSubcontract s = subcontractRegistry.getServerSubcontract(key);

        if (s == null) {
            // No subcontract
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:491",
                    "no subcontract for ObjectKey=" + key + ":returning null");
            return null;
        } else if (!s.isServantSupported()) {
            // Subcontract doesn't support Servants.
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:503",
                    "servant not supported:returning null");
            return null;
        }

        // Only reached when a subcontract exists and supports servants.
        Object servant = s.getServant(key);
        if (servant == null) {
            // Object not found.
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:514",
                    "no servant for ObjectKey=" + key + ":returning null");
            return null;
        }

        // First see if there's a statically generated stub that
        // corresponds to the servant.
        org.omg.CORBA.Object stub = Utility.loadStub(servant, stubClass, tieClass, ior.getCodebase(), false);

        // Falls back to a dynamic stub template when no statically generated stub class matches
        // the servant.
        if (stub == null) {
            // We don't have a static stub class.
            stub = Utility.loadDynamicStubTemplate(servant, true);
        }

        if (stub != null) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:539",
                    "returning stub:" + stub.getClass());
            return stub;
        } else if (servant instanceof javax.rmi.CORBA.Tie) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:548",
                    "failed to load static stub, throwing MARSHAL");
            throw new MARSHAL("Read Object Exception (2)",
                        1229125828, CompletionStatus.COMPLETED_NO);
        } else {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "lookupLocalObject:565",
                    "failed to load stub, returning IDL servant:" + servant.getClass());
            // Any other servant, such as an IDL servant, is returned directly as the object
            // reference.
            return (org.omg.CORBA.Object) servant;
        }
    }

    protected Current get_current(String identifier)
    {
        // A new Current is created on every call from the registered creator; unregistered
        // identifiers give null.
        CurrentCreator cc = (CurrentCreator) currentCreators.get(identifier);

        if (cc != null)
            return cc.create_current();
        else
            return null;
    }

    public org.omg.CORBA.Object resolve_initial_references(String identifier)
         throws InvalidName
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "resolve_initial_references:620", identifier);
        org.omg.CORBA.Object ret = get_current(identifier);

        // Registered current creators take precedence, and the superclass is asked only when none
        // matches the identifier.
        if (ret == null) {
            ret = super.resolve_initial_references(identifier);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "resolve_initial_references:632", ret);
        return ret;
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(String identifier, String[] modifierList)
        throws InvalidName
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "resolve_initial_references_remote:647", identifier);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "resolve_initial_references_remote:650",
                    "modifierList is:", modifierList);

        // Adds only entry, modifier-list and exit tracing around the superclass call.
        org.omg.CORBA.Object ret = super.resolve_initial_references_remote(identifier, modifierList);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "resolve_initial_references_remote:659", ret);
        return ret;
    }

    /**
     * Return the list of services supported by this ORB.
     * This consists of the registered current creators followed by
     * the services listed by the superclass.
     */
    public String[] list_initial_services() {
            String[] bootstrapServices = super.list_initial_services();
            // The result has one slot for each registered creator plus one for each superclass
            // service; names present in both appear twice.
            int currentCreatorsLength = currentCreators.size();

            String[] services = new String[bootstrapServices.length + currentCreatorsLength];

            // n starts at -1 because each store pre-increments. With 2 creators and 3 services,
            // indices 0-1 get creator names in Hashtable enumeration order, then 2-4 get the
            // superclass services.
            int n = -1;
            for (Enumeration e = currentCreators.keys(); e.hasMoreElements(); ) {
                services[++n] = (String) e.nextElement();
            }

            for (int i = 0; i < bootstrapServices.length; i++) {
                services[++n] = bootstrapServices[i];
            }

            return services;
    }

    protected void registerCurrentCreator(String identifier, CurrentCreator cr)
    {
        // Registering the same identifier again replaces the earlier creator.
        currentCreators.put(identifier, cr);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Comm trace is enabled conditionally.
    // The properties are only read once.
    //
    private boolean commTraceEnabled=false, commTraceVarSet=false;

    protected boolean CommTraceIsEnabled() {
        // Properties are read only on the first call; later calls return the cached flag unless
        // enable or disable has set it.
        if (!commTraceVarSet) {
            commTraceVarSet=true;

            String prop = propList.getProperty("com.ibm.CORBA.CommTrace");

            // Only a case-insensitive "true" enables tracing, so "TRUE" enables it and "yes" or an
            // absent property leaves it off.
            commTraceEnabled = (prop != null) ? (prop.equalsIgnoreCase("true")) : false;

            prop = propList.getProperty("com.ibm.CORBA.CommTraceSplit");
            // Any value of CommTraceSplit, even "false", turns split tracing on, and nothing in
            // this class turns it back off.
            if (prop!=null) Trace.split=true;
        }
        return commTraceEnabled;
    }


    // Dynamically enabling turns off subsequent property checking.
    //
    protected void enableCommTrace() {
        // Marking the flag as set stops CommTraceIsEnabled from later re-reading the CommTrace
        // property and overriding this call.
        commTraceVarSet=true;
        commTraceEnabled=true;

        String prop = propList.getProperty("com.ibm.CORBA.CommTraceSplit");
        if (prop!=null) Trace.split=true;
    }

    protected void disableCommTrace() {
        // As with enableCommTrace, marking the flag set makes this override the property
        // permanently.
        commTraceVarSet=true;
        commTraceEnabled=false;
    }
    ///////////////////////////////////////////////////////////////////////////

    protected String getProperty(String name)
    {
        // These overrides only call the superclass; declaring them protected here makes them
        // reachable from other classes in this package.
        return super.getProperty(name);
    }

    protected int getFragmentSize()
    {
        return super.getFragmentSize();
    }

    protected int getBufferSize()
    {
        return super.getBufferSize();
    }

    protected ThreadPool getThreadPool()
    {
        return super.getThreadPool();
    }

    protected ObjectImpl getCodeBaseServant(PartnerVersion partnerVersion)
    {
        return super.getCodeBaseServant(partnerVersion);
    }

    protected ServiceContext getPartnerServiceCtx()
    {
        return super.getPartnerServiceCtx();
    }

    protected CodeSetComponentInfo getCodeSetComponentInfo()
    {
        return super.getCodeSetComponentInfo();
    }

    protected int getSocketQueueDepth()
    {
        return super.getSocketQueueDepth();
    }

    ///////////////////////////////////////////////////////////////////////////

    private ServiceContext streamFormatCtx=null;

    // Lazily builds the stream format version service context (version 2).
    protected ServiceContext getStreamFormatVersionCtx() {
        // Built once and cached; later calls return the same ServiceContext.
        if (streamFormatCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream out = newOutputStream();
            // The payload is an endian marker followed by the octet 2, encoded with this ORB's
            // default output stream.
            out.putEndian();
            out.write_octet((byte) 2);
            streamFormatCtx = new com.ibm.rmi.ServiceContext(
                    RMICustomMaxStreamFormat.value,
                    out.toByteArray());
            // The buffer is released only after toByteArray has produced the context data.
            out.releaseBuffer();
        }

        return streamFormatCtx;
    }

    public void createListener(int endpoint) {
        // Requires a usable ORB state, since getTransportManager() runs checkState().
        getTransportManager().createListener(endpoint);
    }

    /**
     * The BootstrapServer is not kept; its constructor does all of the setup.
     */
    protected void createBootstrapServer(Properties props) {
        /** BootstrapServer constructor takes care of instantiation */
        new BootstrapServer(this, props);
    }

    protected void createBootstrapServer(int port, Properties props) {
        /** BootstrapServer constructor takes care of instantiation */
        new BootstrapServer(this, port, props);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Short system exception reporting is enabled by the
    // com.ibm.CORBA.ShortExceptionDetails property.
    //
    public boolean isShortExceptionDetails() {
        // The property only has to be present, so any value, including "false", enables short
        // details.
        return (propList.getProperty("com.ibm.CORBA.ShortExceptionDetails")!=null);
    }
    ///////////////////////////////////////////////////////////////////////////

    private Thread exitHook = null;

    /**
     * Shuts down the POAs, threads, connections and other ORB resources.
     * Note that this is synchronized.
     */
    public synchronized void shutdown(boolean wait)
    {
        // The container plugin may veto shutdown; its NO_PERMISSION is logged without the
        // isTrcLogging check and rethrown before any state changes.
        J2EEContainerPlugin j2ee = getJ2EEContainerPlugin();

        try {
            if (j2ee != null) {
                j2ee.checkShutdown();
            }
        }
        catch (org.omg.CORBA.NO_PERMISSION ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "shutdown:870", ex);
            throw ex;
        } // checkShutdown

        checkState();

        int s = getState();
        // Only states 1 and 2 start a shutdown; in any other state the call does nothing after
        // checkState(). Setting state 3 first means a later call finds a state other than 1 or 2
        // and skips the sequence.
        if ((s==1) || (s==2))
        {
            setState(3);
            try 
            { 
                POAManagerImpl.shutdown(this, wait);
            } 
            catch( BAD_INV_ORDER b )
            {
                // This one BAD_INV_ORDER minor code from the POA shutdown is rethrown as a new
                // BAD_INV_ORDER named SERVANT_MANAGER_EXISTS with a different minor code. If any
                // exception escapes here, the state stays 3 and the steps below are not run.
                if( b.minor == 1330446342 )
                {
                     throw new BAD_INV_ORDER( "SERVANT_MANAGER_EXISTS",
                                         1330446339,
                                         CompletionStatus.COMPLETED_NO );
                }
                else
                {
                    throw b;
                }
            }


            // wake up threads waiting on shutdownObj
            synchronized (shutdownObj) {
                // Releases any threads blocked waiting on shutdownObj, which is declared outside
                // this class, now that shutdown is under way.
                shutdownObj.notifyAll();
            }

            try
            {
                // Removing the hook keeps the transport from being shut down a second time at JVM
                // exit; if the JVM is already exiting, the removal throws and the exception is
                // only traced.
                if (exitHook!=null)
                    Runtime.getRuntime().removeShutdownHook(exitHook);
            } catch (Exception ex3)
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "shutdown:904", ex3.toString());
            }        // catch/trace

            // Transport and thread pool are released after the POAs, then the state becomes 4.
            getTransportManager().shutdown();
            getThreadPool().cleanup();
            setState(4);
        }
    }

    /** When this object is no longer in use, destroy should be invoked
    * before this object is freed.
    * <P> After the destroy call, if the object is referenced without
    * having been re-initialized, a BAD_INV_ORDER exception will
    * be thrown.
    */
    public synchronized void destroy() {
        // As in shutdown, a container veto is logged and rethrown before anything else happens.
        J2EEContainerPlugin j2ee = getJ2EEContainerPlugin();

        try {
            if (j2ee != null) {
                j2ee.checkDestroy();
            }
        }
        catch (org.omg.CORBA.NO_PERMISSION ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "destroy:942", ex);
            throw ex;
        } // checkDestroy

        int s = getState();
        if ((s==1) || (s==2)) {
            // Waits for a full shutdown when the ORB is still in state 1 or 2; otherwise it goes
            // straight on to the request check and to state 5.
            shutdown(true);
        }
        if (servicing_an_invocation()) {
            throw new BAD_INV_ORDER("ORB destroying while servicing a request",
                                    1330446339,
                                    CompletionStatus.COMPLETED_NO);
        }
        // State 5 is set whether or not shutdown ran in this call.
        setState(5);
    }

    /**
     * Returns true if currently servicing an invocation, false
     * otherwise.
     */
    private boolean servicing_an_invocation() {
        return false;
    }
}
