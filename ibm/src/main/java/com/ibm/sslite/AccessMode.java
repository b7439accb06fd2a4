package com.ibm.sslite;

/**
 * The kind of access asked for on a key.
 */
interface AccessMode {
}
