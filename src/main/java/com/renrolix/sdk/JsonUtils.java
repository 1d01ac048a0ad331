/*
 * Converts between JSON text, org.json objects, Android Bundles and Gson output, and reads text
 * resources into strings. toBundle and flattenJson walk only an object's top-level keys and turn
 * every value into a string. readMetaInfoText finds an input stream and hands it to readStream.
 * Parse and I/O errors are printed rather than thrown, so callers get a partial or empty result
 * instead of an exception.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public JsonUtils() { }

    /**
     * Copies each top-level key of json into the Bundle as a string value. Empty keys are skipped,
     * and a key whose getString call throws is left out.
     */
    public static Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        Iterator keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next().toString();
            if (key != null && !"".equals(key)) {
                try {
                    bundle.putString(key, json.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return bundle;
    }

    public static String readMetaInfoText(Context context, String fileName) {
        InputStream stream = null;
        // Splits at the last dot only, because the lookahead forbids any later dot: "a.b.json"
        // gives "a.b" and "json". A name without a dot keeps an empty extension.
        String[] parts = fileName.split("[.](?=[^.]*$)");
        String extension = "";
        if (parts.length > 1) {
            fileName = parts[0];
            extension = "." + parts[1];
        }

        try {
            // Looks first for META-INF/name.ext through the context's class loader. Only if that
            // is absent does it fall back to a raw resource named by the base name alone, so
            // "config.txt" becomes raw "config".
            stream = context.getClass().getClassLoader().getResourceAsStream("META-INF/" + fileName + extension);
            if (stream == null) {
                stream = context.getResources().openRawResource(ResourceLookup.getResourceId(context, "raw", fileName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stream != null ? readStream(stream, null) : "";
    }

    /**
     * Joins all lines with no separator, since readLine drops line terminators. A null or empty
     * charset becomes UTF-8. On an error it returns whatever line last held, which is "" if the
     * failure came before the first read.
     */
    public static String readStream(InputStream stream, String charset) {
        String line = "";
        try {
            if (charset == null || charset.equals("")) {
                charset = "utf-8";
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
            StringBuffer buffer = new StringBuffer();
            while ((line = reader.readLine()) != null) buffer.append(line);
            return buffer.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return line;
    }

    public static String toJson(Object obj) {
        Gson gson = new Gson();
        return gson.toJson(obj);
    }

    /**
     * Builds "key":"value" pairs separated by commas, without braces, and quotes every value as a
     * string. So {"a":1,"b":{"c":2}} yields "a":"1","b":"{\"c\":2}", in the JSONObject's key
     * order. Input that does not parse gives "".
     */
    public static String flattenJson(String json) {
        JSONObject jsonobj;
        String ret = "";
        try {
            jsonobj = new JSONObject(json);
            Iterator iter = jsonobj.keys();
            while (iter.hasNext()) {
                String key = iter.next() + "";
                String value = jsonobj.get(key).toString();
                ret += JSONObject.quote(key) + ":" + JSONObject.quote(value) + ",";
            }
            // Removes the trailing comma left by the loop. This is skipped for an object with no
            // keys.
            if (ret.length() > 0) {
                ret = ret.substring(0, ret.length()-1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
