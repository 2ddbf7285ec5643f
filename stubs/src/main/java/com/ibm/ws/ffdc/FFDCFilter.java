// Stand-in for the vendor platform's first-failure data capture: logs the failure and where it
// happened.
package com.ibm.ws.ffdc;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FFDCFilter {

	private static final Logger logger = Logger.getLogger(FFDCFilter.class.getName());

	public static void processException(Throwable th, String sourceId, String probeId, Object callerThis, Object[] objectArray) {
		logger.log(Level.WARNING, sourceId + " probe " + probeId, th);
	}
}
