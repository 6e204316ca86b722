/*
 * Routes a page URL to the spider configured for its site. The site key comes from the URL host
 * and is looked up in tv-spider.conf to get a class name. That class is instantiated on first use
 * and cached, so later calls for the same site reuse the instance.
 */
package com.alvilin.spider.tv;

import com.alvilin.spider.Spider;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class TVSpiderman {
    private static final Map<String, Spider> spiders = new HashMap<>();
    private static Properties config = new Properties();

    static {
        // Read once at class initialisation as UTF-8; an IOException is rethrown unchecked.
        try (InputStreamReader reader = new InputStreamReader(TVSpiderman.class.getResourceAsStream("tv-spider.conf"), "utf-8")) {
            config.load(reader);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONObject fetchItemInfo(String site, String pageUrl) throws Exception {
        return getSpider(site).fetchItemInfo(pageUrl);
    }

    private static Spider getSpider(String site) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        Spider s = spiders.get(site);
        if (s == null) {
            spiders.put(site, s = (Spider)Class.forName(config.getProperty(site)).newInstance());
        }
        return s;
    }

    public static JSONObject fetchItemInfo(String pageUrl) throws Exception {
        return fetchItemInfo(getSite(pageUrl), pageUrl);
    }

    private static String getSite(String pageUrl) {
        pageUrl = pageUrl.substring(pageUrl.indexOf("//")).substring(2);
        pageUrl = pageUrl.substring(0, pageUrl.indexOf("/")).replaceFirst("\\w*\\.", "");
        return pageUrl;
    }

}
