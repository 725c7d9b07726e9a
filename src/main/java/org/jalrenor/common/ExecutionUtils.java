/*
 * Runs caller tasks on one shared, unbounded cached thread pool and builds retry loops on top of
 * it that report through a CompletableFuture. A retry call creates the future, wraps one attempt
 * in a runnable that carries the caller's MDC trace id, and submits it. Each failed attempt logs,
 * sleeps, grows its delay and submits a fresh runnable with copied RetryOptions, so attempts run
 * one after another and a single future is shared by the whole chain. A chain ends in normal
 * completion, in cancellation, or in handleStopError. TimeoutFutureAdapter runs a supplier on the
 * same pool and lets a timed get return a fallback value when the wait expires.
 */
package org.jalrenor.common;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jalrenor.base.util.TimeUnitFormat;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.codehaus.plexus.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.event.Level;

/**
 * This class is meant to be used for executing tasks concurrently on pooled threads.
 * <br/><br/>
 * Upon using this class, clients should consider that it initializes a shared cached thread pool.
 *
 */

@ThreadSafe
public final class ExecutionUtils {

  private static final Logger log = LoggerFactory.getLogger(ExecutionUtils.class);

  /**
   * Maps each of the five slf4j levels to the matching logger method, so log() can emit at a level
   * chosen at run time.
   */
  private static final Map<Level, Consumer<String>> logLevelTrace = Map.of(
    Level.TRACE, log::trace,
    Level.DEBUG, log::debug,
    Level.INFO,  log::info,
    Level.WARN,  log::warn,
    Level.ERROR, log::error
  );

  /**
   * Core size 0, no practical maximum and a SynchronousQueue mean each task is handed straight to
   * an idle thread or, if none is free, a new thread is started. Threads idle for 60 seconds end,
   * so the pool shrinks to nothing when unused. An exception thrown out of a Runnable given to
   * execute is logged by the uncaught handler, while submitted tasks keep their exception in the
   * returned future.
   */
  private static final ListeningExecutorService cachedThreadPool = MoreExecutors.listeningDecorator(
    new ThreadPoolExecutor(
      0, Integer.MAX_VALUE,
      60L, TimeUnit.SECONDS,
      new SynchronousQueue<>(),
      new ThreadFactoryBuilder()
        .setNameFormat("jf-common-pool-%d")
        .setUncaughtExceptionHandler(($, e) -> log.error("Uncaught exception.", e))
        .build()));

  /**
   * <p>Submit task into cachedThreadPool and returns listenable future.
   * </p>
   *
   * @param task - Task to run in new thread.
   * @param <T>  - Task result type
   * @return listenable future that can be used for wait on the task result or for attach
   * some logic on completion.
   */
  public static <T> ListenableFuture<T> submit(Callable<T> task) {
    // The listening decorator is what lets the returned future take completion callbacks; an
    // exception from the task surfaces from get as an ExecutionException.
    return cachedThreadPool.submit(task);
  }

  /**
   * <p>Submit task into cachedThreadPool and returns void listenable future.
   * </p>
   *
   * @param task - Task to run in new thread.
   * @return listenable future that can be used for wait on the task result or for attach
   * some logic on completion.
   */
  public static ListenableFuture<?> submit(Runnable task) {
    // On success the future yields null, since a Runnable has no result.
    return cachedThreadPool.submit(task);
  }

  /**
   * <p>Execute void task on cachedThreadPool.
   * </p>
   *
   * @param task - Task to run in new thread.
   */
  public static void execute(Runnable task) {
    // No future is returned, so an exception from the task is not handed back to the caller; it is
    // logged by the pool's uncaught-exception handler.
    cachedThreadPool.execute(task);
  }

  /**
   * <p>Execute a retryable function while trying to retry it with exponential back off mechanism negotiated on the retryOptions fields.
   * Runs on cachedThreadPool.
   * </p>
   *
   * @param funcToRetry - Function that might be retried on error
   * @param retryOptions - retry configurations set
   * @return CompletableFuture with execution result
   * @param <T> - funcToRetry return type
   */
  public static <T> CompletableFuture<T> retry(Retryable<T> funcToRetry, RetryOptions retryOptions) {
    return retry(funcToRetry, retryOptions, cachedThreadPool);
  }

