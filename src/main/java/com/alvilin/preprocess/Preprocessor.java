/*
 * Common contract for category-specific cleaners that adjust a parsed record and hand it back.
 */
package com.alvilin.preprocess;

import org.json.JSONObject;

public interface Preprocessor {
	JSONObject preproc(JSONObject t) throws Exception;
}
