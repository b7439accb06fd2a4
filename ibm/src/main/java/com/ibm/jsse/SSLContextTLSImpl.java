package com.ibm.jsse;

public final class SSLContextVariant10Impl extends SSLContextImpl {

	public SSLContextVariant10Impl() {
		super(10);
	}
}
