package com.ibm.rmi.iiop;

/**
 * The ORB users get from org.omg.CORBA.ORB.init(args, props) with the
 * property org.omg.CORBA.ORBClass set to com.ibm.rmi.iiop.BasicORB.
 */
public class BasicORB extends ORB
{
}
