package com.ibm.rmi.pi;

import org.omg.PortableInterceptor.Interceptor;

/**
 * Portable interceptors registered with an ORB. Nothing registers one,
 * so there are none.
 */
public class InterceptorManager
{
    public Interceptor[] getInterceptors()
    {
        return new Interceptor[0];
    }
}
