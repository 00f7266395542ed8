/*
 * Discovers plugin jars under the plugins path when the component is constructed and turns them
 * into Spring beans through EnvUtil. For each jar, it adds the jar to the context class loader and
 * records its URL. It also collects the class names and packages declared in its root plugin.json,
 * and the package of every .class entry. Once every jar has been read, it scans packages for beans
 * and loads each declared class. Declared classes are registered either by type or under a given
 * bean id. Loading runs at most once per instance through the loaded flag, and reloadPlugin
 * bypasses that flag for explicit jar lists.
 */
package com.lc.ibps.cloud.monitor.plugin;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * <pre>
 * 描述： 插件观察者
 * </pre>
 */
@Component
@DependsOn("envUtil")
public class PluginObserver {
	/**
	 * LOG
	 */
	private final static Logger logger = LoggerFactory.getLogger(PluginObserver.class);

	/**
	 * 插件包地址。
	 */
	private static final String PLUGIN_DIR = "plugins";
	/**
	 * 在插件包中，插件配置文件。
	 */
	private static final String PLUGIN_JSON = "plugin.json";
	/**
	 * 插件名称。
	 */
	private static final String PLUGIN_NAME = "name";
	/**
	 * 插件的类列表。
	 */
	private static final String PLUGIN_CLASSES = "classes";

	/**
	 * 插件的包列表。
	 */
	private static final String PLUGIN_PACKAGES = "packages";

	/**
	 * 记录插件是否已加载。
	 */
	private AtomicBoolean loaded = new AtomicBoolean(false);

	/**
	 * Loading happens during construction, so EnvUtil must already be usable here; the DependsOn
	 * on envUtil orders the bean creation for that.
	 */
	public PluginObserver() {
		init();
	}

	/**
	 * 初始化插件。
	 */
	protected void init() {
		// Only the first call on an instance flips the flag and loads; every later init call
		// returns at once, so plugins are not registered twice.
		if (!loaded.compareAndSet(false, true)) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Starting to load the ibps plugin.");
		}

		loadPlugin();

