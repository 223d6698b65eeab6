/*
 * Checks BasicInstrumentation.logAndPerformOperation by capturing what it logs: slow operations
 * appear with their parameters and time, fast ones only once DEBUG is on, and failures are logged
 * and rethrown as they are. Each test attaches an appender that writes level and message into a
 * StringWriter and detaches it afterwards.
 */
package com.tellario.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BasicInstrumentationTest {

    /**
     * The cast to log4j-core's Logger is what allows adding appenders and setting the level on
     * this logger directly.
     */
    private final Logger logger = (Logger) LogManager.getLogger(BasicInstrumentation.class);
    private final StringWriter log = new StringWriter();
    private WriterAppender appender;

    @BeforeEach
    void captureLog() {
        // The layout "%level %msg%n" puts only the level and the message into the captured text,
        // so assertions can match it without timestamps or thread names.
        appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%level %msg%n").build(), null, log, "capture", false, true);
        appender.start();
        logger.addAppender(appender);
        // INFO keeps debug output out unless a test lowers the level itself; resetting it here
        // undoes the DEBUG the fast-operation test sets.
        logger.setLevel(Level.INFO);
    }

    @AfterEach
    void releaseLog() {
        // LogManager keeps the logger beyond one test instance, so an appender left attached would
        // go on writing into an earlier test's StringWriter.
        logger.removeAppender(appender);
        appender.stop();
    }

    @Test
    void slowOperationsAreLoggedWithTheirJoinedParams() {
        // The 80 ms sleep is expected to pass the slow threshold, and the params "load" and "42"
        // are expected joined as load__42 ahead of the total time.
        String result = BasicInstrumentation.logAndPerformOperation(() -> {
            sleep(80);
            return "done";
        }, "load", "42");
        assertEquals("done", result);
        assertTrue(log.toString().matches("INFO  load__42 \\| totalTime: \\d+ms\\s*"), log.toString());
    }

    @Test
    void fastOperationsAreLoggedOnlyAtDebug() {
        // A lambda with no result is passed here, so the logging is checked for operations that
        // return nothing as well.
        BasicInstrumentation.logAndPerformOperation(() -> { }, "fast");
        assertEquals("", log.toString());
        logger.setLevel(Level.DEBUG);
        BasicInstrumentation.logAndPerformOperation(() -> { }, "fast");
        // Once DEBUG is on, the fast operation is expected in the log, still labelled INFO.
        assertTrue(log.toString().startsWith("INFO  fast | totalTime: "), log.toString());
    }

    @Test
    void failuresAreLoggedAndRethrown() {
        IllegalStateException failure = new IllegalStateException("broken");
        // assertSame checks that the very exception thrown inside comes out, not a wrapper around
        // it.
        assertSame(failure, assertThrows(IllegalStateException.class,
                () -> BasicInstrumentation.logAndPerformOperation(() -> { throw failure; }, "fail")));
        assertTrue(log.toString().startsWith("ERROR java.lang.IllegalStateException: broken"), log.toString());
    }

    /**
     * Wraps the interruption in an unchecked exception so the operation lambda needs no checked
     * exception.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
