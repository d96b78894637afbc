/*
 * Routes scheduler lookups through optional hooks. callScheduler either calls the supplied
 * Callable directly or hands it to schedulerHook. applyResultHook passes an existing p through
 * resultHook when one is set. With no hooks set, each returns what the caller supplied or what the
 * Callable produced. A Throwable from a hook or Callable is passed to b.a and the result is
 * rethrown, and null inputs or null Callable results raise NullPointerException.
 */
package sdk.pendo.io.scheduler;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.concurrent.Callable;

import sdk.pendo.io.c6.b;
import sdk.pendo.io.d6.h;
import sdk.pendo.io.x5.p;

@Instrumented
public final class SchedulerHooks {
  /**
   * Both hooks are volatile, and callers copy each into a local once, so the null check and the
   * call use the same hook.
   */
  private static volatile h<Callable<p>, p> schedulerHook;
  private static volatile h<p, p> resultHook;

  public static <T, R> R applyHook(h<T, R> hook, T param) {
    try {
      return hook.apply(param);
    } catch (Throwable t) {
      throw b.a(t);
    }
  }

  public static p callScheduler(Callable<p> defaultScheduler) {
      if (defaultScheduler == null) throw new NullPointerException("scheduler == null");
      // Single read of the volatile field. A hook set or cleared after this line does not affect
      // this call.
      h<Callable<p>, p> f = schedulerHook;
      if (f == null) {
          return callSchedulerDirect(defaultScheduler);
      }
      return applyCallableHook(f, defaultScheduler);
  }

  public static p applyCallableHook(h<Callable<p>, p> hook, Callable<p> scheduler) {
      p scheduler0 = applyHook(hook, scheduler);
      if (scheduler0 == null) {
          throw new NullPointerException("Scheduler Callable returned null");
      }
      return scheduler0;
  }

  public static p callSchedulerDirect(Callable<p> scheduler) {
      try {
          p call = scheduler.call();
          if (call == null) {
              throw new NullPointerException("Scheduler Callable returned null");
          }
          return call;
      } catch (Throwable t) {
          // The NullPointerException thrown above for a null result is also caught here and goes
          // through b.a like any other failure.
          throw b.a(t);
      }
  }

  public static p applyResultHook(p scheduler) {
      if (scheduler == null) throw new NullPointerException("scheduler == null");
      h<p, p> f = resultHook;
      if (f == null) return scheduler;
      return applyHook(f, scheduler);
  }
}
