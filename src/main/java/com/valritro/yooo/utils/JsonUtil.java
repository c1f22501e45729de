/*
 * Wraps one shared Gson for whole-object parsing and for arrays parsed element by element into the
 * given class.
 */
package com.valritro.yooo.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson parsing of reply bodies. A null body gives null.
 */
public class JsonUtil {

    private static final Gson sGson = new Gson();

    public static <T> T GsonToBean(String json, Class<T> cls) {
        return sGson.fromJson(json, cls);
    }

    /**
     * Parses each array element as cls, so the items are real beans and not Gson's maps.
     */
    public static <T> List<T> GsonToList(String json, Class<T> cls) {
        if (json == null) {
            return null;
        }
        List<T> list = new ArrayList<>();
        // A body that is not a JSON array makes getAsJsonArray throw IllegalStateException. An
        // empty array gives an empty list.
        for (JsonElement element : new JsonParser().parse(json).getAsJsonArray()) {
            list.add(sGson.fromJson(element, cls));
        }
        return list;
    }
}