  /**
   * <p>Execute a retryable function while trying to retry it with exponential back off mechanism negotiated on the retryOptions fields.
   * Runs on cachedThreadPool, with the ability to wrap tasks in order to add functionality
   * on top of the task.
   * </p>
   *
   * @param funcToRetry - Function that might be retried on error
   * @param retryOptions - retry configurations set
   * @param taskWrapper - wrapper function to wrap around the function to retry
   * @return CompletableFuture with execution result
   * @param <T> - funcToRetry return type
   */
  public static <T> CompletableFuture<T> retry(Retryable<T> funcToRetry, RetryOptions retryOptions, UnaryOperator<Runnable> taskWrapper) {
    // The wrapper is applied on every attempt, not just the first, because each retry builds its
    // runnable anew through the same taskWrapper.
    return retry(funcToRetry, retryOptions, cachedThreadPool, taskWrapper);
  }

  /**
   * <p>Execute a retryable function while trying to retry it with exponential back off mechanism negotiated on the retryOptions fields
   * on given threadPool, with the ability to wrap tasks in order to add functionality
   * on top of the task.
   * </p>
   *
   * @param funcToRetry - Function that might be retried on error
   * @param retryOptions - retry configurations set
   * @param threadPool - to process the retry executions
   * @param taskWrapper - wrapper function to wrap around the function to retry
   * @return CompletableFuture with execution result
   * @param <T> - funcToRetry return type
   */
  public static <T> CompletableFuture<T> retry(Retryable<T> funcToRetry, RetryOptions retryOptions, ExecutorService threadPool, UnaryOperator<Runnable> taskWrapper) {
    var future = new CompletableFuture<T>();
    // The attempt counter starts at 0 and the start time is taken once here. Both travel through
    // every resubmission, so ELAPSED_TIME in retry logs measures from this call and the attempt
    // limit counts across the whole chain.
    var task = generateExecutionRunnable(funcToRetry, retryOptions, threadPool, future, 0 , System.currentTimeMillis(), taskWrapper);
    // The Future returned by submit is dropped; results and failures reach the caller through the
    // CompletableFuture, which the runnable's Throwable catch completes when an attempt throws
    // anything other than RetryException.
    threadPool.submit(task);
    return future;
  }

  /**
   * <p>Execute a retryable function while trying to retry it with exponential back off mechanism negotiated on the retryOptions fields
   * on given threadPool.
   * </p>
   *
   * @param funcToRetry - Function that might be retried on error
   * @param retryOptions - retry configurations set
   * @param threadPool - to process the retry executions
   * @return CompletableFuture with execution result
   * @param <T> - funcToRetry return type
   */
  public static <T> CompletableFuture<T> retry(Retryable<T> funcToRetry, RetryOptions retryOptions, ExecutorService threadPool) {
    var future = new CompletableFuture<T>();
    // Same flow as the wrapper variant without a taskWrapper; its retries are also resubmitted
    // without any wrapper.
    var task = generateExecutionRunnable(funcToRetry, retryOptions, threadPool, future, 0 , System.currentTimeMillis());
    threadPool.submit(task);
    return future;
  }

  /**
   * Builds one attempt. addTraceId reads the MDC of the thread calling this method, so the first
   * attempt inherits the caller's trace id and each retry inherits it from the pool thread that
   * scheduled it. Any Throwable escaping the attempt, such as a non-RetryException from the
   * function or an InterruptedException during the backoff sleep, ends the chain with reason "code
   * exception".
   */
  private static <T> Runnable generateExecutionRunnable(Retryable<T> funcToRetry, RetryOptions retryOptions, ExecutorService threadPool, CompletableFuture<T> future, int executedRetries, long startTime) {
    return addTraceId(retryOptions.shouldTruncateTraceId(), () -> {
      try {
        handleFunctionExecution(funcToRetry, retryOptions, threadPool, future, executedRetries, startTime);
      } catch (Throwable e) {
        handleStopError(future, "code exception", retryOptions, e);
      }
    });
  }

  private static <T> Runnable generateExecutionRunnable(Retryable<T> funcToRetry, RetryOptions retryOptions, ExecutorService threadPool, CompletableFuture<T> future, int executedRetries, long startTime, UnaryOperator<Runnable> taskWrapper) {
    // taskWrapper wraps the MDC-decorated runnable from outside, so code the wrapper runs before
    // delegating does not yet see the trace id set by MDCRunnableDecorator.
    return taskWrapper.apply(addTraceId(retryOptions.shouldTruncateTraceId(), () -> {
      try {
        handleFunctionExecution(funcToRetry, retryOptions, threadPool, future, executedRetries, startTime, taskWrapper);
      } catch (Throwable e) {
        handleStopError(future, "code exception", retryOptions, e);
      }
    }));
  }

