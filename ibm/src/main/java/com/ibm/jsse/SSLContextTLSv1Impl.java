package com.ibm.jsse;

public final class SSLContextVariant31Impl extends SSLContextImpl {

	public SSLContextVariant31Impl() {
		super(31);
	}
}
