/*
 * Holds the Spring application context in a static field once Spring hands it over, so static
 * callers can read environment properties, scan or register beans in the running context and look
 * beans up. Every method except getApplicationClientIp reads that field, so they work only after
 * Spring has created this component and called setApplicationContext; before that the field is
 * null and they throw NullPointerException.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.net.NetUtil;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.stereotype.Component;

/**
 * <pre>
 * 描述： 运行环境工具类，持有应用上下文。
 * </pre>
 */
@Component
public class EnvUtil implements ApplicationContextAware {

	private static GenericApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// The cast requires a GenericApplicationContext, which the registerBean calls and the
		// scanner's registry need; any other context type throws ClassCastException here.
		context = (GenericApplicationContext) applicationContext;
	}

	public static String getApplicationName() {
		// Returns null when the property is not set.
		return context.getEnvironment().getProperty("spring.application.name");
	}

	/**
	 * This machine's address.
	 */
	public static String getApplicationClientIp() {
		return NetUtil.getLocalhostStr();
	}

	public static String getServerPort() {
		return context.getEnvironment().getProperty("server.port");
	}

	/**
	 * Scans the packages on the class path for components and registers them in the running
	 * context.
	 */
	public static void scanBeans(String... packages) {
		new ClassPathBeanDefinitionScanner(context).scan(packages);
	}

	/**
	 * Registers the class under its class name.
	 */
	public static void registerBean(Class<?> clazz) {
		context.registerBean(clazz);
	}

	public static void registerBean(String beanId, Class<?> clazz) {
		context.registerBean(beanId, clazz);
	}

	public static <T> T getBean(Class<T> clazz) {
		return context.getBean(clazz);
	}
}
