package com.ibm.CORBA.ras;

/**
 * Writes one line to System.err per call while ORBRas.isTrcLogging is set.
 * The type is the trace type (entry/exit, exception, trace) and the
 * method is "name:line".
 */
public class TraceLogger
{
    public void entry(long type, Object obj, String method, Object arg)
    {
        log(type, obj, method, "entry " + arg);
    }

    public void exit(long type, Object obj, String method, Object result)
    {
        log(type, obj, method, "exit " + result);
    }

    public void trace(long type, Object obj, String method, String text)
    {
        log(type, obj, method, text);
    }

    public void trace(long type, Object obj, String method, String text, Object arg)
    {
        if (arg instanceof Object[])
            arg = java.util.Arrays.asList((Object[]) arg);
        log(type, obj, method, text + " " + arg);
    }

    public void exception(long type, Object obj, String method, Throwable t)
    {
        log(type, obj, method, t.toString());
    }

    private void log(long type, Object obj, String method, String text)
    {
        if (ORBRas.isTrcLogging)
            System.err.println("0x" + Long.toHexString(type) + " " +
                               obj.getClass().getName() + "." + method + " " + text);
    }
}
