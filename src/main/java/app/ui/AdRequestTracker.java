/*
 * Remembers three things per ad request: when it last loaded, an optional time-to-live override
 * and one string value. All three live in static concurrent maps shared across the process.
 * isFresh combines the load time from markLoaded with the ttl from setTtl or a per-format default.
 * Requests with equal key fields share every entry.
 */
package app.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdRequestTracker {

    private static Map<String, Long> ttls = new ConcurrentHashMap<>();
    private static Map<String, Long> loadTimes = new ConcurrentHashMap<>();
    private static Map<String, String> values = new ConcurrentHashMap<>();


    public static void markLoaded(AdRequest request){
        loadTimes.put(keyOf(request), System.currentTimeMillis());
    }

    private static String keyOf(AdRequest request){
        // Joins unit id, format, placement, width, height and slot with colons. A null size gives
        // 0 for both width and height.
        return String.format("%s:%s:%s:%d:%d:%d",request.getAdUnitId(),request.getFormat(),request.placement,request.getSize() == null ? 0 : request.getSize().getWidth(),request.getSize() == null ? 0 : request.getSize().getHeight(), request.getSlot());
    }

    public static void setTtl(long ttl, AdRequest request){
        ttls.put(keyOf(request), ttl);
    }

    private static long resolveTtl(String key, AdFormat format){
        // An explicit ttl from setTtl wins. Otherwise banners get 15,000 ms, and interstitial,
        // native or any other format gets -1,000 ms.
        if(ttls.containsKey(key)){
            return ttls.get(key);
        }
        switch(format){
            case BANNER:
                return 15 * 1000;
            case INTERSTITIAL:
                return -1000;
            case NATIVE:
                return -1000;

        }

        return -1000;
    }

    public static boolean isFresh(AdRequest request){
        String key = keyOf(request);
        if(loadTimes.containsKey(key)){
            long loadTime = loadTimes.get(key);
            long ttl = resolveTtl(key, request.getFormat());
            // Elapsed milliseconds since markLoaded must be below the ttl. A banner checked 10 s
            // after loading is fresh (10,000 < 15,000); at 20 s it is not. A -1,000 ms ttl is
            // never met while the clock runs forward.
            return (System.currentTimeMillis() - loadTime < ttl);
        }
        // A request never passed to markLoaded counts as stale.
        return false;
    }

    public static String getValue(AdRequest request){
        return values.get(keyOf(request));
    }

    public static void setValue(String value, AdRequest request){
        values.put(keyOf(request), value);
    }
}
