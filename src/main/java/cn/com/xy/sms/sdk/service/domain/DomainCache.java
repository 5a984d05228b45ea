/*
 * Keeps lists of domain strings per key in a ten-entry LRU cache, plus a current list in the
 * domains field. loadDomains looks the key up. On a miss it stores an empty placeholder list at
 * once and hands a DomainLoadTask to the domain executor. That task, or its LoadCallback, later
 * replaces domains and the cache entry with data from the database or the server. Until that
 * finishes, getDomains returns the empty placeholder. splitToList is shared with the task and the
 * callback to turn semicolon-separated text into a list.
 */
package cn.com.xy.sms.sdk.service.domain;

import android.text.TextUtils;
import android.util.LruCache;

import cn.com.xy.sms.sdk.task.UpdateJobTask;
import cn.com.xy.sms.sdk.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DomainCache {
    private static DomainCache instance;
    /**
     * Holds at most 10 keys; past that, the least recently used entry is evicted.
     */
    LruCache<String, List<String>> cache = new LruCache(10);
    /**
     * List for the most recently loaded key; DomainLoadTask and LoadCallback overwrite it from
     * other threads.
     */
    List<String> domains;
    private String lastKey;

    public static DomainCache getInstance() {
        synchronized (DomainCache.class) {
            if (instance == null) {
                instance = new DomainCache();
            }
        }
        return instance;
    }

    private void loadDomains(String key) {
        this.domains = (List) this.cache.get(key);
        if (this.domains == null) {
            // The placeholder is cached before the background load starts, so a repeated call with
            // the same key finds an entry and does not queue a second load.
            this.domains = new ArrayList();
            this.cache.put(key, this.domains);
            UpdateJobTask.domainExecutor.execute(new DomainLoadTask(this, key));
        }
    }

    public final List<String> getDomains() {
        if (this.domains == null) {
            // A new empty list each time, not stored anywhere, for calls made before any load.
            return new ArrayList();
        }
        return this.domains;
    }

    // True when the list is empty or a listed domain sits in the URL's host bounded by dots.
    private static boolean isExcludedUrl(String url, ArrayList<String> excludeList) {
        if (excludeList == null || excludeList.size() == 0) {
            return true;
        }
        if (StringUtils.isNull(url)) {
            return false;
        }
        try {
            String host = new URL(url).getHost();
            Iterator iterator = excludeList.iterator();
            while (iterator.hasNext()) {
                String domain = (String) iterator.next();
                if (host.contains(domain)) {
                    // Example: host "shop.x.cn" with domain "x.cn" leaves "shop.", which ends with
                    // a dot and counts; host "myx.cn" leaves "my" and does not count.
                    String rest = host.replace(domain, "");
                    if (rest != null && (TextUtils.isEmpty(rest) || rest.contains("..") || rest.endsWith(".") || rest.startsWith("."))) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    static List<String> splitToList(String item) {
        List<String> list = new ArrayList();
        if (!StringUtils.isNull(item)) {
            // Example: "a;;b;" yields ["a","b"], because empty or null pieces are skipped.
            String[] subItems = item.split(";");
            if (subItems != null) {
                for (int i = 0; i < subItems.length; i++) {
                    if (!StringUtils.isNull(subItems[i])) {
                        list.add(subItems[i]);
                    }
                }
            }
        }
        return list;
    }
}
