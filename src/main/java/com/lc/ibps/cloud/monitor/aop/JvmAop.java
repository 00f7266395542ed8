/*
 * Advises every public method of any type in a provider package under com.lc.ibps, calling
 * JvmUtil.jvm() both before and after it, but only while property aop.jvm.open is true.
 */
package com.lc.ibps.cloud.monitor.aop;

import com.lc.ibps.cloud.monitor.utils.JvmUtil;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class JvmAop {

	@Autowired
	private Environment env;

	/**
	 * Null until the first advised call, then the cached flag for the bean's life.
	 */
	private Boolean isOpen = null;

	@Pointcut("execution(public * com.lc.ibps..*.provider..*.*(..))")
	public void beforeCut(){
	}

	@Pointcut("execution(public * com.lc.ibps..*.provider..*.*(..))")
	public void afterCut(){
	}

	@Before("beforeCut()")
	public void doBefore(final JoinPoint joinPoint) {
		if (!isOpen()){
			return;
		}

		JvmUtil.jvm();
	}

	@After("afterCut()")
	public void doAfter(final JoinPoint joinPoint) {
		if (!isOpen()){
			return;
		}

		JvmUtil.jvm();
	}

	private boolean isOpen(){
		if (isOpen == null){
			// Read only once, so later changes to aop.jvm.open are not seen; a missing property
			// counts as false.
			String open = env.getProperty("aop.jvm.open", "false");
			isOpen = Boolean.valueOf(open);
		}
		return isOpen;
	}
}
