/*
 * Builds plugin jars in a temporary folder at test time, compiling one-line component classes and
 * adding an optional plugin.json, then starts the monitor with a context class loader that sees
 * that folder and checks which beans exist. The cases cover classes listed by name or by className
 * and beanId together with declared packages, a missing class being logged, packages taken from
 * the jar's own classes when plugin.json declares none or is not an object, and listed classes
 * still loading when the loader is not a URLClassLoader. Each start puts the thread's original
 * loader back afterwards.
 */
package com.lc.ibps.cloud.monitor.plugin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lc.ibps.cloud.monitor.MonitorApplication;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

@ExtendWith(OutputCaptureExtension.class)
class PluginObserverTest {

	/**
	 * Classes named in plugin.json: PluginObserver's Class.forName finds them on the test class path.
	 */
	public static class Listed {
	}

	public static class Named {
	}

	@TempDir
	Path dir;

	@Test
	void loadsClassesAndDeclaredPackages(CapturedOutput output) throws Exception {
		// a.jar declares package demo.one, lists Listed by name, Named under bean id "named", and
		// a class that does not exist; it also holds demo.one.One.
		jar("plugins/a.jar", "{\"name\": \"a\", \"packages\": [\"demo.one\"], \"classes\": [\"" + Listed.class.getName()
				+ "\", {\"className\": \"" + Named.class.getName() + "\", \"beanId\": \"named\"}, \"a.Missing\"]}",
				"demo.one.One");
		// b.jar has no plugin.json.
		jar("plugins/b.jar", null, "demo.two.Two");
		try (ConfigurableApplicationContext context = start()) {
			assertNotNull(context.getBean(Listed.class));
			assertEquals(Named.class, context.getBean("named").getClass());
			// "one" is the default bean name Spring gives a scanned class named One.
			assertEquals("demo.one.One", context.getBean("one").getClass().getName());
			// Declared packages take priority: the packages of b.jar's classes are not scanned.
			assertFalse(context.containsBean("two"));
			assertThat(output.getOut()).contains("The class[a.Missing] is not found!");
		}
	}

	@Test
	void scansJarPackagesWhenNoneDeclared() throws Exception {
		jar("plugins/sub/b.jar", null, "demo.two.Two");
		// This plugin.json is an array rather than an object, so its packages and classes are
		// expected to be ignored: Listed gets no bean, while b.jar in the nested sub folder is
		// still found and its package scanned.
		jar("plugins/bad.jar", "[{\"name\": \"bad\", \"packages\": [\"demo.one\"], \"classes\": [\""
				+ Listed.class.getName() + "\"]}]");
		try (ConfigurableApplicationContext context = start()) {
			assertEquals("demo.two.Two", context.getBean("two").getClass().getName());
			assertThat(context.getBeansOfType(Listed.class)).isEmpty();
		}
	}

	@Test
	void loadsListedClassesWhenJarsCannotBeAdded() throws Exception {
		jar("plugins/c.jar", "{\"name\": \"c\", \"classes\": [{\"className\": \"demo.three.Three\", \"beanId\": \"three\"}]}",
				"demo.three.Three");
		try (ConfigurableApplicationContext context = start(true)) {
			// demo.three.Three exists only inside c.jar, so this bean shows the jar's classes were
			// reached although the context loader is not a URLClassLoader.
			assertEquals("demo.three.Three", context.getBean("three").getClass().getName());
		}
	}

	private ConfigurableApplicationContext start() throws IOException {
		return start(false);
	}

	/**
	 * Starts the program with a URLClassLoader, as java -jar does, whose class path holds the
	 * folder with plugins/; or, when plain, with a loader that is not a URLClassLoader, so the jars
	 * cannot be added to it.
	 */
	private ConfigurableApplicationContext start(boolean plain) throws IOException {
		Thread thread = Thread.currentThread();
		ClassLoader original = thread.getContextClassLoader();
		// dir is the class path root, so the plugins/ paths sit under it; the original loader
		// stays the parent so the application's own classes still load.
		ClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, original);
		// The anonymous subclass delegates to loader but is not itself a URLClassLoader.
		thread.setContextClassLoader(plain ? new ClassLoader(loader) {} : loader);
		try {
			return new SpringApplicationBuilder(MonitorApplication.class).run("--com.lc.jvm.meter-registry.enabled=false");
		} finally {
			// Restored in finally, so a failed start does not leave the temporary loader on the
			// thread for later tests.
			thread.setContextClassLoader(original);
		}
	}

	/**
	 * Writes a plugin jar with its plugin.json, when given, and the named classes compiled as
	 * components.
	 */
	private void jar(String name, String pluginJson, String... components) throws IOException {
		Path build = Files.createTempDirectory(dir, "build");
		// Compiles against the jar holding @Component so the generated sources resolve the
		// annotation.
		String classPath = Component.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		for (String component : components) {
			int dot = component.lastIndexOf('.');
			Path source = Files.writeString(build.resolve(component.substring(dot + 1) + ".java"),
					"package " + component.substring(0, dot) + "; @org.springframework.stereotype.Component public class "
							+ component.substring(dot + 1) + " {}");
			// The system compiler returns 0 on success; null streams mean its default input,
			// output and error streams.
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d",
					build.toString(), source.toString()));
			// Deletes the source so only the class file goes into the jar.
			Files.delete(source);
		}
		if (pluginJson != null) {
			Files.writeString(build.resolve("plugin.json"), pluginJson);
		}
		Path jar = dir.resolve(name);
		Files.createDirectories(jar.getParent());
		List<Path> files;
		try (Stream<Path> walk = Files.walk(build)) {
			// Leaves out the build root itself, whose relative path is empty.
			files = walk.filter(file -> !file.equals(build)).collect(Collectors.toList());
		}
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			for (Path file : files) {
				boolean folder = Files.isDirectory(file);
				// Entry names are relative to build, for example demo/one/One.class; folders get a
				// trailing slash, and Files.walk lists each folder before its contents, so folder
				// entries come first.
				out.putNextEntry(new JarEntry(build.relativize(file) + (folder ? "/" : "")));
				if (!folder) {
					Files.copy(file, out);
				}
			}
		}
	}
}
