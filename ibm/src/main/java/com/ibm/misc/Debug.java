package com.ibm.misc;

/**
 * Trace lines on System.err.  Tracing for a name is on when the system
 * property ibm.debug holds that name, for example -Dibm.debug=ibmpkcs.
 */
public class Debug {

    private String name;

    private Debug(String name) {
	this.name = name;
    }

    /**
     * Returns null when tracing is off for this name.
     */
    public static Debug getInstance(String name) {
	if (name.equals(System.getProperty("ibm.debug"))) {
	    return new Debug(name);
	}
	return null;
    }

    public void entry(long mask, String cls, String method) {
	print(cls, method, "entry");
    }

    public void entry(long mask, String cls, String method, Object arg) {
	print(cls, method, "entry " + arg);
    }

    public void entry(long mask, String cls, String method, Object arg1, Object arg2) {
	print(cls, method, "entry " + arg1 + " " + arg2);
    }

    public void exit(long mask, String cls, String method) {
	print(cls, method, "exit");
    }

    public void exit(long mask, String cls, String method, Object result) {
	print(cls, method, "exit " + result);
    }

    public void text(long mask, String cls, String method, String text) {
	print(cls, method, text);
    }

    public void exception(long mask, String cls, String method, Throwable e) {
	print(cls, method, "exception " + e);
    }

    private void print(String cls, String method, String what) {
	System.err.println(name + ": " + cls + "." + method + " " + what);
    }
}
