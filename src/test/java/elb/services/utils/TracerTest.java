/*
 * Records each message the java.util.logging logger named after Tracer publishes while the level
 * steps from ERROR to INFO to 3. The level is set through an instance but read by static calls, so
 * finally resets it and detaches the handler.
 */
package elb.services.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class TracerTest {

	@Test
	public void debugNeedsExactlyDebugInfoNeedsAtLeastInfoErrorAlwaysLogs() {
		final List<String> logged = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger(Tracer.class.getCanonicalName());
		logger.addHandler(handler);
		Tracer tracer = new Tracer();
		try {
			tracer.setCurrentTraceLevel(Tracer.TRACE_LEVEL_ERROR);
			Tracer.debug(TracerTest.class, "d0");
			Tracer.info(TracerTest.class, "i0");
			Tracer.error(TracerTest.class, "e0");

			tracer.setCurrentTraceLevel(Tracer.TRACE_LEVEL_INFO);
			assertFalse(Tracer.isDebugEnable());
			Tracer.debug(TracerTest.class, "d1");
			Tracer.info(TracerTest.class, "i1");

			tracer.setCurrentTraceLevel(3);
			Tracer.debug(TracerTest.class, "d3");
			Tracer.info(TracerTest.class, "i3");
		} finally {
			tracer.setCurrentTraceLevel(Tracer.TRACE_LEVEL_DEBUG);
			logger.removeHandler(handler);
		}

		// Error is tagged Level 0, info Level 1; level 3 passes info but not debug.
		assertEquals("[[Level 0] e0, [Level 1] i1, [Level 1] i3]", logged.toString());
	}
}
