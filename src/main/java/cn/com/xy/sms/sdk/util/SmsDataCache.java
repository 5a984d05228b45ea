/*
 * Per-template caches of parsed SMS data, held in a static map from template id to an instance.
 * Each instance groups string-keyed maps and key sets that are filled by callers and emptied in
 * groups by the clear methods. Static helpers create instances lazily, add bulk data, and clear or
 * remove one key across every template. Most clear and remove methods swallow any Throwable, so a
 * failure partway through stops silently.
 */
package cn.com.xy.sms.sdk.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

//sms缓存数据
public final class SmsDataCache {

    /**
     * clearPrimary empties this field and the next four, together with smsCache, numberCache,
     * smsKeys and numberKeys.
     */
    public Map<String, JSONObject> primaryJson = new HashMap<String, JSONObject>();
    public Map<String, JSONObject> secondaryJson = new HashMap<String, JSONObject>();
    public Map<String, JSONArray> arrayData = new HashMap<String, JSONArray>();
    public HashSet<String> pendingKeys = new HashSet<String>();
    public HashSet<String> activeKeys = new HashSet<String>();
    /**
     * clearExtra empties extraJson, cachedJson, cachedKeys and sessionKeys.
     */
    public final Map<String, JSONObject> extraJson = new HashMap<String, JSONObject>();
    public final Map<String, JSONObject> cachedJson = new HashMap<String, JSONObject>();
    public final HashSet<String> cachedKeys = new HashSet<String>();
    public final HashSet<String> sessionKeys = new HashSet<String>();
    /**
     * No method here adds to or clears extendedParams.
     */
    public final Map<String, Map<String, Object>> extendedParams = new HashMap<String, Map<String, Object>>();
    public final Map<String, JSONObject> smsCache = new HashMap<String, JSONObject>();
    public final Map<String, JSONObject> numberCache = new HashMap<String, JSONObject>();
    public final HashSet<String> smsKeys = new HashSet<String>();
    public final HashSet<String> numberKeys = new HashSet<String>();
    /**
     * clearPending empties pendingJson, statusJson and statusKeys.
     */
    public final Map<String, JSONObject> pendingJson = new HashMap<String, JSONObject>();
    public final Map<String, JSONObject> statusJson = new HashMap<String, JSONObject>();
    public final HashSet<String> statusKeys = new HashSet<String>();
    /**
     * No method here adds to, clears or removes keys from the queue, template and config maps and
     * sets below, so callers manage them directly.
     */
    public final Map<String, JSONObject> queueJson = new HashMap<String, JSONObject>();
    public final HashSet<String> queueKeys = new HashSet<String>();
    
    public final Map<String, JSONObject> templateJson = new HashMap<String, JSONObject>();
    public final HashSet<String> templateKeys = new HashSet<String>();
    
    public final Map<String, JSONObject> configJson = new HashMap<String, JSONObject>();
    public final HashSet<String> configKeys = new HashSet<String>();
    

    public SmsDataCache() {
    }
    
    /**
     * Entries are added by getOrCreate and are never removed here, only emptied.
     */
    private static HashMap<String, SmsDataCache> templateId2CacheData = new HashMap<String, SmsDataCache>();

    /**
     * 查找缓存
     */
    static public SmsDataCache find(String templateId) {
        // This returns null when no cache exists for the id and creates nothing.
        return templateId2CacheData.get(templateId);
    }

    /**
     * 缓存数据
     */
    static public void addPrimaryJson(String templateId, Map<String, JSONObject> primaryJson) {
        // A null map is ignored and creates no cache. putAll replaces any values already stored
        // under the same keys.
        if (primaryJson != null) {
            SmsDataCache cache = getOrCreate(templateId);
            cache.primaryJson.putAll(primaryJson);
        }
    }

    /**
     * HashMap accepts a null key, so a null template id gets its own cache.
     */
    static public SmsDataCache getOrCreate(String templateId) {
        SmsDataCache cache = find(templateId);
        if (cache == null) {
            cache = new SmsDataCache();
            templateId2CacheData.put(templateId, cache);
        }
        return cache;
    }