  private static Runnable addTraceId(boolean shouldTruncateTraceId, Runnable r) {
    String traceId = MDC.get("uber-trace-id");
    // A null, empty or whitespace-only trace id leaves the runnable undecorated and returns it
    // unchanged.
    if (StringUtils.isNotBlank(traceId)) {
      return new MDCRunnableDecorator(getTraceIdFromHeaderStr(shouldTruncateTraceId, traceId), r);
    } else {
      return r;
    }
  }

  /**
   * Convenience form that always truncates.
   */
  public static String getTraceIdFromHeaderStr(String headerStr) {
    return getTraceIdFromHeaderStr(true, headerStr);
  }

  /**
   * With truncation on, only the text before the first colon is kept: "abc:def:0:1" becomes "abc",
   * and a value starting with a colon becomes "". A value without a colon, or any value when
   * truncation is off, is returned as is.
   */
  public static String getTraceIdFromHeaderStr(boolean shouldTruncateTraceId, String headerStr) {
    if (headerStr == null) {
      log.debug("Got null headerStr for traceId, returning \"\"");
      return "";
    }
    String traceId = headerStr;
    if (headerStr.contains(":") && shouldTruncateTraceId)
      traceId = headerStr.split(":")[0];
    return traceId;
  }

  /**
   * Completing the future is the success path; only RetryException leads to another attempt. The
   * order of checks matters: retryIndefinitely skips both the attempt limit and the shouldRetry
   * predicate, and the limit is checked before the predicate, so the predicate is consulted only
   * while more attempts are allowed. A false predicate cancels the future, so callers see a
   * CancellationException rather than ExecutionFailed.
   */
  private static <T> void handleFunctionExecution(Retryable<T> funcToRetry, RetryOptions retryOptions, ExecutorService threadPool, CompletableFuture<T> future, int executedRetries, long startTime) throws InterruptedException {
    try {
      future.complete(funcToRetry.tryExecute());
    } catch (RetryException e) {
      if (retryOptions.retryIndefinitely){
        handleRetry(funcToRetry, retryOptions, threadPool, future, executedRetries, startTime, e);
      } else if (numberOfRetryExceeded(retryOptions, executedRetries)) {
        handleStopError(future, "exceeded number of attempts (" + retryOptions.numberOfRetries + ")",
          retryOptions, e);
      } else if (retryOptions.getShouldRetry().getAsBoolean()) {
        handleRetry(funcToRetry, retryOptions, threadPool, future, executedRetries, startTime, e);
      }else {
        log.debug("Retry predicate failed, stop retrying");
        future.cancel(false);
      }
    }
  }

  /**
   * Same decision logic as the overload above, but passes taskWrapper on to handleRetry so every
   * retry is wrapped the same way.
   */
  private static <T> void handleFunctionExecution(Retryable<T> funcToRetry, RetryOptions retryOptions, ExecutorService threadPool, CompletableFuture<T> future, int executedRetries, long startTime, UnaryOperator<Runnable> taskWrapper) throws InterruptedException {
    try {
      future.complete(funcToRetry.tryExecute());
    } catch (RetryException e) {
      if (retryOptions.retryIndefinitely){
        handleRetry(funcToRetry, retryOptions, threadPool, future, executedRetries, startTime, e, taskWrapper);
      } else if (numberOfRetryExceeded(retryOptions, executedRetries)) {
        handleStopError(future, "exceeded number of attempts (" + retryOptions.numberOfRetries + ")",
          retryOptions, e);
      } else if (retryOptions.getShouldRetry().getAsBoolean()) {
        handleRetry(funcToRetry, retryOptions, threadPool, future, executedRetries, startTime, e, taskWrapper);
      }else {
        log.debug("Retry predicate failed, stop retrying");
        future.cancel(false);
      }
    }
  }

  /**
   * executedRetries counts earlier failed attempts, so the current attempt is executedRetries + 1.
   * With the default numberOfRetries of 5, failures at executedRetries 0 to 3 retry and the
   * failure at 4 stops, giving five attempts in all; numberOfRetries 1 stops after the first
   * failure.
   */
  private static boolean numberOfRetryExceeded(RetryOptions retryOptions, int executedRetries) {
    return executedRetries + 1 >= retryOptions.numberOfRetries;
  }