		if (logger.isDebugEnabled()) {
			logger.debug("Finishing of load the ibps plugin.");
		}
	}

	/**
	 * 加载插件
	 */
	private File loadPlugin() {
		// The directory is searched recursively by loopFiles, so jars in nested subfolders of
		// plugins are loaded too; a missing directory leads to an empty list and the list overload
		// returns early.
		File pluginDirFile = FileUtil.file(PLUGIN_DIR);
		// 初始化在 plugins 目录下的所有插件。
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Only the file name suffix is checked, so any file ending in .jar is treated as a
				// plugin regardless of content.
				return pathname.getName().endsWith(".jar");
			}
		};

		// 转换为 File
		List<File> pluginJars = FileUtil.loopFiles(pluginDirFile, fileFilter);

		// 插件加载
		loadPlugin(pluginJars);

		return pluginDirFile;
	}

	/**
	 * 加载插件
	 *
	 * @param pluginJars
	 */
	protected void loadPlugin(File... pluginJars) {
		// Wraps the array as a fixed-size list so both entry points share one loading path.
		loadPlugin(Arrays.asList(pluginJars));
	}

	/**
	 * 加载插件
	 *
	 * @param pluginJars
	 */
	protected void loadPlugin(List<File> pluginJars) {
		// An empty or null jar list does nothing, so no class loader is created and no scan runs.
		if (BeanUtils.isEmpty(pluginJars)) {
			return;
		}

		// 准备参数
		URL[] urls = new URL[pluginJars.size()];

		// Entries are kept as Object because plugin.json may list either plain class name strings
		// or objects with className and beanId.
		List<Object> classNames = new ArrayList<>();

		List<Class<?>> classes = new ArrayList<>();
		// Bean扫描的包
		Set<String> packages = new HashSet<>();

		// Holds the package of every .class entry in every jar; used only when no jar declares
		// packages.
		Set<String> packagesFromJars = new HashSet<>();

		// Fills urls, classNames, packages and packagesFromJars in one pass per jar; the URL array
		// index matches the jar's position in the list.
		transferUrlsAndClassNames(pluginJars, urls, classNames, packages, packagesFromJars);

		// 以当前线程的上下文 classLoader 作为父 classLoader。
		URLClassLoader classLoader = null;

		// Scanning must run before explicit registration, and any exception aborts the remaining
		// steps for every jar in this batch but is only logged.
		try {
			// 类载入
			classLoader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
			// bean扫描。
			scanBeans(packages, packagesFromJars);
			// bean注册。
			registerClasses(classNames, classLoader, classes);

			// bean加载
			loggerClasses(classes);
		} catch (Exception e) {
			logger.error("{}", e.getMessage(), e);
		} finally {
			// The loader is closed after registration, so classes it defines have already been
			// loaded with Class.forName before this point.
			if (null != classLoader) {
				try {
					classLoader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * bean扫描。
	 *
	 * @param packages
	 */
	private void scanBeans(Set<String> packages, Set<String> packagesFromJars) {
		Set<String> realPackages = new HashSet<>();

		// Declared packages win over discovered ones for the whole batch: if jar A declares
		// ["p.a"] and jar B declares none, only p.a is scanned and B's class packages are ignored.
		if (BeanUtils.isNotEmpty(packages)) {
			realPackages.addAll(packages);
		} else {
			packagesFromJars = matchPackages(packagesFromJars);
			realPackages.addAll(packagesFromJars);
		}
		EnvUtil.scanBeans(realPackages.toArray(new String[0]));
	}

	/**
	 * Returns a copy of the given set with the same members; no filtering is applied.
	 */
	private Set<String> matchPackages(Set<String> packages) {
		Set<String> s = new HashSet<>();
		s.addAll(packages);
		return s;
	}

	/**
	 * 解析相应的jar中的插件配置文件
	 *
	 * @param pluginJars
	 * @param urls
	 * @param classNames
	 */
	private void transferUrlsAndClassNames(List<File> pluginJars, URL[] urls, List<Object> classNames,
										   Set<String> packages, Set<String> packagesFromJars) {
		// An index loop is used so the jar at position i fills urls[i] in transferUrls.
		for (int i = 0; i < pluginJars.size(); i++) {
			File pluginJar = pluginJars.get(i);

			// 添加 classpath
			addUrl(pluginJar);

			// 解析 对应 classNames
			transferClassNames(pluginJar, classNames);

			// 解析 对应 packages
			transferPackages(pluginJar, packages);

			// 解析 url
			transferUrls(urls, i, pluginJar);

			// 读取所有class文件
			transferPackagesFromJars(pluginJar, packagesFromJars);
		}
	}

	/**
	 * 将jar加入到Classpath中去
	 *
	 * @param pluginJar
	 */
	private void addUrl(File pluginJar) {
		// 添加classpath。
		Method method = null;
		try {
			// addURL is protected on URLClassLoader, so it is reached by reflection to append the
			// jar to the running application's class loader.
			method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);

			// 获取标记，判断权限。
			boolean accessible = method.isAccessible();
			try {
				if (!accessible) {
					// 设置权限。
					method.setAccessible(true);
				}
				// 获取类加载器：Spring Boot 启动器运行应用所用的上下文类加载器。
				URLClassLoader classLoader = (URLClassLoader) Thread.currentThread().getContextClassLoader();

				// The context class loader is cast to URLClassLoader; if the cast or the invoke
				// fails, the warning is logged and this jar just isn't added there.
				URL url = pluginJar.toURI().toURL();
				// 加载到classLoader中。
				method.invoke(classLoader, url);
			} catch (Exception e) {
				logger.warn("{}", e.getMessage());
			} finally {
				// 恢复权限。
				method.setAccessible(accessible);
			}
		} catch (NoSuchMethodException | SecurityException e1) {
			logger.warn("{}", e1.getMessage());
		}
	}

	/**
	 * 读取插件jar包的路径
	 *
	 * @param urls
	 * @param i
	 * @param pluginJar
	 */
	private void transferUrls(URL[] urls, int i, File pluginJar) {
		try {
			// On a malformed URL the slot urls[i] stays null and the loop continues with the next
			// jar.
			urls[i] = pluginJar.toURI().toURL();
		} catch (MalformedURLException e) {
			logger.warn("Plugin jar load failed! cause is {}", e.getMessage());
			return;
		}
	}

	/**
	 * 读取插件jar包的内容，其中会有 plugin.json 文件，需要解析它的内容
	 *
	 * @param pluginJar
	 * @param classNames
	 */
	private void transferClassNames(File pluginJar, List<Object> classNames) {
		JarFile pluginJarFile = null;
		String pluginJsonString = "";
		try {
			pluginJarFile = new JarFile(pluginJar);
			// The jar is opened separately here and again in transferPackages and
			// transferPackagesFromJars, so plugin.json is parsed twice per jar.
			pluginJsonString = readPluginJsonContent(pluginJsonString, pluginJarFile);

			// A jar with no plugin.json yields a blank string and contributes no class names,
			// without any warning.
			if (StringUtil.isNotBlank(pluginJsonString)) {
				transferPlugin(classNames, pluginJsonString, pluginJarFile);
			}
		} catch (IOException e) {
			// Any IOException, including an unreadable jar, is reported with this JSON message and
			// the jar is skipped for class names only.
			logger.warn("The plugin data of {} is not a json object string.", pluginJar.getPath());
			return;
		} finally {
			IoUtil.close(pluginJarFile);
		}
	}

	/**
	 * 读取插件jar包的内容，其中会有 plugin.json 文件，需要解析它的内容
	 *
	 * @param pluginJar
	 * @param packages
	 */
	private void transferPackages(File pluginJar, Set<String> packages) {

		JarFile pluginJarFile = null;
		String pluginJsonString = "";

		try {
			pluginJarFile = new JarFile(pluginJar);
			// Same reading as transferClassNames, but feeds the packages overload of
			// transferPlugin.
			pluginJsonString = readPluginJsonContent(pluginJsonString, pluginJarFile);

			if (StringUtil.isNotBlank(pluginJsonString)) {
				transferPlugin(packages, pluginJsonString, pluginJarFile);
			}
		} catch (IOException e) {
			logger.warn("The plugin data of {} is not a json object string.", pluginJar.getPath());
			return;
		} finally {
			IoUtil.close(pluginJarFile);
		}
	}

	/**
	 * 读取插件jar包的内容
	 *
	 * @param pluginJar
	 * @param packages
	 */
	private void transferPackagesFromJars(File pluginJar, Set<String> packages) {

		JarFile pluginJarFile = null;
		Set<String> pluginPackages = null;

		try {
			pluginJarFile = new JarFile(pluginJar);
			pluginPackages = readPluginPackages(pluginJarFile);

			// Every jar that opens adds its class packages here, whether or not it also declares
			// packages.
			packages.addAll(pluginPackages);
		} catch (IOException e) {
			logger.warn("The plugin data of {} is not a json object string.", pluginJar.getPath());
			return;
		} finally {
			IoUtil.close(pluginJarFile);
		}
	}

	/**
	 * 从jar包中读取全部class所在的包名
	 *
	 * @param pluginJarFile
	 * @return
	 * @throws IOException
	 */
	private Set<String> readPluginPackages(JarFile pluginJarFile) throws IOException {
		JarEntry jarEntry;
		String innerPath;

		Set<String> pluginPackages = new HashSet<>();

		for (Enumeration<JarEntry> entries = pluginJarFile.entries(); entries.hasMoreElements(); ) {
			jarEntry = entries.nextElement();
			innerPath = jarEntry.getName();

			// Directories, resources and plugin.json are skipped; only class entries define
			// packages.
			if (!innerPath.endsWith(".class")) {
				continue;
			}

			// For an entry com/x/y/Foo.class this gives four segments; dropping the last leaves
			// com, x, y, joined below as com.x.y.
			String[] array = innerPath.split("/");

			// Entry names are never split into zero segments here, so the length is at least one
			// and the copy below cannot go out of range.
			String[] packageArray = new String[array.length - 1];
			// 过滤去class类名。
			System.arraycopy(array, 0, packageArray, 0, packageArray.length);

			// A class at the jar root gives an empty segment list, so an empty package name is
			// added to the set.
			pluginPackages.add(String.join(".", packageArray));
		}

		return pluginPackages;
	}

	/**
	 * 解析bean对象字符串
	 *
	 * @param classNames
	 * @param pluginJsonString
	 * @param pluginJarFile
	 */
	@SuppressWarnings("unchecked")
	private void transferPlugin(List<Object> classNames, String pluginJsonString, JarFile pluginJarFile) {
		// Only a JSON object is accepted; an array or scalar at the top level is logged and
		// ignored.
		if (JacksonUtil.isNotJsonObject(pluginJsonString)) {
			logger.warn("The plugin data of {} is not a json object string.", pluginJarFile.getName());
			return;
		}

		Map<String, Object> pluginMap = JacksonUtil.toMap(pluginJsonString);
		// Both name and classes must be present, though the name value is otherwise unused here.
		if (!pluginMap.containsKey(PLUGIN_NAME) || !pluginMap.containsKey(PLUGIN_CLASSES)) {
			logger.warn("The plugin data of {} has not the attribue of 'name' or '{}'.", pluginJarFile.getName(),
					PLUGIN_CLASSES);
			return;
		}

		// 获取插件中的bean 类名。
		Object classes = pluginMap.get(PLUGIN_CLASSES);

		// classes must parse to a JSON array; a single string or object is rejected with a
		// warning.
		if (!(classes instanceof List)) {
			logger.warn("The plugin data of {} has not the array attribue of '{}'.", pluginJarFile.getName(),
					PLUGIN_CLASSES);
			return;
		}

		List<Object> classesList = (List<Object>) classes;
		// Elements are appended unchecked; registerClasses later sorts them into strings, maps and
		// ignored other types.
		classNames.addAll(classesList);
	}

	@SuppressWarnings("unchecked")
	private void transferPlugin(Set<String> packages, String pluginJsonString, JarFile pluginJarFile) {
		if (JacksonUtil.isNotJsonObject(pluginJsonString)) {
			logger.warn("The plugin data of {} is not a json object string.", pluginJarFile.getName());
			return;
		}

		Map<String, Object> pluginMap = JacksonUtil.toMap(pluginJsonString);
		// A plugin.json without packages is normal here: the jar then simply adds nothing to the
		// declared package set.
		if (!pluginMap.containsKey(PLUGIN_NAME) || !pluginMap.containsKey(PLUGIN_PACKAGES)) {
			logger.warn("The plugin data of {} has not the attribue of 'name' or '{}'.", pluginJarFile.getName(),
					PLUGIN_PACKAGES);
			return;
		}

		// 获取插件中的包列表。
		Object packagesObject = pluginMap.get(PLUGIN_PACKAGES);

		if (!(packagesObject instanceof List)) {
			logger.warn("The plugin data of {} has not the array attribue of '{}'.", pluginJarFile.getName(),
					PLUGIN_PACKAGES);
			return;
		}

		// The cast does not check element types, so non-string entries reach the scan as they are.
		List<String> packageList = (List<String>) packagesObject;
		packages.addAll(packageList);
	}

	/**
	 * 读取插件jar包中的 plugin.json 文件的内容
	 *
	 * @param pluginJsonString
	 * @param pluginJarFile
	 * @return
	 * @throws IOException
	 */
	private String readPluginJsonContent(String pluginJsonString, JarFile pluginJarFile) throws IOException {

		JarEntry jarEntry;
		String innerPath;
		for (Enumeration<JarEntry> entries = pluginJarFile.entries(); entries.hasMoreElements(); ) {
			jarEntry = entries.nextElement();

			innerPath = jarEntry.getName();

			// The name must match exactly, so only a plugin.json at the jar root is read, not one
			// in a subfolder.
			if (!PLUGIN_JSON.equals(innerPath)) {
				continue;
			}
			InputStream inputStream = pluginJarFile.getInputStream(jarEntry);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

			String line = "";
			// Each line is appended through StringUtil.build onto the accumulated string, starting
			// from the passed-in value.
			while ((line = bufferedReader.readLine()) != null) {
				pluginJsonString = StringUtil.build(pluginJsonString, line);
			}
			// Stops at the first matching entry, so a later duplicate plugin.json entry is never
			// read.
			break;
		}
		return pluginJsonString;
	}

	/**
	 * 注册相应的类
	 *
	 * @param classNames
	 * @param classLoader
	 * @param classes
	 */
	@SuppressWarnings("unchecked")
	private void registerClasses(List<Object> classNames, URLClassLoader classLoader, List<Class<?>> classes) {
		// With no declared class names nothing is registered, and only the earlier package scan
		// contributes beans.
		if (BeanUtils.isEmpty(classNames)) {
			return;
		}
		for (Object className : classNames) {
			if (logger.isDebugEnabled()) {
				logger.debug("Starting ot load class[{}]", className);
			}
			try {
				// Class.forName with initialize true runs each class's static initializers while
				// loading through the plugin loader.
				if (className instanceof String) {
					Class<?> clazz = Class.forName(className.toString(), true, classLoader);
					classes.add(clazz);
					// 注入bean。
					EnvUtil.registerBean(clazz);
				} else if (className instanceof Map) {
					Map<String, Object> classMap = (Map<String, Object>) className;
					// A map entry needs both className and beanId keys; the class is registered
					// under that bean id instead of a derived name.
					Class<?> clazz = Class.forName(classMap.get("className").toString(), true, classLoader);
					classes.add(clazz);
					// 注入bean。
					EnvUtil.registerBean(classMap.get("beanId").toString(), clazz);
				}
			} catch (ClassNotFoundException e) {
				// A missing class is logged and skipped so the remaining names still register.
				logger.warn("The class[{}] is not found!", className);
				continue;
			}
		}
	}

	/**
	 * 输出调试信息
	 *
	 * @param classes
	 */
	private void loggerClasses(List<Class<?>> classes) {
		if (BeanUtils.isEmpty(classes)) {
			return;
		}

		for (Class<?> clazz : classes) {
			// Fetching each bean forces its creation even when debug logging is off.
			Object bean = EnvUtil.getBean(clazz);
			if (logger.isDebugEnabled()) {
				logger.debug("The class[{}] bean is {}", clazz.getName(), bean);
			}

		}
	}

	/**
	 * 重新加载
	 *
	 * @param pluginJars
	 */
	protected void reloadPlugin(File... pluginJars) {
		// Wraps the array and goes to the list overload.
		reloadPlugin(Arrays.asList(pluginJars));
	}

	/**
	 * 重新加载
	 *
	 * @param pluginJars
	 */
	protected void reloadPlugin(List<File> pluginJars) {
		// Unlike init, this skips the loaded flag, so the given jars are loaded again each time it
		// is called.
		loadPlugin(pluginJars);
	}
}
