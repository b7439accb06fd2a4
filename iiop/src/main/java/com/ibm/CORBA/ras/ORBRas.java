package com.ibm.CORBA.ras;

/**
 * ORB trace switch and logger. Tracing is off unless the system property
 * com.ibm.CORBA.Trace is "true".
 */
public class ORBRas
{
    public static boolean isTrcLogging = Boolean.getBoolean("com.ibm.CORBA.Trace");

    public static TraceLogger orbTrcLogger = new TraceLogger();
}
