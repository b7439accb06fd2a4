package com.ibm.net.ssl.www.protocol.https;

import java.util.Hashtable;

/**
 * Lower-case host names and addresses reached without the proxy.
 */

class HostMap extends Hashtable {
}
