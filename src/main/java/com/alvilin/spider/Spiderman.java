/*
 * Routes crawl work to site-specific classes: the site is cut from a URL, and a key built from the
 * category and site picks a scanner, spider or preprocessor class named in ENV.config. Each
 * instance is created by reflection on first use and cached for the process, so a single instance
 * serves every thread. Item fetches run a spider and then the category's preprocessor, and report
 * failures to CIA before rethrowing them. Batch methods spread per-URL fetches over a fixed pool
 * of crawler.threads threads and return results in input order, with null where a fetch failed.
 */
package com.alvilin.spider;

import com.alvilin.ENV;
import com.alvilin.cia.CIA;
import com.alvilin.log.Log;
import com.alvilin.preprocess.Preprocessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class Spiderman {
	
	/**
	 * Caches of spiders, scanners and preprocessors, each keyed by the configuration key that
	 * names its class.
	 */
	private static final Map<String, Spider> spiders = new ConcurrentHashMap<String, Spider>();
	private static final Map<String, Scanner> scanners = new HashMap<String, Scanner>();
	private static final Map<String, Preprocessor> preprocs = new ConcurrentHashMap<String, Preprocessor>();
	/**
	 * Pool size for every batch fetch, read from crawler.threads, default 10.
	 */
	private static final int MAX_SPIDERS;
	
	static {
	    String strMaxSpiders = ENV.config.getProperty("crawler.threads", "10");
	    try{
	        MAX_SPIDERS = Integer.parseInt(strMaxSpiders);
	    }catch(NumberFormatException e){
	        Log.e("invalid configuration for max crawler threads!");
	        throw new RuntimeException(e);
	    }
	}
	
	public static JSONArray scan (String categoryType, String scanUrl) throws Exception {
		return scan(categoryType, getSite(scanUrl), scanUrl);
	}
	
	private static JSONArray scan (String categoryType, String site, String scanUrl) throws Exception {
		return getScanner(categoryType, site).scan(scanUrl);
	}
	
	private static Scanner getScanner(String categoryType, String site) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// The key is the category, the site and the suffix scanner joined by dots; the spider key
		// below has no suffix, and the preprocessor key is the bare category.
		String key = categoryType + "." + site + ".scanner";
		Scanner sc;
		// The loop re-reads the map after the locked insert so that sc is assigned, and the
		// re-check under the lock keeps two threads from both creating an instance.
		while ((sc = scanners.get(key)) == null) {
			//double lock check
			synchronized(scanners) {
				if (scanners.get(key) == null) scanners.put(key, 
						(Scanner)Class.forName(ENV.config.getProperty(key)).newInstance());
			}
		}
		return sc;
	}
	
	/**
	 * The preprocessor is looked up before the fetch, so a missing preprocessor setting fails
	 * before any page is requested; any exception goes to CIA.failHandle with the category and URL
	 * and is then rethrown unchanged.
	 */
	public static JSONObject fetchItemInfo(String categoryType, String site, String itemUrl) throws Exception {
		try {
			Preprocessor proc = getPreprocer(categoryType);
			JSONObject item = getSpider(categoryType, site).fetchItemInfo(itemUrl);
			return proc.preproc(item);
		} catch (Exception e) {
			CIA.failHandle(categoryType, itemUrl, e);
	    	throw e;
		}
	}
	
	private static Preprocessor getPreprocer(String categoryType) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		String key = categoryType;
		Preprocessor preprocer;
		while ((preprocer = preprocs.get(key)) == null) {
			//double lock check
			synchronized(preprocs) {
				if (preprocs.get(key) == null) preprocs.put(key, 
						(Preprocessor)getPreprocessorClass(key).newInstance());
			}
		}
		return preprocer;
	}
	
	private static Class<?> getPreprocessorClass(String key) throws ClassNotFoundException {
		return Class.forName(ENV.config.getProperty(key));
	}
	
	private static Spider getSpider(String categoryType, String site) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException {
		String key = categoryType + "." + site;
		Spider spider;
		while ((spider = spiders.get(key)) == null) {
			//double lock check
			synchronized(spiders) {
				if (spiders.get(key) == null) spiders.put(key, 
						(Spider)Class.forName(ENV.config.getProperty(key)).newInstance());
				
			}
		}
		return spider;
	}

	public static JSONObject fetchItemInfo(final String categoryType, String itemUrl) throws Exception {
		return fetchItemInfo(categoryType, getSite(itemUrl), itemUrl);
	}
	
	public static String fetchItemInfoToString(final String categoryType, String itemUrl) throws Exception {
		JSONObject itemInfo = fetchItemInfo(categoryType, itemUrl);
		// index_page is set to the item URL itself before formatting, overwriting any value the
		// spider or preprocessor produced.
		itemInfo.put("index_page", itemUrl);
		return CIA.format4Hadoop(categoryType, itemInfo).toString();
	}
	
	/**
	 * Manual run that prints the formatted record for one hard-coded series page.
	 */
	public static void main(String[] args) throws Exception{
		System.out.println(fetchItemInfoToString("dianshis", "http://www.youku.com/show_page/id_zb49c40ba318911e38b3f.html"));
	}

	public static String getSite(String scanUrl) throws Exception {
		//获取网站域名（去掉第一级子域名），包括端口号
		try {
			String site;
			if(scanUrl.startsWith("http://")){//协议头http://
				String rest = scanUrl.substring(7);
				// With no slash after the host, indexOf returns -1, so substring throws and the
				// catch logs the URL and rethrows.
				site = rest.substring(0, rest.indexOf("/"));
			}else if(scanUrl.startsWith("https://")){//协议头https://
				String rest = scanUrl.substring(8);
				site = rest.substring(0, rest.indexOf("/"));
			}else{
				throw new Exception(scanUrl + " format error!!!");
			}
			// Only the first label is dropped, and only when there are three or more: a.b.com
			// gives b.com, a.b.c.com gives b.c.com, b.com stays whole, and a port stays on the
			// last label.
			String[] arr = site.split("\\.");
			if (arr.length > 2) {
				site = arr[1];
				for (int i = 2;i < arr.length;i++) {
					site += ("." + arr[i]);
				}
			}
			return site;
		}catch (Exception e) {
			Log.d(scanUrl + " ---> format error!");
			throw e;
		}
	}
	
	public static List<JSONObject> fetchItemsInfo(final String categoryType, final String[] itemUrls) throws InterruptedException, ExecutionException {
		// Results follow itemUrls order; a task that threw is recorded as null, while an
		// interrupted wait propagates.
		List<JSONObject> rv = new ArrayList<JSONObject>(itemUrls.length);
		for (Future<JSONObject> future : futureFetchItemsInfo(categoryType, itemUrls)) {
			try {
				rv.add(future.get());
			} catch (ExecutionException e) {
				rv.add(null);
			}
		}
		return rv;
	}
		
	public static List<Future<JSONObject>> futureFetchItemsInfo(final String categoryType, final String[] itemUrls) throws InterruptedException, ExecutionException {
        // A fresh pool is created per call; invokeAll blocks until every task is done, so shutting
        // down right after it, or after it is interrupted, loses nothing.
        ExecutorService pool = Executors.newFixedThreadPool(MAX_SPIDERS);
        List<Callable<JSONObject>> tasks = new ArrayList<Callable<JSONObject>>(itemUrls.length);
        for (final String itemUrl : itemUrls){
            tasks.add(new Callable<JSONObject>(){
                @Override
                public JSONObject call() throws Exception {
                	return fetchItemInfo(categoryType, itemUrl);
                }
            });
        }
        try {
            // invokeAll returns one completed future per task, in task order.
            return pool.invokeAll(tasks);
        } finally {
            pool.shutdown();
        }
	}
	
	public static ResultSet pFetchItemsInfo(String categoryType, String[] itemUrls) throws InterruptedException,
			ExecutionException {
		return new ResultSet(futureFetchItemsInfo(categoryType, itemUrls));
	}
	
	/**
	 * Takes the first episode whose source contains the item's site, and uses that site string as
	 * the spider's site key; with no match the spider receives null.
	 */
	public static String fetchIndexUrl(String categoryType, JSONObject item) throws Exception {
		String rv = null;
		JSONArray episodes = item.getJSONArray("episodes");
		String site = item.getString("site");
		for (int i = 0, length = episodes.length(); i < length; ++i) {
			String source = episodes.getJSONObject(i).getString("source");
			if (source.contains(site)) {
				rv = source;
				break;
			}
		}
		return getSpider(categoryType, site).fetchIndexUrl(rv);
	}

	public static String fetchIndexUrl(final String categoryType,
			final String itemUrl) throws InstantiationException, IllegalAccessException, ClassNotFoundException, Exception {
		return getSpider(categoryType, getSite(itemUrl)).fetchIndexUrl(itemUrl);
	}
	
	public static List<Future<String>> futureFetchIndexUrls (final String categoryType, final String[] itemUrls) throws InterruptedException {
        // Same per-call pool as futureFetchItemsInfo: invokeAll waits for every task before
        // shutdown.
        ExecutorService pool = Executors.newFixedThreadPool(MAX_SPIDERS);
        List<Callable<String>> tasks = new ArrayList<Callable<String>>(itemUrls.length);
        for (final String itemUrl : itemUrls){
            tasks.add(new Callable<String>(){
                @Override
                public String call() throws Exception {
                	return fetchIndexUrl(categoryType,itemUrl);
                }
            });
        }
        try {	        
	        return pool.invokeAll(tasks);
        }finally{
	        pool.shutdown();
        }
	}
	
	public static List<String> fetchIndexUrls(final String categoryType, final String[] itemUrls) throws InterruptedException, ExecutionException {
		// Output stays aligned with itemUrls, with null marking a failed resolve;
		// Scanner.fetchIndexUrls depends on that alignment.
		List<String> rv = new ArrayList<String>(itemUrls.length);
		for (Future<String> future : futureFetchIndexUrls(categoryType, itemUrls)) {
			try {
				rv.add(future.get());
			} catch (ExecutionException e) {
				rv.add(null);
			}
		}
		return rv;
	}
	
	/**
	 * Single-pass reader over batch results: each next call blocks on the next future and removes
	 * it from the backing list, even when get throws, so consumed futures are dropped.
	 */
	public static class ResultSet {
		Iterator<Future<JSONObject>> rs;
		
		public ResultSet(List<Future<JSONObject>> data) {
			this.rs = data.iterator();
		}
		
		public boolean hasNext() {
			return rs.hasNext();
		}
		
		public JSONObject next() throws InterruptedException, ExecutionException {
			try {
				return rs.next().get();
			} finally {
				rs.remove();
			}
		}
	}
	
}
