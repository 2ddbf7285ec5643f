// Stand-in for the vendor platform's security context: the subject of the request on this thread.
package com.ibm.maestro.common.utils;

import javax.security.auth.Subject;

public class SecurityContextHelper {

	private static final ThreadLocal<Subject> currentSubject = new ThreadLocal<Subject>();

	public static Subject getCurrentSubject() {
		return currentSubject.get();
	}

	public static void setCurrentSubject(Subject subject) {
		currentSubject.set(subject);
	}
}
