/*
 * Refreshes stored items in MongoDB collections by crawling their provider sites again. Settings
 * are read once at class load, and main processes each collection named in args or in config. Each
 * matching document is handled on a thread pool: every active provider whose site is configured is
 * fetched again through Spiderman, and its episodes are merged in. The max and cur episode
 * counters are only ever raised, and outside movies an infotext is rebuilt from a per-collection
 * format pair before the document is written back.
 */
package com.alvilin.update;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.alvilin.ENV;
import com.alvilin.dao.MongoDAO;
import com.alvilin.log.Log;
import com.alvilin.spider.Spiderman;
import com.alvilin.util.JSONUtil;
import com.alvilin.util.TaskMapper;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateBackward {
    /**
     * Sites whose providers may be fetched again, read from the comma-separated update.providers
     * value.
     */
    private static final Set<String> needUpdateProviders;
    /**
     * Per collection, two format strings split on "|": index 0 is used while cur_episode differs
     * from max_episode, index 1 once they are equal.
     */
    private static final Map<String, String[]> infos = new HashMap<String, String[]>();
    private static final boolean FORCE_REFETCH_INDEX_PAGE;
    
    static {
        // A missing property throws here, and the RuntimeException makes loading the class fail,
        // so every property read in this block must be present.
        try {
            needUpdateProviders = new HashSet<String>(Arrays.asList(ENV.config.getProperty("update.providers").trim().split(",\\s*")));
            infos.put("dianshis", ENV.config.getProperty("dianshis.info").split("\\|"));
            infos.put("cartoon", ENV.config.getProperty("cartoon.info").split("\\|"));
            infos.put("variety", ENV.config.getProperty("variety.info").split("\\|"));
            FORCE_REFETCH_INDEX_PAGE = "true".equalsIgnoreCase(ENV.config.getProperty("FORCE_REFETCH_INDEX_PAGE").trim());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    
    public static void main(String[] args) {
        if(args.length == 0) {
            // Without arguments, the collections come from update.category, split on commas.
            args = ENV.config.getProperty("update.category").trim().split(",\\s*");
        }
        for(final String collName : args) {
            updateColl(collName);
        }
    }
    
    public static void updateColl(final String collName) {
        Log.i("############################ " + collName + " ##############################");
        MongoDAO dao = null;
        try {
            dao = new MongoDAO(ENV.config.getProperty("mongo.host"), Integer.parseInt(ENV.config.getProperty("mongo.port")), ENV.config.getProperty("mongo.db"), collName);
            final MongoDAO taskDao = dao;
            // update.items holds a Mongo query in JSON that selects which documents are refreshed.
            List<ObjectId> oids = dao.findObjectIds((DBObject) JSON.parse(ENV.config.getProperty("update.items")));

            
            // update.threads sets the pool size, and all tasks share the single taskDao.
            new TaskMapper<ObjectId, Void>(Integer.parseInt(ENV.config.getProperty("update.threads"))).pmap(
                    new TaskMapper.Task<ObjectId, Void>() {
                        @Override
                        public Void _execute(ObjectId oid) throws Exception {
                            updateByOidUseDao(taskDao, collName, oid);
                            return null;
                        }
                    }
                    , oids
                    );
        } catch (Exception e) {
            Log.e(e);
        } finally {
            if(dao != null) dao.close();
        }
    }
    
    private static void updateByOidUseDao(MongoDAO dao, String collName, ObjectId oid) {
        // 根据OID取得JSONObject
        JSONObject old = dao.findByObjectId(oid, "providers", "max_episode", "cur_episode");
        JSONArray originalOldProviders = old.getJSONArray("providers");
        JSONObject newItem, oldProvider, newProvider;
        
        int length = originalOldProviders.length();
        for(int n=0; n<length; n++) {
            oldProvider = originalOldProviders.getJSONObject(n);
            // Providers with status 0 or below are skipped; those without a status field are still
            // processed.
            if(oldProvider.has("status") && oldProvider.getInt("status") <= 0) {continue;}

            try {
                newItem = updateProvider(collName, oldProvider);
                
                // null means the site is not configured for updating, or rediscovery returned the
                // same index page.
                if(newItem == null) {continue;}
                // Movies only take over the new episodes and skip the counters, logging and
                // infotext.
                if(collName.equals("movies")) {
                    originalOldProviders.put(n, JSONUtil.jsonObjectMerge(oldProvider, JSONUtil.selectKeys(newItem, "episodes")));
                    continue;
                }
                // compare treats digit strings numerically, so "10" replaces 9 and a smaller value
                // never overwrites a larger one.
                if(compare(old.get("max_episode"), newItem.get("max_episode")) < 0) {
                    old.put("max_episode", newItem.get("max_episode"));
                }
                if(compare(old.get("cur_episode"), newItem.get("cur_episode")) < 0) {
                    old.put("cur_episode", newItem.get("cur_episode"));
                }
                if(collName.equals("variety")) {
                    // Only the first episode of each list is compared, and only for the log
                    // message.
                    Object exEpisode1 = oldProvider.getJSONArray("episodes").getJSONObject(0).get("episode");
                    Object exEpisode2 = newItem.getJSONArray("episodes").getJSONObject(0).get("episode");
                    if(compare(exEpisode1, exEpisode2) < 0) {
                        Log.i(oid, oldProvider.getString("site") + " update from " + exEpisode1 + " to " + exEpisode2);
                        Log.d("============================== " + oid + " ==============================");
                    }
                } else {
                    int num1, num2;
                    if((num2 = newItem.getJSONArray("episodes").length()) > (num1 = oldProvider.getJSONArray("episodes").length())) {
                        Log.i(oid, oldProvider.getString("site") + " update from " + num1 + " to " + num2);
                        Log.d("============================== " + oid + " ==============================");
                    }
                }
                
                JSONObject newEpisodes = JSONUtil.selectKeys(newItem, "episodes");
                // Variety merges the two episode arrays by their "episode" value and changes
                // oldProvider in place; other collections merge the whole new episodes array into
                // the provider.
                newProvider = collName.equals("variety") ? oldProvider.put("episodes", JSONUtil.jsonArrayMergeByKey(oldProvider.getJSONArray("episodes"), newItem.getJSONArray("episodes"), "episode"))
                                                         : JSONUtil.jsonObjectMerge(oldProvider, newEpisodes);

                originalOldProviders.put(n, newProvider);
            } catch(FileNotFoundException fnfe) {
                String url = oldProvider.optString("index_page");
                if(url.isEmpty()) {
                    url = oldProvider.getJSONArray("episodes").getJSONObject(0).getString("source");
                }
                Log.w(ENV.INVALID_SOURCE, String.format("%s\t%s\t%s\t%s", collName, oid, url, oldProvider.getString("title")));
            } catch(Exception e) {
                Log.e(oldProvider.optString("index_page"));
                Log.e(e);
            }
        }
        
        if(!collName.equals("movies")) {
            // For example, if cur_episode is 8 and max_episode is 10, the first format is filled
            // with 8; at 10 and 10, the second format is used.
            String infoText = String.format(compare(old.get("cur_episode"), old.get("max_episode")) != 0 ? infos.get(collName)[0] : infos.get(collName)[1], old.get("cur_episode"));
            old.put("infotext", infoText);
        }

        // The document is written back even when every provider was skipped or failed, so infotext
        // is still refreshed.
        dao.updateByObjectId(oid, old);
    }

    /**
     * Counters whose string forms are both digits compare by number, so "10" ranks above 9; else
     * two Strings or two Integers compare natively and any other mix compares as strings, a null
     * as "null".
     */
    private static int compare(Object obj1, Object obj2) {
        if(String.valueOf(obj1).matches("\\d+") && String.valueOf(obj2).matches("\\d+")) {
            return new BigInteger(String.valueOf(obj1)).compareTo(new BigInteger(String.valueOf(obj2)));
        }
        if(obj1 instanceof String && obj2 instanceof String) {
            return (((String) obj1).compareTo((String) obj2));
        }
        if(obj1 instanceof Integer && obj2 instanceof Integer) {
            return (((Integer) obj1).compareTo((Integer) obj2));
        }
        // Mixed types fall back to text, e.g. Integer 5 against "a" compares "5" with "a".
        return String.valueOf(obj1).compareTo(String.valueOf(obj2));
    }
    
    private static JSONObject updateProvider(String collName, JSONObject oldProvider) throws Exception {
        String site = oldProvider.getString("site");
        if(!needUpdateProviders.contains(site)) { // 只重抓指定网站的源地址
            return null;
        }
        
        try {
            String indexUrl = null;
            // A stored, non-empty index_page is fetched directly unless FORCE_REFETCH_INDEX_PAGE
            // is set; if it gives FileNotFoundException, execution falls through to rediscovery.
            if(oldProvider.has("index_page") && oldProvider.getString("index_page") != JSONObject.NULL &&!oldProvider.getString("index_page").isEmpty() && !FORCE_REFETCH_INDEX_PAGE) {
                indexUrl = oldProvider.getString("index_page");
                try {
                    return Spiderman.fetchItemInfo(collName, indexUrl);
                } catch(FileNotFoundException fnfe) {
                    // 如果记录的index_page无法抓取，则用当前源的其中一集的url来搜索index_page
                }
            }

            // Looks up the index page again from a sample episode URL and overwrites index_page on
            // the stored provider.
            oldProvider.put("index_page", Spiderman.fetchIndexUrl(collName, getSampleUrl(collName, oldProvider)));
            // Fetching happens only when the found page differs from the one just tried; if
            // rediscovery gives the same page back, null is returned.
            if(!oldProvider.getString("index_page").equals(indexUrl)) {
                return Spiderman.fetchItemInfo(collName, oldProvider.getString("index_page"));
            }
        } catch(Exception e) {
            throw e;
        }
        
        return null;
    }
    
    /**
     * Returns the first episode source whose URL contains the provider's site name, or null when
     * there is none.
     */
    private static String getSampleUrl(String collName, JSONObject oldProvider) {
        JSONArray episodes = oldProvider.getJSONArray("episodes");
        String site = oldProvider.getString("site");
        String url;
        for(int n=0, l=episodes.length(); n<l; n++) {
            url = episodes.getJSONObject(n).getString("source");
            if(url.contains(site)) {
                return url;
            }
        }
        return null;
    }

    /**
     * Movies yield null; every other category returns the item unchanged.
     */
    public static JSONObject dataFormat4Newhao123(String category, JSONObject item) {
        if(category.equals("movies")) {
            return null;
        }
        return item;
    }
}
