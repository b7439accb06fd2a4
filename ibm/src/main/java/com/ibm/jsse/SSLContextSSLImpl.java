package com.ibm.jsse;

public final class SSLContextVariant0Impl extends SSLContextImpl {

	public SSLContextVariant0Impl() {
		super(0);
	}
}
