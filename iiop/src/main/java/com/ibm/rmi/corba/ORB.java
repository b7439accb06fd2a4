/*
 * set_parameters takes the property list and moves the ORB from created to initialised. run() then
 * marks it running and blocks on shutdownObj until the state passes 2, and checkState rejects
 * calls once it is 4 or 5. The settings getters read the property list on each call and parse the
 * numeric ones then, so a later change to the list shows at the next read. The registry,
 * interceptor manager and thread pool are created with the ORB, for subclasses that serve requests
 * to reach through their getters.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.rmi.Profile;
import com.ibm.rmi.pi.InterceptorManager;

import java.net.InetAddress;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Base ORB: the settings from the ORB properties, the lifecycle state,
 * the subcontract registry and the interceptor manager. It has no initial
 * references of its own.
 *
 * Settings (ORB properties): com.ibm.CORBA.ServerId (default -1, none),
 * com.ibm.CORBA.ServerHost (default the local host), com.ibm.CORBA.BufferSize
 * and com.ibm.CORBA.FragmentSize (default 1024), com.ibm.CORBA.SocketQueueDepth
 * (default 50), and com.ibm.CORBA.J2EEContainerPlugin, a J2EEContainerPlugin
 * object a container puts in the properties.
 *
 * The CORBA API that this ORB does not serve (TypeCodes, DII, Any, stringified
 * references, applets) and the codebase, partner version and code set
 * services throw NO_IMPLEMENT.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB
{
    /**
     * A non-null props in set_parameters replaces this list rather than merging into it, so
     * defaults come only from the getters' fallbacks.
     */
    protected Properties propList = new Properties();

    protected SubcontractRegistry subcontractRegistry = new SubcontractRegistry();

    // Threads in run() wait on this until shutdown.
    protected java.lang.Object shutdownObj = new java.lang.Object();

    // 0 created, 1 initialised, 2 running, 3 shutting down, 4 shut down, 5 destroyed
    private int state = 0;

    /**
     * Private, so subclasses reach it only through getInterceptorManager.
     */
    private InterceptorManager interceptorManager = new InterceptorManager();

    private ThreadPool threadPool = new ThreadPool();

    // The arguments are not read.
    protected void set_parameters(String[] args, Properties props)
    {
        // With null props, the empty list stays and every getter returns its default.
        if (props != null)
            propList = props;
        // A second call after run() would set the state back to 1, which run() still treats as a
        // state to wait in.
        state = 1;
    }

    protected void set_parameters(java.applet.Applet app, Properties props)
    {
        throw new NO_IMPLEMENT();
    }

    public int getState()
    {
        return state;
    }

    // Set under shutdownObj, so that run() sees each change.
    protected void setState(int state)
    {
        synchronized (shutdownObj) {
            this.state = state;
        }
    }

    protected void checkState()
    {
        // Only shut down (4) and destroyed (5) are refused; an ORB that is shutting down (3) still
        // accepts calls.
        if (state == 4 || state == 5)
            throw new BAD_INV_ORDER("ORB has shut down", 1330446340,
                                    CompletionStatus.COMPLETED_NO);
    }

    // Serves until the ORB shuts down.
    public void run()
    {
        // This throws before taking the lock if the ORB has already shut down.
        checkState();
        synchronized (shutdownObj) {
            // Only an initialised ORB becomes running; a later caller finds 2 already and simply
            // waits too.
            if (state == 1)
                state = 2;
            // The state is rechecked after each wakeup, so threads return only after a notify on
            // shutdownObj that follows a change to 3 or more; setState itself does not notify.
            while (state == 1 || state == 2) {
                try {
                    // An interrupt is caught and the loop waits again, so interrupting the thread
                    // does not end run().
                    shutdownObj.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public String[] list_initial_services()
    {
        // This is empty, to match resolve_initial_references, which rejects every identifier.
        return new String[0];
    }

    public org.omg.CORBA.Object resolve_initial_references(String identifier)
        throws InvalidName
    {
        throw new InvalidName(identifier);
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(String identifier,
                                                                     String[] modifierList)
        throws InvalidName
    {
        // The remote form also rejects every identifier, and modifierList is not read.
        throw new InvalidName(identifier);
    }

    protected String getProperty(String name)
    {
        // Returns null when the property is not set.
        return propList.getProperty(name);
    }

    private int getIntProperty(String name, int def)
    {
        String value = propList.getProperty(name);
        // An unset property gives def. A set value that is not a number, such as "big", makes
        // Integer.parseInt throw NumberFormatException.
        return (value != null) ? Integer.parseInt(value) : def;
    }

    protected int getServerId()
    {
        return getIntProperty("com.ibm.CORBA.ServerId", -1);
    }

    protected String getORBServerHost()
    {
        String host = propList.getProperty("com.ibm.CORBA.ServerHost");
        // Without ServerHost, the local host name is looked up, and "localhost" is used if that
        // fails, so this never returns null.
        if (host == null) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (java.net.UnknownHostException e) {
                host = "localhost";
            }
        }
        return host;
    }

    protected int getFragmentSize()
    {
        return getIntProperty("com.ibm.CORBA.FragmentSize", 1024);
    }

    protected int getBufferSize()
    {
        return getIntProperty("com.ibm.CORBA.BufferSize", 1024);
    }

    protected int getSocketQueueDepth()
    {
        return getIntProperty("com.ibm.CORBA.SocketQueueDepth", 50);
    }

    protected ThreadPool getThreadPool()
    {
        // cleanup() on this pool does nothing.
        return threadPool;
    }

    protected InterceptorManager getInterceptorManager()
    {
        return interceptorManager;
    }

    public SubcontractRegistry getSubcontractRegistry()
    {
        return subcontractRegistry;
    }

    protected J2EEContainerPlugin getJ2EEContainerPlugin()
    {
        // The plugin is an object stored in the Properties map, not a string, so it is read with
        // get. It is null when absent, and a value of another type throws ClassCastException.
        return (J2EEContainerPlugin) propList.get("com.ibm.CORBA.J2EEContainerPlugin");
    }

    // The IOR of an object served on this host: its first repository id
    // and a profile for this ORB's host.
    protected IOR objectToIOR(org.omg.CORBA.Object obj)
    {
        // Only the first repository id is used, and the profile always names this ORB's host. obj
        // must be an ObjectImpl, and one with no ids would throw ArrayIndexOutOfBoundsException.
        return new IOR(((ObjectImpl) obj)._ids()[0], new Profile(getORBServerHost()), null);
    }

    protected ObjectImpl getCodeBaseServant(PartnerVersion partnerVersion)
    {
        throw new NO_IMPLEMENT();
    }

    protected ServiceContext getPartnerServiceCtx()
    {
        throw new NO_IMPLEMENT();
    }

    protected CodeSetComponentInfo getCodeSetComponentInfo()
    {
        throw new NO_IMPLEMENT();
    }

    public String object_to_string(org.omg.CORBA.Object obj) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Object string_to_object(String str) { throw new NO_IMPLEMENT(); }
    public NVList create_list(int count) { throw new NO_IMPLEMENT(); }
    public NamedValue create_named_value(String s, Any any, int flags) { throw new NO_IMPLEMENT(); }
    public ExceptionList create_exception_list() { throw new NO_IMPLEMENT(); }
    public ContextList create_context_list() { throw new NO_IMPLEMENT(); }
    public Context get_default_context() { throw new NO_IMPLEMENT(); }
    public Environment create_environment() { throw new NO_IMPLEMENT(); }
    public OutputStream create_output_stream() { throw new NO_IMPLEMENT(); }
    public void send_multiple_requests_oneway(Request[] req) { throw new NO_IMPLEMENT(); }
    public void send_multiple_requests_deferred(Request[] req) { throw new NO_IMPLEMENT(); }
    public boolean poll_next_response() { throw new NO_IMPLEMENT(); }
    public Request get_next_response() { throw new NO_IMPLEMENT(); }
    /**
     * Even primitive TypeCodes are refused, so anything that needs a TypeCode from this ORB fails.
     */
    public TypeCode get_primitive_tc(TCKind tcKind) { throw new NO_IMPLEMENT(); }
    public TypeCode create_struct_tc(String id, String name, StructMember[] members) { throw new NO_IMPLEMENT(); }
    public TypeCode create_union_tc(String id, String name, TypeCode discriminatorType, UnionMember[] members) { throw new NO_IMPLEMENT(); }
    public TypeCode create_enum_tc(String id, String name, String[] members) { throw new NO_IMPLEMENT(); }
    public TypeCode create_alias_tc(String id, String name, TypeCode originalType) { throw new NO_IMPLEMENT(); }
    public TypeCode create_exception_tc(String id, String name, StructMember[] members) { throw new NO_IMPLEMENT(); }
    public TypeCode create_interface_tc(String id, String name) { throw new NO_IMPLEMENT(); }
    public TypeCode create_string_tc(int bound) { throw new NO_IMPLEMENT(); }
    public TypeCode create_wstring_tc(int bound) { throw new NO_IMPLEMENT(); }
    public TypeCode create_sequence_tc(int bound, TypeCode elementType) { throw new NO_IMPLEMENT(); }
    public TypeCode create_recursive_sequence_tc(int bound, int offset) { throw new NO_IMPLEMENT(); }
    public TypeCode create_array_tc(int length, TypeCode elementType) { throw new NO_IMPLEMENT(); }
    public Any create_any() { throw new NO_IMPLEMENT(); }
}