    /**
     * 缓存附加数据
     * 
     * @param extraJson
     */
    static public void addExtraJson(String templateId, Map<String, JSONObject> extraJson) {
        if (extraJson != null) {
            SmsDataCache cache = getOrCreate(templateId);
            cache.extraJson.putAll(extraJson);
        }
    }

    /**
     * This leaves the pending, status, queue, template and config maps and sets and extendedParams
     * unchanged. It does nothing if no cache exists for the id.
     */
    static public void resetCaches(String templateId) {
        SmsDataCache cache = find(templateId);
        if (cache != null) {
            cache.clearPrimary();
            cache.clearExtra();
        }
    }

    /**
     * Only the SMS and number maps and key sets are emptied in each cache, and every other group
     * keeps its data.
     */
    static public void clearAllCaches() {
        try {
            for (Entry<String, SmsDataCache> entry : templateId2CacheData.entrySet()) {
                entry.getValue().smsCache.clear();
                entry.getValue().numberCache.clear();
                entry.getValue().smsKeys.clear();
                entry.getValue().numberKeys.clear();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Unlike removeEverywhere, this also drops the key from five of the key sets through
     * removeKey.
     */
    static public void removeKeyFromAll(String key) {
        try {
            Iterator<Entry<String, SmsDataCache>> iter = templateId2CacheData.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, SmsDataCache> ent = iter.next();
                SmsDataCache value = ent.getValue();
                value.removeKey(key);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * This is the single-template form of clearAllCaches. An unknown id does nothing.
     */
    static public void clearCacheFor(String templateId) {
        try {
            SmsDataCache cache = templateId2CacheData.get(templateId);
            if (cache != null) {
                cache.smsCache.clear();
                cache.numberCache.clear();
                cache.smsKeys.clear();
                cache.numberKeys.clear();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The key is removed only from the maps, and every key set keeps it.
     */
    static public void removeEverywhere(String key) {
        try {
            Iterator<Entry<String, SmsDataCache>> iter = templateId2CacheData.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, SmsDataCache> ent = iter.next();
                ent.getValue().removeFromMaps(key);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The key is removed from eight maps. pendingJson, queueJson, templateJson, configJson and
     * extendedParams keep it.
     */
    private void removeFromMaps(String key) {
        try {
            extraJson.remove(key);
            cachedJson.remove(key);
            primaryJson.remove(key);
            arrayData.remove(key);
            secondaryJson.remove(key);
            smsCache.remove(key);
            numberCache.remove(key);
            statusJson.remove(key);
        } catch (Throwable e) {
        }
    }

    public final void clearExtra() {
        try {
            extraJson.clear();
            cachedJson.clear();
            cachedKeys.clear();
            sessionKeys.clear();
        } catch (Throwable e) {
        }

    }

    /**
     * None of the static helpers here call this, so only direct callers empty the pending and
     * status group.
     */
    public final void clearPending() {
        try {
            pendingJson.clear();
            statusJson.clear();
            statusKeys.clear();
        } catch (Throwable e) {
        }

    }

    /**
     * Besides the primary group, this also empties the SMS and number group, the same data that
     * clearCacheFor removes.
     */
    public final void clearPrimary() {
        try {
            primaryJson.clear();
            secondaryJson.clear();
            arrayData.clear();
            pendingKeys.clear();
            activeKeys.clear();
            smsCache.clear();
            numberCache.clear();
            smsKeys.clear();
            numberKeys.clear();
        } catch (Throwable e) {
        }

    }

    /**
     * The key is removed from the maps plus cachedKeys, sessionKeys, activeKeys, smsKeys and
     * numberKeys. pendingKeys, statusKeys, queueKeys, templateKeys and configKeys keep it.
     */
    public final void removeKey(String key) {
        try {
            removeFromMaps(key);
            cachedKeys.remove(key);
            sessionKeys.remove(key);
            activeKeys.remove(key);
            smsKeys.remove(key);
            numberKeys.remove(key);
        } catch (Throwable e) {
        }
    }

}
