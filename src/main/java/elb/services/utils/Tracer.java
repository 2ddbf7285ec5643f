package elb.services.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Tracer {

	public static final int TRACE_LEVEL_ERROR = 0;
	public static final int TRACE_LEVEL_INFO = 1;
	public static final int TRACE_LEVEL_DEBUG = 2;
	/**
	 * Three levels are defined here: ERROR, INFO and DEBUG. DEBUG can dump all the
	 * information into the log; while INFO only log some key information,
	 * so that when you're sure you have no problem in your application,
	 * use INFO to SIGNIFICANTLY reduce the logging footprint. ERROR traces
	 * are always logged. Set TRACE_LEVEL_DEBUG to SUBSTANTIALLY increase logging footprint
	 */
	public static int currentTraceLevel = TRACE_LEVEL_DEBUG;
	
	
	private final static Logger logger = Logger.getLogger(Tracer.class.getCanonicalName());

	public int getCurrentTraceLevel() {
		return currentTraceLevel;
	}
	
	
	/**
	 * This writes the static field, so every Tracer instance and every static call sees the
	 * change.
	 */
	public void setCurrentTraceLevel(int targetTraceLevel) {
		currentTraceLevel = targetTraceLevel;
	}
	
	
	public static boolean isDebugEnable() {
		if (TRACE_LEVEL_DEBUG == currentTraceLevel) {
			return true;
		}
		else {
			return false;
		}
	}
	public static void debug(Class involvedClass, String message) {
		// Only an exact match with 2 passes. A level set above 2 still lets info through but drops
		// debug.
		if (TRACE_LEVEL_DEBUG == currentTraceLevel) {
			render(TRACE_LEVEL_DEBUG, involvedClass, message);
		}
	}
	
	
	public static void info(Class involvedClass, String message) {
		// ERROR is 0 and never passes here, so info only logs at INFO or DEBUG.
		if (currentTraceLevel >= TRACE_LEVEL_INFO) {
			render(TRACE_LEVEL_INFO, involvedClass, message);
		}
	}
	
	
	public static void error(Class involvedClass, String message) {
		//ERROR trace is always dumped into the log
		render(TRACE_LEVEL_ERROR, involvedClass, message);
	}
	
	
	/**
	 * Render will wrap the original message with prefix containing trace level, 
	 * and conservative logging style: Level.INFO. So that:
	 * 		1 the messages will not be discarded by the logger
	 *      2 the trace level is flagged with a text format: [Level n] xxxxxxxx
	 * Then forward the composed message to the logger.
	 * @param logLevel
	 * @param involvedClass Class that initiates the trace.
	 * @param message
	 */
	private static void render(int logLevel, Class involvedClass, String message) {
		// Level 1 with "ready" gives "[Level 1] ready".
		String formatedMessage = String.format("[Level %s] %s", String.valueOf(logLevel), message);
		// Every trace is logged at Level.INFO whatever its trace level, so the filtering comes
		// only from currentTraceLevel and not from the logger's own level. "..." is passed as the
		// source method name.
		logger.logp(Level.INFO, involvedClass.getName(),"...", formatedMessage);
	}
}
