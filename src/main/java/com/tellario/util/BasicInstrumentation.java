/*
 * Times a supplied operation and logs its duration, with both the value-returning and the void
 * overloads. A run is logged only when it is slow or debug logging is on. Failures are logged and
 * rethrown unchanged.
 */
package com.tellario.util;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasicInstrumentation {
	private static final Logger logger = LogManager.getLogger(BasicInstrumentation.class);

	public static <U> U logAndPerformOperation(Supplier<U> execute, String... params){
		Instant instantStart = Instant.now();
		try{
			U returnValue = execute.get();
			Instant instantNow = Instant.now();
			long elapsedMillis = Duration.between(instantStart, instantNow).toMillis();
			// For example, 30 ms with debug off logs nothing, while 51 ms logs " a__b | totalTime:
			// 51ms" for params "a","b".
			if(elapsedMillis > 50 || logger.isDebugEnabled()){
				logger.info(String.format(" %s | totalTime: %sms", String.join("__", params), elapsedMillis));
			}
			return returnValue;
		}catch (Throwable e){
			// A failed run logs only the error, not its elapsed time.
			logger.error(e);
			throw e;
		}
	}

	public static void logAndPerformOperation(Runnable execute, String... params){
		Instant instantStart = Instant.now();
		try{
			execute.run();
			Instant instantNow = Instant.now();
			long elapsedMillis = Duration.between(instantStart, instantNow).toMillis();
			if(elapsedMillis > 50 || logger.isDebugEnabled()){
				logger.info(String.format(" %s | totalTime: %sms", String.join("__", params), elapsedMillis));
			}
		}catch (Throwable e){
			logger.error(e);
			throw e;
		}
	}
}