  private static <T> void handleRetry(Retryable<T> funcToRetry, RetryOptions retryOptions, ExecutorService threadPool,
                                      CompletableFuture<T> future, int executedRetries, long startTime, RetryException e) throws InterruptedException {
    // The failure is logged before the sleep, so the message reports the attempt that just failed.
    log(retryOptions, executedRetries, e, startTime);
    // The backoff sleeps on the pool thread that ran the failed attempt, holding that thread for
    // the whole delay; the current options' timeout, in milliseconds, is the wait before the next
    // attempt.
    Thread.sleep(retryOptions.timeout);
    // The next delay is the current one times the multiplier, capped by backoffMaxDelay when that
    // is positive; 0 disables the cap. With the defaults 100, 2 and 1000 the delays run 100, 200,
    // 400, 800, then 1000 for any further attempts.
    int timeout = retryOptions.timeout * retryOptions.exponentialBackoffMultiplier;
    if (retryOptions.backoffMaxDelay > 0 && retryOptions.backoffMaxDelay < timeout) timeout = retryOptions.backoffMaxDelay;
    // A new RetryOptions with only the timeout changed carries the grown delay to the next
    // attempt; the caller's options object, whose fields are final, is left as it was.
    RetryOptions newOptions = RetryOptions.fromOther(retryOptions).timeout(timeout).build();

    // The next attempt goes back through the pool as a new task with executedRetries + 1 and the
    // original startTime.
    threadPool.submit(generateExecutionRunnable(funcToRetry, newOptions, threadPool, future, executedRetries + 1, startTime));
  }

  /**
   * Same backoff as the overload above; the next attempt is rebuilt with taskWrapper.
   */
  private static <T> void handleRetry(Retryable<T> funcToRetry, RetryOptions retryOptions, ExecutorService threadPool,
                                      CompletableFuture<T> future, int executedRetries, long startTime, RetryException e, UnaryOperator<Runnable> taskWrapper) throws InterruptedException {
    log(retryOptions, executedRetries, e, startTime);
    Thread.sleep(retryOptions.timeout);
    int timeout = retryOptions.timeout * retryOptions.exponentialBackoffMultiplier;
    if (retryOptions.backoffMaxDelay > 0 && retryOptions.backoffMaxDelay < timeout) timeout = retryOptions.backoffMaxDelay;
    RetryOptions newOptions = RetryOptions.fromOther(retryOptions).timeout(timeout).build();

    threadPool.submit(generateExecutionRunnable(funcToRetry, newOptions, threadPool, future, executedRetries + 1, startTime, taskWrapper));
  }

  private static void log(RetryOptions retryOptions, int executedRetries, RetryException e, long startTime) {
    // A failure that shouldLog does not select is still logged, only at DEBUG instead of the
    // configured level.
    var logLevel = shouldLog(retryOptions, executedRetries, startTime) ? retryOptions.logLevel : Level.DEBUG;
    String elapsedTime = TimeUnitFormat.getTimeString(System.currentTimeMillis() - startTime, TimeUnit.MILLISECONDS);
    // Fills the ${RETRY}, ${ELAPSED_TIME} and ${ERROR} placeholders of the retryLog template;
    // RETRY is the 1-based number of the failed attempt, and a null exception message prints as
    // "null".
    String formattedLog = StrSubstitutor.replace(retryOptions.getRetryLog(),
      Map.of("RETRY", executedRetries + 1,
             "ELAPSED_TIME", elapsedTime,
             "ERROR", String.valueOf(e.getMessage())));
    // Every slf4j level has an entry in logLevelTrace.
    logLevelTrace.get(logLevel).accept(formattedLog);
  }

  private static boolean shouldLog(RetryOptions retryOptions, int executedRetries, long startTime) {
    // Both conditions must hold: more than reportDelayMillis has passed since the first attempt,
    // and the 1-based attempt number is a multiple of bulkExceptionReportSize, with 0 treated as
    // 1. With a size of 3, failures 3, 6 and 9 log at the configured level and the rest at DEBUG.
    return System.currentTimeMillis() > startTime + retryOptions.getReportDelayMillis() && (executedRetries + 1) % Math.max(1, retryOptions.getBulkExceptionReportSize()) == 0;
  }

