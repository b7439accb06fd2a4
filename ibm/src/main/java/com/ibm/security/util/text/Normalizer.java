package com.ibm.security.util.text;

/**
 * Unicode normalization, handed on to java.text.Normalizer.  Only
 * compatibility decomposition (NFKD) is offered.
 */
public class Normalizer {

    public static final int DECOMP_COMPAT = 1;

    public static String normalize(String str, int mode, int options) {
	return java.text.Normalizer.normalize(str, java.text.Normalizer.Form.NFKD);
    }
}
