package com.ibm.rmi.iiop;

/**
 * CDR output stream over a byte buffer that grows as needed.
 */
class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream
{
    ORB orb;
    private byte[] buf;
    private int count = 0;
    private boolean littleEndian = false;

    CDROutputStream(ORB orb)
    {
        this(orb, orb.getBufferSize(), orb.getFragmentSize());
    }

    // Bit 0 of the GIOP flags is the byte order, set for little endian.
    CDROutputStream(ORB orb, byte GIOPVersion, byte flags)
    {
        this(orb);
        littleEndian = (flags & 1) != 0;
    }

    CDROutputStream(ORB orb, int size, int fragmentSize)
    {
        this.orb = orb;
        buf = new byte[size];
    }

    public void putEndian()
    {
        write_octet(littleEndian ? (byte) 1 : (byte) 0);
    }

    public void write_octet(byte value)
    {
        if (count == buf.length) {
            byte[] newBuf = new byte[buf.length * 2 + 1];
            System.arraycopy(buf, 0, newBuf, 0, count);
            buf = newBuf;
        }
        buf[count++] = value;
    }

    public byte[] toByteArray()
    {
        byte[] bytes = new byte[count];
        System.arraycopy(buf, 0, bytes, 0, count);
        return bytes;
    }

    public void releaseBuffer()
    {
        buf = new byte[0];
        count = 0;
    }
}