  private static <T> void handleStopError(CompletableFuture<T> future, String reasonToFinish,
                                          RetryOptions retryOptions, Throwable exception) {
    // Matching is on the exact exception class, so a subclass of a listed type is still logged.
    boolean shouldIgnoreLogException = retryOptions.getIgnoreLogExceptions().contains(exception.getClass());
    var message = StrSubstitutor.replace(retryOptions.getFailedLog(),
      Map.of("ERROR", String.valueOf(exception.getMessage()),
             "FINISH_REASON", reasonToFinish));
    // When logged, the stack trace goes to DEBUG and only the message to ERROR. Suppression
    // affects logging only: the future below is failed either way.
    if (!shouldIgnoreLogException) {
      log.debug(message, exception);
      log.error(message);
    }
    // The future fails with ExecutionFailed, which carries the formatted failedLog message and the
    // original exception.
    future.completeExceptionally(new ExecutionFailed(message, exception));
  }

  public static Solver newSolver() {
    // Every Solver made here is given the one cached pool that the rest of this class also uses.
    return new Solver(cachedThreadPool);
  }

  /**
   * Sets the trace id given at construction into the MDC for the duration of the wrapped run.
   */
  static class MDCRunnableDecorator implements Runnable {
    private final String traceId;
    private final Runnable runnable;

    public MDCRunnableDecorator(String traceId, Runnable runnable) {
      this.traceId = traceId;
      this.runnable = runnable;
    }

    @Override
    public void run() {
      // The previous value of the key is restored after run, so it does not leak to later tasks.
      String previousTraceId = MDC.get("uber-trace-id");
      MDC.put("uber-trace-id", traceId);
      log.trace("starting a thread with traceId: {}", traceId);
      try {
        runnable.run();
      } finally {
        if (previousTraceId == null) {
          MDC.remove("uber-trace-id");
        } else {
          MDC.put("uber-trace-id", previousTraceId);
        }
      }
    }
  }

  /**
   * Immutable settings for one retry chain; handleRetry derives a copy with a larger timeout for
   * each further attempt.
   */
  public static class RetryOptions {

    /**
     * Total attempts allowed, counting the first; not consulted when retryIndefinitely is set.
     */
    private final int numberOfRetries;
    private final int exponentialBackoffMultiplier;
    /**
     * Delay in milliseconds slept before the next attempt.
     */
    private final int timeout;
    /**
     * Upper bound on the grown delay; 0 means no bound.
     */
    private final int backoffMaxDelay;
    /**
     * Report every Nth failure at logLevel; 0 behaves as 1.
     */
    private final int bulkExceptionReportSize;
    /**
     * Failures within this many milliseconds of the first attempt are logged at DEBUG only.
     */
    private final long reportDelayMillis;
    private final Level logLevel;
    private final String retryLog;
    private final String failedLog;
    /**
     * Checked after a failure while attempts remain; false cancels the future.
     */
    private final BooleanSupplier shouldRetry;
    /**
     * Exceptions of these exact classes are not logged when the chain fails.
     */
    private final Set<Class<? extends Throwable>> ignoreLogExceptions;
    /**
     * When set, trace ids are cut at their first colon.
     */
    private final boolean truncateTraceId;
    private final boolean retryIndefinitely;

    private RetryOptions(int numberOfRetries, int exponentialBackoffMultiplier, int timeout, int backoffMaxDelay, int bulkExceptionReportSize,
                         long reportDelayMillis, Level logLevel, String retryLog, String failedLog, BooleanSupplier shouldRetry,
                         Set<Class<? extends Throwable>> ignoreLogExceptions, boolean truncateTraceId, boolean retryIndefinitely) {
      this.numberOfRetries = numberOfRetries;
      this.exponentialBackoffMultiplier = exponentialBackoffMultiplier;
      this.timeout = timeout;
      this.backoffMaxDelay = backoffMaxDelay;
      this.bulkExceptionReportSize = bulkExceptionReportSize;
      this.reportDelayMillis = reportDelayMillis;
      this.logLevel = logLevel;
      this.retryLog = retryLog;
      this.failedLog = failedLog;
      this.shouldRetry = shouldRetry;
      this.ignoreLogExceptions = ignoreLogExceptions;
      this.truncateTraceId = truncateTraceId;
      this.retryIndefinitely = retryIndefinitely;
    }

    public static Builder builder() {
      return new Builder();
    }

