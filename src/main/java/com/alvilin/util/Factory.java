/*
 * Creates and caches one instance per name, taking the class to instantiate from the ENV.config
 * property keyed by that name. The static block registers a cache map only for Spider.
 */
package com.alvilin.util;

import com.alvilin.ENV;
import com.alvilin.spider.Spider;

import java.util.HashMap;
import java.util.Map;

public class Factory {
	public static final Map<Class<?>, Map<String, Object>> classes = new HashMap<Class<?>, Map<String, Object>>();

	static {
		classes.put(Spider.class, new HashMap<String, Object>());
	}

	public static <T> T getInstance(Class<T> base, String spiderName)
	        throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Map<String, Object> map = classes.get(base);
		while (true) {
			Object sp = map.get(spiderName);
			if (sp != null) return base.cast(sp);
			if (map.get(spiderName) == null) {
				// The property value must be a fully qualified class name whose class has an
				// accessible no-argument constructor, which newInstance calls to build the cached
				// object.
				Class<?> spCls = Class.forName(ENV.config.getProperty(spiderName));
				sp = spCls.newInstance();
				map.put(spiderName, sp);
			}
		}
	}
}
