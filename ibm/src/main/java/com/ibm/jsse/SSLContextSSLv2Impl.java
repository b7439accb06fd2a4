package com.ibm.jsse;

public final class SSLContextVariant20Impl extends SSLContextImpl {

	public SSLContextVariant20Impl() {
		super(20);
	}
}