    /**
     * Copies every field into a new builder, which handleRetry relies on to change only the
     * timeout. A field added to RetryOptions must also be copied here, or each retry would reset
     * it to the builder default.
     */
    public static Builder fromOther(RetryOptions retryOptions) {
      return new Builder().numberOfRetries(retryOptions.numberOfRetries)
        .exponentialBackoffMultiplier(retryOptions.exponentialBackoffMultiplier)
        .timeout(retryOptions.timeout)
        .backoffMaxDelay(retryOptions.backoffMaxDelay)
        .bulkExceptionReportSize(retryOptions.bulkExceptionReportSize)
        .reportDelayMillis(retryOptions.getReportDelayMillis())
        .logLevel(retryOptions.logLevel)
        .retryLog(retryOptions.retryLog)
        .failedLog(retryOptions.failedLog)
        .shouldRetry(retryOptions.shouldRetry)
        .ignoreLogExceptions(retryOptions.ignoreLogExceptions)
        .truncateTraceId(retryOptions.truncateTraceId)
        .retryIndefinitely(retryOptions.retryIndefinitely);
    }

    public int getNumberOfRetries() {
      return numberOfRetries;
    }

    public int getExponentialBackoffMultiplier() {
      return exponentialBackoffMultiplier;
    }

    public int getTimeout() {
      return timeout;
    }

    public int getBackoffMaxDelay() {
      return backoffMaxDelay;
    }

    public int getBulkExceptionReportSize() {
      return bulkExceptionReportSize;
    }

    public long getReportDelayMillis() {
      return reportDelayMillis;
    }

    public Level getLogLevel() {
      return logLevel;
    }

    public String getRetryLog() {
      return retryLog;
    }

    public String getFailedLog() {
      return failedLog;
    }

    public Set<Class<? extends Throwable>> getIgnoreLogExceptions() {
      return ignoreLogExceptions;
    }

    public boolean shouldTruncateTraceId() {
      return truncateTraceId;
    }

    public BooleanSupplier getShouldRetry() {
      return shouldRetry;
    }

    /**
     * Defaults: five attempts, a 100 ms first delay doubling up to 1000 ms, every failure logged
     * at WARN, and trace ids truncated.
     */
    public static class Builder {

      private int numberOfRetries                  = 5;
      private int exponentialBackoffMultiplier     = 2;
      private int timeout                          = 100;
      private int backoffMaxDelay                  = 1000;
      private int bulkExceptionReportSize          = 1;
      /**
       * Left at 0, so by default the report delay only requires that some time has passed since
       * the first attempt.
       */
      private long reportDelayMillis;
      private Level logLevel                       = Level.WARN;
      private String retryLog                      = "Retry ${RETRY} Elapsed ${ELAPSED_TIME} failed: ${ERROR}. Trying again";
      private String failedLog                     = "Last retry failed: ${ERROR}. Not trying again (${FINISH_REASON})";
      private BooleanSupplier shouldRetry          = () -> true;
      private Set<Class<? extends Throwable>> ignoreLogExceptions = Collections.emptySet();
      private boolean truncateTraceId              = true;
      private boolean retryIndefinitely            = false;

      public Builder timeout(int timeout) {
        // 0 means no sleep between attempts, and it stays 0 because every later delay is 0 times
        // the multiplier.
        this.timeout = ArgUtils.requireNonNegative(timeout, "timeout must be non negative");
        return this;
      }

      public Builder numberOfRetries(int numberOfRetries) {
        // Must be positive because the limit check treats 1 as a single attempt with no retry.
        this.numberOfRetries = ArgUtils.requirePositive(numberOfRetries, "numberOfRetries must be positive");
        return this;
      }

      public Builder exponentialBackoffMultiplier(int exponentialBackoffMultiplier) {
        // A multiplier of 1 keeps the delay constant.
        this.exponentialBackoffMultiplier = ArgUtils.requirePositive(exponentialBackoffMultiplier, "exponentialBackoffMultiplier must be positive");
        return this;
      }

      public Builder backoffMaxDelay(int backoffMaxDelay) {
        this.backoffMaxDelay = ArgUtils.requireNonNegative(backoffMaxDelay, "backoffMaxDelay must be non negative");
        return this;
      }

