/*
 * Scrapes a series album page into one JSON record. fetchItemInfo first reads episode counts from
 * one of two page layouts, then fills title, cast, type and intro from either the older rtxt block
 * or the newer jujiTop block, with the episode reader that matches each. The older layout needs
 * extra fetches: getListPagingUrls builds list-page URLs from the album ids on the page, and
 * getEpisodes fetches them and gathers their items. All network reads go through fetch, which
 * subclasses can override.
 */
package com.alvilin.spider.tv;

import com.alvilin.fetch.Fetcher;
import com.alvilin.log.Log;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;
import com.alvilin.util.StringsUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class IqiyiSpider implements Spider {

    /**
     * Both patterns are applied with find(), anywhere in the text; a complete series ("共20集")
     * has all its episodes out, an updating one ("更新至12集") may also show its total.
     */
    static Pattern MAX_EPISODE_PATTERN = Pattern.compile("共(\\d+)集");
    static Pattern CUR_EPISODE_PATTERN = Pattern.compile("更新至(\\d+)集?");

    @Override
    public JSONObject fetchItemInfo(String pageUrl) throws Exception {
        Document doc = Jsoup.parse(fetch(pageUrl));
        // Both counts stay 0 when no count text is found.
        int maxEpisode = 0, curEpisode = 0;
        Element playOpt = doc.select("div.playOpt").first();
        if (playOpt != null) {
            // With "共20集" alone both counts become 20; in "更新至12集 共20集" the second match drops cur
            // to 12 while max keeps 20. Without the total pattern, maxEpisode stays 0.
            String episodeText = playOpt.select("div.total").first().text();
            Matcher m = MAX_EPISODE_PATTERN.matcher(episodeText);
            if (m.find()) curEpisode = maxEpisode = Integer.parseInt(m.group(1));
            m = CUR_EPISODE_PATTERN.matcher(episodeText);
            if (m.find()) curEpisode = Integer.parseInt(m.group(1));
        } else {
            try {
                String episodeCount = ParseUtil.getText(doc, "div.pic p a em");
                // Splitting on these markers means text like "共40集" gives tokens ["", "40"], so
                // tokens[1] is the count; longer forms such as "更新至第3集 共20集" keep the
                // current count at tokens[1] and put the total at tokens[3].
                String[] tokens = episodeCount.split("共|集|至第|第");
                if (tokens.length >= 2)
                    curEpisode = maxEpisode = Integer.parseInt(tokens[1]);
                if (tokens.length > 3)
                    maxEpisode = Integer.parseInt(tokens[3]);

            } catch (Exception e) {
                // Only the total is reset here, so if tokens[1] parsed before tokens[3] failed,
                // curEpisode keeps the earlier value.
                maxEpisode = 0;
            }
        }

        JSONArray episodes = null;
        JSONObject info = new JSONObject();
        Element rtxt = doc.select("div.rtxt").first();
        if (rtxt != null) {
            info = ParseUtil.parse(rtxt, "title : h2 strong a", "year : h2 em a", "director : p#(1)",
                    "rating : p.pingfen > span", "intro : #j-album-more");

            // Actors are every link in the block's third p element, taken by position.
            info.put("actors", ParseUtil.getTexts(rtxt.select("p").get(2).select("a").listIterator()));
            // The single director string is wrapped in a one-element array.
            info.put("director", new JSONArray().put(info.getString("director")));
            try {
                // listIterator(1) skips the first link of the fourth p. A block with fewer than
                // four p elements throws IndexOutOfBoundsException, which yields an empty type
                // list.
                info.put("type", ParseUtil.getTexts(rtxt.select("p").get(3).select("a").listIterator(1)));
            } catch (IndexOutOfBoundsException e) {
                info.put("type", new JSONArray());
            }
            episodes = getEpisodes(doc);
        } else { //new struct
            Element rtxt2 = doc.select("div.jujiTop div.jujiTop01").first();
            // The title is the first space-separated word of the heading's own text, and the year
            // is the first four-digit run found in it.
            String title = rtxt2.select("h4").first().ownText().trim();
            String year = StringsUtil.regexMatchString(title, "\\d{4}");
            info.put("title", title.split(" ")[0]);
            info.put("year", year);
            info.put("rating", "");
            // Director, actors and intro are cut from the block's raw HTML by regex; director and
            // actors are split on single spaces.
            info.put("director", StringsUtil.regexMatchString(rtxt2.html(), "导演：(.*)", 1).trim().split(" "));
            info.put("actors", StringsUtil.regexMatchString(rtxt2.html(), "主演：(.*)", 1).trim().split(" "));
            info.put("intro", StringsUtil.regexMatchString(rtxt2.html(), "<br>\n(.*)$", 1).trim());
            info.put("type", new JSONArray());
            episodes = getEpisodes4NewStruct(doc);
            // In this layout the current count is the number of episodes read, replacing any count
            // found above; maxEpisode stays as read.
            curEpisode = episodes.length();
        }

        // Fields the page does not supply get empty values and a fixed placeholder poster, so both
        // layouts return the same set of keys.
        return info.put("area", new JSONArray())
                .put("language", "")
                .put("publish_date", "")
                .put("update_date", "")
                .put("site", "iqiyi.com")
                .put("poster", "http://alvilin.qiniudn.com/api/icon/no_post.png")
                .put("max_episode", maxEpisode)
                .put("cur_episode", curEpisode)
                .put("episodes", episodes);
    }

    /**
     * Builds one episode per list item that has exactly two direct p children, title then intro;
     * items with any other count are skipped. The source is the first direct link's href, and the
     * poster is the src of the first image inside a direct link.
     */
    protected JSONArray getEpisodes4NewStruct(Document doc) {
        JSONArray ret = new JSONArray();
        Elements es = doc.select("div.jujihuan ul li");
        for (int i=0; i<es.size(); ++i) {
            JSONObject episode = new JSONObject();
            Element e = es.get(i);

            Elements p = e.select(">p");
            if (p.size() != 2) continue;

            episode.put("title", p.get(0).text());
            episode.put("intro", p.get(1).text());
            Elements aes = e.select(">a");
            episode.put("source", aes.get(0).attr("href"));
            episode.put("poster", e.select(">a img").get(0).attr("src"));

            ret.put(episode);
        }
        return ret;
    }

    /**
     * Fetches each list page in order and passes the one shared array to mapParse for each; the
     * doc parameter is reassigned to every fetched page.
     */
    protected JSONArray getEpisodes(Document doc) throws Exception {
        JSONArray ret = new JSONArray();
        for (String url : getListPagingUrls(doc)) {
            doc = Jsoup.parse(fetch(url));
            Elements es = doc.select("div.list_block1.align_c ul li");
            ParseUtil.mapParse(ret, es, "intro : > p#(1)", "source : a$href", "poster : a img$data-lazy");
        }
        return ret;
    }

    @Override
    public String fetchIndexUrl(String pageUrl) throws Exception {
        // Reads a breadcrumb link with -1 as the index argument. Any failure is logged with the
        // page URL and rethrown unchanged.
        try {
            Document doc = Jsoup.parse(fetch(pageUrl));
            return ParseUtil.getUrl(doc, "div.crumb_new p span a", -1);
        } catch (Exception e) {
            Log.d(pageUrl + " ----> error");
            throw e;
        }
    }


    /**
     * Takes the text of each div whose id starts with "j-album-" and passes that list, with the
     * site root, to StringsUtil.mapTac to form the list-page URLs.
     */
    protected List<String> getListPagingUrls(Document doc) throws Exception {
        List<String> ids = ParseUtil.getTexts(doc, "div.jujiBlock div[id^=j-album-]");
        return StringsUtil.mapTac(ids, "http://www.iqiyi.com");
    }

    /**
     * Single point for every page read, kept protected so a subclass can substitute its own
     * fetching.
     */
    protected String fetch(String pageUrl) throws Exception {
        return Fetcher.fetch(pageUrl);
    }

    public static void main(String[] args) throws Exception {
        IqiyiSpider s = new IqiyiSpider();
        JSONObject o = s.fetchItemInfo("http://www.iqiyi.com/a_19rrgjan1t.html");
        System.out.println(o);
    }
}
