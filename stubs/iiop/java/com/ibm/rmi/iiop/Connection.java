// Stand-in for a GIOP connection: no job opens one.
package com.ibm.rmi.iiop;

class Connection
{
}
