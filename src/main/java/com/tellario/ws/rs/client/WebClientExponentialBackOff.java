package com.tellario.ws.rs.client;

import com.tellario.util.ExceptionUtil;
import com.tellario.web.CustomHttpResponse;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The {@code WebClientExponentialBackOff} class provides functionality to execute HttpCalls with exponential backoff using fibo numbers
 * based on the {@code Fibonacci sequence} to wait between retries.
 *
 * <p>
 * The class retries the execution of an {@link ExponentialBackOffFunction} when an HTTP call fails,
 * and a {@link CustomHttpResponse.HttpResponseException} is thrown, indicating a failure or an unsuccessful HTTP response.
 *
 * <p><b>Usage:</b></p>
 * <pre>{@code
 * // Example usage with a custom function
 * ExponentialBackOffFunction<HttpResponse<Resource>> myFunction = () -> {
 *     // Your HTTP function that may throw HttpResponseException
 *     return myHttpClient.performHttpCall();
 * };
 *
 * // Execute the function with exponential backoff
 * HttpResponse<Resource> response = WebClientExponentialBackOff.execute("http://example.com/resource", "GET", myFunction);
 * }</pre>
 *
 * <p>
 * The class uses a Fibonacci sequence ({@code FIBONACCI} array) to determine the waiting time between retries.
 * The number of retries can be configured {@link WebClientConfigurationManager#getNumberOfRetries()}.
 *
 * <p>
 * If a {@link CustomHttpResponse.HttpResponseException} with a status code that should trigger a retry is encountered, the class schedules
 * and executes a retry after the corresponding waiting time. If the maximum number of retries is reached without a success,
 * a {@link RuntimeException} is thrown with details about the exceptions encountered during each attempt.
 *
 * <p>
 * If the status code does not require a retry, a {@link RuntimeException} is thrown immediately.
 * </p>
 *
 * @see CustomHttpResponse.HttpResponseException
 * @see ExponentialBackOffFunction
 * @see WebClientConfigurationManager
 */
public final class WebClientExponentialBackOff {
	private static Logger logger = LogManager.getLogger(WebClientExponentialBackOff.class);
	/**
	 * Wait in seconds before the next try, indexed by the zero-based attempt. Its length also caps
	 * attempts at 7, for at most 1+1+2+3+5+8+13 = 33 s of waiting.
	 */
	private static final int[] FIBONACCI = {1, 1, 2, 3, 5, 8, 13};

	/**
	 * Only static methods; never instantiated.
	 */
	private WebClientExponentialBackOff(){
		//does nothing
	}

	public static <T> HttpResponse<T> execute(String url, String httpMethod, ExponentialBackOffFunction<HttpResponse<T>> fn){
		int numberOfAttempts = WebClientConfigurationManager.getNumberOfRetries();
		List<Integer> statusCodesToRetry = WebClientConfigurationManager.getStatusCodesToRetry(url, httpMethod);
		// With no retry codes configured, fn runs once. There is no timing, no
		// forceExceptionOnServerError, and no wrapping.
		if(statusCodesToRetry == null || statusCodesToRetry.size() <= 0) return fn.execute();
		// Keeps FIBONACCI[attempt] in range. A count of zero or less skips the loop and throws at
		// once.
		if(numberOfAttempts > FIBONACCI.length) numberOfAttempts = FIBONACCI.length;
		Map<Integer, Exception> exceptionFromAttempt = new HashMap<>();
		for(int attempt = 0; attempt < numberOfAttempts; attempt ++){
			try {
				Instant instantStart = Instant.now();
				HttpResponse<T> httpResponse =  fn.execute();
				Instant instantNow = Instant.now();
				long elapsedMillis = Duration.between(instantStart, instantNow).toMillis();
				if(elapsedMillis > 50 || logger.isDebugEnabled()){
					logger.info("totalTime: {}ms", elapsedMillis);
				}
				// An HttpResponseException thrown here goes to the same catch as one thrown by fn.
				httpResponse.forceExceptionOnServerError();
				return httpResponse;
			}catch (CustomHttpResponse.HttpResponseException httpResponseException){
				// Only statuses in the configured list are retried. Any other status is wrapped
				// and thrown at once without waiting. Other exception types propagate untouched.
				boolean canRetry = statusCodesToRetry.stream().anyMatch(statusCodeToRetry -> statusCodeToRetry == httpResponseException.getHttpStatusCode());
				if(!canRetry) throw new RuntimeException(httpResponseException);
				String message = "Exception while trying attempt number for a http URL: " + attempt;
				logger.error(message, httpResponseException);
				exceptionFromAttempt.put(attempt, new Exception(message, httpResponseException));
				// The wait also follows the last failed attempt, e.g. 3 attempts sleep 1+1+2 = 4 s
				// before the final throw.
				handleFailure(attempt);
			}
		}
		// Stack traces are joined with no separator.
		String exceptionsCollected = exceptionFromAttempt.values().stream().map(ExceptionUtil::getStackTraceAsString).collect(Collectors.joining());
		throw new RuntimeException("The http request failed after " + numberOfAttempts + " retries", new Exception(exceptionsCollected));
	}

	private static void handleFailure(int attempt) {
		doWait(attempt);
	}

	private static void doWait(int attempt){
		try{
			// Attempt 0 sleeps 1 s; attempt 4 sleeps 5 s. An interrupt becomes a RuntimeException.
			Thread.sleep(FIBONACCI[attempt] * 1000);
		}catch (InterruptedException e){
			throw new RuntimeException(e);
		}
	}
}
