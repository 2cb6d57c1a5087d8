/*
 * Keeps one AdUnitLoader and AdViewData pair for each distinct combination of ad unit id, ad size
 * and targeting parameters. getOrCreate builds a CacheKey from its arguments and looks it up in a
 * map shared by all callers. On a miss it creates a new entry and stores it, so later calls with
 * equal arguments get the same entry back.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

public final class AdCache {
    /**
     * Read and written only inside the synchronized getOrCreate, and nothing here ever removes an
     * entry.
     */
    private final Map<CacheKey, CacheEntry> entries = new HashMap();

    public static final class CacheEntry {
        public AdUnitLoader adLoader;
        public AdViewData viewData;
    }

    final static class CacheKey {
        String adUnitId;
        AdSize adSize;
        ParamHolder targeting;

        @Override
        public final boolean equals(Object o) {
            if (o == null || !(o instanceof CacheKey)) {
                return false;
            }
            CacheKey cacheKey = (CacheKey) o;
            if (!(this.adUnitId == cacheKey.adUnitId || (this.adUnitId != null && this.adUnitId.equals(cacheKey.adUnitId)))) {
                return false;
            }
            if (!(this.adSize == cacheKey.adSize || (this.adSize != null && this.adSize.equals(cacheKey.adSize)))) {
                return false;
            }
            if (this.targeting == cacheKey.targeting) {
                return true;
            }
            if (this.targeting != null && this.targeting.equals(cacheKey.targeting)) {
                return true;
            }
            return false;
        }

        public CacheKey(String str, AdSize adSize, ParamHolder paramHolder) {
            this.adUnitId = str;
            this.adSize = adSize;
            // The key keeps the result of paramHolder.copy() rather than the caller's object, and
            // a null holder leaves targeting null.
            if (paramHolder != null) {
                this.targeting = paramHolder.copy();
            }
        }

        @Override
        public final int hashCode() {
            // Non-null fields are XORed onto a seed of 17, so a key with all three fields null
            // hashes to 17. Equal keys hash alike because equals and hashCode read the same
            // fields.
            int i = 17;
            if (this.adUnitId != null) {
                i = 17 ^ this.adUnitId.hashCode();
            }
            if (this.adSize != null) {
                i ^= this.adSize.hashCode();
            }
            return this.targeting != null ? i ^ this.targeting.hashCode() : i;
        }
    }

    public final synchronized CacheEntry getOrCreate(String str, AdSize adSize, ParamHolder paramHolder) {
        CacheEntry cacheEntry;
        AdCache.CacheKey key = new AdCache.CacheKey(str, adSize, paramHolder);
        cacheEntry = this.entries.get(key);
        // On a miss, both loader and view data are built from the ad unit id alone. Size and
        // targeting only tell entries apart.
        if (cacheEntry == null) {
            cacheEntry = new AdCache.CacheEntry();
            cacheEntry.adLoader = new AdUnitLoader(str);
            cacheEntry.viewData = new AdViewData(str);
            this.entries.put(key, cacheEntry);
        }
        return cacheEntry;
    }
}