      public Builder bulkExceptionReportSize(int bulkExceptionReportSize) {
        // 0 is allowed because shouldLog treats it as 1.
        this.bulkExceptionReportSize = ArgUtils.requireNonNegative(bulkExceptionReportSize, "bulkExceptionReportSize must be non negative");
        return this;
      }

      public Builder reportDelayMillis(long reportDelayMillis) {
        this.reportDelayMillis = ArgUtils.requireNonNegative(reportDelayMillis, "reportDelayMillis must be non negative");
        return this;
      }

      public Builder logLevel(Level logLevel) {
        this.logLevel = logLevel;
        return this;
      }

      public Builder ignoreLogExceptions(Set<Class<? extends Throwable>> ignoreLogExceptions) {
        this.ignoreLogExceptions = ignoreLogExceptions;
        return this;
      }

      public Builder truncateTraceId(boolean truncateTraceId) {
        this.truncateTraceId = truncateTraceId;
        return this;
      }

      public Builder retryLog(String retryLog) {
        this.retryLog = retryLog;
        return this;
      }

      public Builder failedLog(String failedLog) {
        this.failedLog = failedLog;
        return this;
      }

      public Builder shouldRetry(BooleanSupplier shouldRetry) {
        this.shouldRetry = shouldRetry;
        return this;
      }

      public Builder retryIndefinitely(boolean retryIndefinitely) {
        // The debug line only records the choice; the flag itself is read in
        // handleFunctionExecution.
        if (retryIndefinitely) {
          log.debug("Retry forever");
        }
        this.retryIndefinitely = retryIndefinitely;
        return this;
      }

      /**
       * No cross-field checks are made, and the values set without an ArgUtils check (logLevel,
       * the two templates, shouldRetry, ignoreLogExceptions) are passed through as given.
       */
      public RetryOptions build() {
        return new RetryOptions(numberOfRetries,
          exponentialBackoffMultiplier,
          timeout,
          backoffMaxDelay,
          bulkExceptionReportSize,
          reportDelayMillis,
          logLevel,
          retryLog,
          failedLog,
          shouldRetry,
          ignoreLogExceptions,
          truncateTraceId,
          retryIndefinitely);
      }
    }
  }

  /**
   * Future whose timed get waits at most the given time and then yields valueOnTimeout instead of
   * throwing TimeoutException.
   */
  public static class TimeoutFutureAdapter<V> extends DecorationUtils.FutureDecorator<V> {

    private final V valueOnTimeout;

    private TimeoutFutureAdapter(CompletableFuture<V> delegate, V valueOnTimeout) {
      super(delegate);
      this.valueOnTimeout = valueOnTimeout;
    }

    /**
     * inner comes from DecorationUtils.FutureDecorator; the cast holds because the only
     * constructor takes a CompletableFuture.
     */
    private CompletableFuture<V> getInner() {
      return (CompletableFuture<V>) inner;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException {
      // completeOnTimeout changes the shared inner future: once the time passes it is completed
      // with valueOnTimeout and a result arriving later is dropped, so later calls also return the
      // fallback. For example, get(50, MILLISECONDS) on a supplier taking 200 ms returns
      // valueOnTimeout after about 50 ms.
      return getInner().completeOnTimeout(valueOnTimeout, timeout, unit).get();
    }

    public static <V> Future<V> execute(Supplier<V> supplier, V valueOnTimeout, boolean interruptOnTimeout) {
      CompletableFuture<V> completableFuture = new CompletableFuture<>();
      // The overridden set and setException copy the supplier's outcome into completableFuture,
      // which is the future the returned adapter reads.
      var futureTask = new FutureTask<V>(supplier::get) {
        @Override
        protected void set(V v) {
          super.set(v);
          completableFuture.complete(v);
        }

        @Override
        protected void setException(Throwable t) {
          super.setException(t);
          completableFuture.completeExceptionally(t);
        }
      };
      // The callback fires on any completion, including the timeout fallback; cancelling with
      // interrupt then interrupts a supplier still running, and does nothing when the task has
      // already finished.
      if (interruptOnTimeout)
        completableFuture.whenComplete((x,y) -> futureTask.cancel(true));
      // Runs through execute on the shared pool; the FutureTask keeps any exception itself, so it
      // does not reach the pool's uncaught handler.
      cachedThreadPool.execute(futureTask);
      return new TimeoutFutureAdapter<>(completableFuture, valueOnTimeout);
    }
  }

  private ExecutionUtils() {
    // Throwing here stops even reflective instantiation of the utility class.
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
