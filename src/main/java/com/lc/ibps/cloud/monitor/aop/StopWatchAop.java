/*
 * Times each public provider method while property aop.stopwatch.open is true, and logs its
 * class-qualified name and elapsed milliseconds at debug level. doAround starts a StopWatch and
 * stores it in a thread-local. removeLocal stops it, logs it and clears it, and it is called from
 * doAround on a normal return or from doAfterThrowing on failure. A nested provider call on the
 * same thread overwrites the thread-local, so the outer watch is saved first and put back
 * afterwards.
 */
package com.lc.ibps.cloud.monitor.aop;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Aspect
@Component
public class StopWatchAop {

	private static Logger logger = LoggerFactory.getLogger(StopWatchAop.class);

	private ThreadLocal<StopWatch> localWatch = new TransmittableThreadLocal<>();

	@Autowired
	private Environment env;

	private Boolean isOpen = null;

	@Pointcut("execution(public * com.lc.ibps..*.provider..*.*(..))")
	public void aroundCut(){
	}

	@Around("aroundCut()")
	public Object doAround(final ProceedingJoinPoint joinPoint) throws Throwable {
		Object retVal = null;
		// The watch of an outer provider call on this thread, put back once this call ends.
		StopWatch outerWatch = localWatch.get();

		if (isOpen()){
			// The task name is the declaring class plus method name, e.g.
			// com.lc.ibps.demo.provider.UserProvider.save.
			String method = getMethod(joinPoint);
			StopWatch watch = new StopWatch();
			watch.start(method);
			localWatch.set(watch);
		}
		// If proceed throws, the remove call below is skipped; doAfterThrowing then stops and
		// clears the watch instead, and the outer watch is put back either way.
		try {
			retVal = joinPoint.proceed();

			removeLocal();
		} finally {
			if (null != outerWatch){
				localWatch.set(outerWatch);
			}
		}

		return retVal;

	}

	@AfterThrowing(pointcut = "aroundCut()", throwing = "e")
	public void doAfterThrowing(JoinPoint joinPoint, Throwable e) {
		removeLocal();
	}

	private void removeLocal(){
		if (isOpen()){
			StopWatch watch = localWatch.get();
			// A missing or already stopped watch is only logged, not treated as an error.
			if (null != watch && watch.isRunning()){
				watch.stop();
				if (logger.isDebugEnabled()){
					logger.debug("== {} used {} ms.", watch.getLastTaskName(), watch.getLastTaskTimeMillis());
				}
			} else {
				if (logger.isDebugEnabled()){
					logger.debug("watch is null.");
				}
			}
			// The thread-local is cleared in both branches; doAround's finally then restores any
			// outer watch.
			localWatch.remove();
		}
	}

	private boolean isOpen(){
		if (isOpen == null){
			String open = env.getProperty("aop.stopwatch.open", "false");
			isOpen = Boolean.valueOf(open);
		}
		return isOpen;
	}

	private String getMethod(JoinPoint joinPoint) {
		// The cast holds because an execution pointcut matches only methods.
		final MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
		final Method method = methodSignature.getMethod();
		final String className = method.getDeclaringClass().getName();
		StringBuilder builder = new StringBuilder();
		builder.append(className).append(".").append(method.getName());
		return builder.toString();
	}

}
