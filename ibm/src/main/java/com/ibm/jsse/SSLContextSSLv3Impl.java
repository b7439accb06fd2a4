package com.ibm.jsse;

public final class SSLContextVariant30Impl extends SSLContextImpl {

	public SSLContextVariant30Impl() {
		super(30);
	}
}
