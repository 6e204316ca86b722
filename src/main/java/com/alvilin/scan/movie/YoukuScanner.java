/*
 * Reuses the tv YoukuScanner's scan, then stamps every item with a single vip mark derived from
 * the url.
 */
package com.alvilin.scan.movie;

import com.alvilin.ENV;
import com.alvilin.util.JSONUtil;

import org.json.JSONArray;

public class YoukuScanner extends com.alvilin.scan.tv.YoukuScanner {

    @Override
    public JSONArray scan(String url) throws Exception {
        JSONArray items = super.scan(url);
        int vip;
        // pt_2 or pt_3 is checked first, so a url containing both pt_3 and pt_4 gives VIP_PAID; a
        // match at position 0 is not counted.
        if (url.indexOf("pt_2") > 0 || url.indexOf("pt_3") > 0) {
            vip = ENV.VIP_MARK.VIP_PAID;
        } else if (url.indexOf("pt_4") > 0) {
            vip = ENV.VIP_MARK.VIP_FREE;
        } else {
            vip = ENV.VIP_MARK.DEFAULT;
        }
        JSONUtil.arrayPut(items, "vip", vip);
        return items;
    }
    
    

}
