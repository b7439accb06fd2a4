// Stand-in for a GIOP connection: nothing opens one.
package com.ibm.rmi.iiop;

class Connection
{
}
