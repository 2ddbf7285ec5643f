// Stand-in for the vendor platform's trace-injection marker annotation; it has no effect here.
package com.ibm.ws.ras.internal.annotation;

public @interface InjectedTrace {
	String[] value() default {};
}
