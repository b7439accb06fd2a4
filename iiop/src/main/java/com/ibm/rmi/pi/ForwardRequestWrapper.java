package com.ibm.rmi.pi;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Carries a ForwardRequest out of ServerSubcontract.dispatch().
 */
public class ForwardRequestWrapper extends RuntimeException
{
    public ForwardRequest forward;
}
