// Stand-in for the CDR input stream: it keeps its ORB and buffer and reads nothing.
package com.ibm.rmi.iiop;

class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream
{
    ORB orb;
    byte[] buf;

    CDRInputStream(ORB orb, byte[] buf, int size)
    {
        this.orb = orb;
        this.buf = buf;
    }

    CDRInputStream(ORB orb, byte[] buf, int size, boolean byteSwap, int bufOffset, int numBytes)
    {
        this(orb, buf, size);
    }

    CDRInputStream(ORB orb, byte[] buf, int size, int bufOffset, int numBytes)
    {
        this(orb, buf, size);
    }

    CDRInputStream(ORB orb, byte[] buf, int size, boolean byteSwap)
    {
        this(orb, buf, size);
    }
}
