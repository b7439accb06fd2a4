package com.ibm.CORBA.iiop;

/**
 * CDR output stream of an ORB.
 */
public abstract class CDROutputStream
{
    // Writes the byte-order flag.
    public abstract void putEndian();

    public abstract void write_octet(byte value);

    // The bytes written so far.
    public abstract byte[] toByteArray();

    public abstract void releaseBuffer();
}
