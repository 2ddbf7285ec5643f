package elb.services.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {

	/**
	 * Null and length-zero strings count as empty; a string of spaces does not.
	 */
	public static boolean emptyString(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Writes the exception and its stack trace as an ERROR trace.
	 */
	public static void printException(Exception e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		Tracer.error(StringUtil.class, trace.toString());
	}
}
