/*
 * On the same provider-method pointcut, calls SigarUtil's cpu, disk and memory methods, in that
 * order, before and after each call, but only while property aop.sigar.open is true. Both advices
 * run through monitor(), which logs any Exception so that it does not reach the advised method.
 */
package com.lc.ibps.cloud.monitor.aop;

import com.lc.ibps.cloud.monitor.utils.SigarUtil;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class SigarAop {

	private static Logger logger = LoggerFactory.getLogger(SigarAop.class);

	@Autowired
	private Environment env;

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

		monitor();
	}

	@After("afterCut()")
	public void doAfter(final JoinPoint joinPoint) {
		if (!isOpen()){
			return;
		}

		monitor();
	}

	private boolean isOpen(){
		if (isOpen == null){
			// Cached after the first read; any value other than "true", ignoring case, turns the
			// advice off.
			String open = env.getProperty("aop.sigar.open", "false");
			isOpen = Boolean.valueOf(open);
		}
		return isOpen;
	}

	private void monitor(){
		// An exception in cpu() skips disk() and memory() for that call.
		try {
			SigarUtil.cpu();
			SigarUtil.disk();
			SigarUtil.memory();
		} catch(Exception e){
			logger.error("monitor error:", e);
		}
	}
}
