/*
 * Builds and holds ad mediation settings and starts ad SDKs. AdNetworkConfigBuilder.build flattens
 * the mediation config into two maps, per-network key/value pairs and per-placement
 * priority-to-weight tables. It then runs initNetworks, which records which networks are available
 * and starts Flurry and InMobi when their API key strings exist. The built AdNetworkConfig reads
 * the builder's fields on each call instead of copying them, so later builder changes show
 * through. Flurry sessions are started for contexts queued in MXMAdManager, and the queue is
 * emptied afterwards.
 */
package app.ui;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.inmobi.sdk.InMobiSdk;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import com.flurry.android.FlurryAgentListener;

public final class AdNetworkConfig {

    private final AdNetworkConfigBuilder config;

    public AdNetworkConfig(AdNetworkConfigBuilder config) {
        this.config = config;
    }

    public boolean isDebug() {
        return config.debug;
    }

    public Map<String, HashMap<String, String>> getKeyValues() {
        return config.keyValues;
    }

    public Map<String, HashMap<String[], Integer>> getPlacementWeights() {
        return config.placementWeights;
    }

    public Map<AdNetwork, Boolean> getInitStates() {
        return config.initStates;
    }

    public boolean isLoggingEnabled() {
        return config.loggingEnabled;
    }

    /**
     * Runs the InMobi step only if no earlier initInMobi call has finished and the key values were built.
     */
    public void initIfNeeded() {
        if (!config.initialized && config.keyValues != null) config.initInMobi();
    }

    public Location getLocation() {
        return config.getLocation();
    }

    /**
     * Runs the callback first, then starts a session for each queued context whose referent is
     * still reachable; clearing afterwards drops collected entries too, so contexts are not
     * started again unless re-queued.
     */
    private static void startFlurrySessions(FlurryAgentListener callback) {
        if (callback != null)
            callback.onSessionStarted();
        for (final WeakReference<Context> contextRef : MXMAdManager.getInstance().getContexts()) {
            if (contextRef.get() != null)
                FlurryAgent.onStartSession(contextRef.get());
        }
        MXMAdManager.getInstance().getContexts().clear();
    }

    /**
     * Starts a Flurry session for the pending contexts, initialising the Flurry agent first
     * if no session is active yet.
     */
    public static void startFlurry(Context context) {
        // No callback is passed, so only the queued contexts' sessions are started.
        startFlurrySession(context, null, MXMAdManager.getInstance().isAdsEnabled());
    }

    /**
     * If a session is already active the queued contexts start immediately; otherwise Flurry is
     * built with the API key string and the same work runs from its onSessionStarted listener, so
     * in both branches the callback runs only once a session is active.
     */
    private static void startFlurrySession(Context context, FlurryAgentListener callback, boolean debug) {
        if (FlurryAgent.isSessionActive()) {
            startFlurrySessions(callback);
        } else {
            FlurryAgent.Builder builder = new FlurryAgent.Builder().withLogEnabled(debug);
            builder.withListener(new FlurryAgentListener() {
                @Override
                public void onSessionStarted() {
                    startFlurrySessions(callback);
                }
            }).build(context, context.getString(AdResources.ApiKeys.flurry_api_key));
        }
    }

    /**
     * Collects context, location and logging flags; build derives the maps and starts the SDKs,
     * and the outer config reads these fields directly.
     */
    public static class AdNetworkConfigBuilder {

        /**
         * May be null, in which case build creates no maps and starts no networks.
         */
        final AdMediationConfig config;
        public Context context;
        private Location location;
        private boolean debug;
        private Map<AdNetwork, Boolean> initStates;
        private Map<String, HashMap<String, String>> keyValues;
        private Map<String, HashMap<String[], Integer>> placementWeights;
        private boolean loggingEnabled;
        private boolean initialized = false;

        public AdNetworkConfigBuilder(Context context, AdMediationConfig config) {
            this.context = context;
            this.config = config;
        }

        /**
         * With a null mediation config the returned config's map getters return null, because
         * keyValues, placementWeights and initStates are never assigned.
         */
        public AdNetworkConfig build() {
            if (config != null) {
                keyValues = new HashMap<>();
                NetworkEntry[] groups = config.getNetworkEntries();
                // Groups with a null network or an empty key list are not stored, so
                // isNetworkAvailable later treats that network as absent. Pairs with a null name
                // or value are skipped; for example a group "a" with keys (id, x) and (k, null)
                // becomes {"a": {"id": "x"}}.
                if (groups != null && groups.length > 0) {
                    for (int i = 0; i < groups.length; i++) {
                        NetworkSettings keyGroup = groups[i].getNetwork();
                        if (keyGroup != null) {
                            NamedValueEntry[] keys = keyGroup.getKeys();
                            if (keys != null && keys.length > 0) {
                                HashMap<String, String> keyMap = new HashMap<>();
                                for (int j = 0; j < keys.length; j++) {
                                    NamedValue nv = keys[j].getNamedValue();
                                    if (nv != null) {
                                        if (nv.getName() != null && nv.getValue() != null) {
                                            keyMap.put(nv.getName(), nv.getValue());
                                        }
                                    }
                                }
                                // A later group with the same name replaces the earlier map.
                                keyValues.put(keyGroup.getName(), keyMap);
                            }
                        }
                    }
                }

                placementWeights = new HashMap<>();
                PlacementEntry[] placements = config.getPlacementEntries();
                if (placements != null && placements.length > 0) {
                    for (int i = 0; i < placements.length; i++) {
                        Placement group = placements[i].getPlacement();
                        if (group != null) {
                            DistributionRuleEntry[] distributionHolders = group.getRules();
                            if (distributionHolders != null && distributionHolders.length > 0) {
                                // Keys are String arrays, which HashMap compares by identity, so
                                // two rules with equal priority contents stay separate entries and
                                // a lookup needs the same array instance. Rules with priorities
                                // ["1"] weight 3 and ["2"] weight 5 give two entries.
                                HashMap<String[], Integer> distributions = new HashMap<>();
                                for (int j = 0; j < distributionHolders.length; j++) {
                                    DistributionRule rule = distributionHolders[j].getRule();
                                    if (rule != null) {
                                        if (rule.getPriority() != null && rule.getWeight() != null) {
                                            distributions.put(rule.getPriority(), rule.getWeight());
                                        }
                                    }
                                }
                                // Placements with no rules are left out, like network groups with
                                // no keys.
                                placementWeights.put(group.getName(), distributions);
                            }
                        }
                    }
                }
                // Must follow the keyValues loop, because availability checks read that map.
                initNetworks();
            }
            return new AdNetworkConfig(this);
        }

        /**
         * AdMob and Facebook are only marked available or not here; Flurry's state is set later
         * from its session listener, and InMobi's inside initInMobi.
         */
        private void initNetworks() {
            initStates = new HashMap<>();
            boolean present = isNetworkAvailable(AdNetwork.ADMOB);
            initStates.put(AdNetwork.ADMOB, present);
            present = isNetworkAvailable(AdNetwork.FACEBOOK);
            initStates.put(AdNetwork.FACEBOOK, present);
            // delayLog is true, so on success no FLURRY entry is written until onSessionStarted
            // puts true.
            if (initNetworkIfKeyPresent(AdNetwork.FLURRY, true)) {
                startFlurrySession(context, new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        AdLogger.logInfo(AdNetwork.FLURRY.toString() + " Init");
                        initStates.put(AdNetwork.FLURRY, true);
                        // Location reaches Flurry only if withLocation was called before build.
                        if (getLocation() != null)
                            FlurryAgent.setLocation((float) getLocation().getLatitude(), (float) getLocation().getLongitude());
                    }
                }, debug);
            }
            // Runs in every initNetworks call, which also marks the builder initialized whether or
            // not InMobi is available.
            initInMobi();
        }

        /**
         * Starts the InMobi SDK with an activity wrapper of the builder's context, applying the
         * location first when one was set.
         */
        public void initInMobi() {
            if (initNetworkIfKeyPresent(AdNetwork.INMOBI, false)) {
                InMobiSdk.setLogLevel(debug ? InMobiSdk.LogLevel.DEBUG : InMobiSdk.LogLevel.NONE);
                if (getLocation() != null)
                    InMobiSdk.setLocation(getLocation());
                InMobiSdk.init(ContextUtils.createActivityWrapper(context), context.getString(AdResources.ApiKeys.inmobi_api_key));
            }
            // Set whether or not InMobi started, so initIfNeeded does nothing afterwards.
            initialized = true;
        }

        /**
         * Returns true only when the network is available and its key string is non-empty. Every
         * false outcome stores false in initStates; on success the state is stored as true only
         * when delayLog is false.
         */
        private boolean initNetworkIfKeyPresent(AdNetwork network, boolean delayLog) {
            boolean present = false;
            if (isNetworkAvailable(network)) {
                String key = null;
                try {
                    key = context.getString(getApiKeyResId(network));
                } catch (Exception e) {
                    initStates.put(network, false);
                    return false;
                }
                if (key != null && !key.isEmpty()) {
                    present = true;
                    if (!delayLog) {
                        AdLogger.logInfo(network.toString() + " Init");
                        initStates.put(network, true);
                    }
                } else {
                    Log.e(MXMAdManager.class.getSimpleName(), getMissingKeyMessage(network));
                    initStates.put(network, false);
                }
            } else {
                initStates.put(network, false);
            }
            return present;
        }

        /**
         * Maps only FLURRY and INMOBI to a key resource; any other network throws.
         */
        private int getApiKeyResId(AdNetwork network) throws Exception {
            switch (network) {
                case FLURRY:
                    return AdResources.ApiKeys.flurry_api_key;
                case INMOBI:
                    return AdResources.ApiKeys.inmobi_api_key;
                default:
                    throw new Exception("This network does not require" +
                            " an api key for its init");
            }
        }

        /**
         * For a network whose string is "x" this reads "X not initialized! Impossible to find the
         * R.string.x_api_key id! ...".
         */
        private String getMissingKeyMessage(AdNetwork network) {
            return network.toString().toUpperCase() + " not" +
                    " initialized! Impossible to find the R.string." + network.toString() +
                    "_api_key id! Did you add a correct api key in your string.xml file?";
        }

        // A network counts as available when its SDK class is present and the configuration lists it
        private boolean isNetworkAvailable(AdNetwork network) {
            // Needs keyValues to be non-null, so it only works once build has filled that map.
            return MXMAdManager.isClassAvailable(network.getClassName()) &&
                    keyValues.containsKey(network.toString());
        }

        /**
         * Returns the builder so calls can be chained before build.
         */
        public AdNetworkConfigBuilder withLogging(boolean enable) {
            setLoggingEnabled(enable);
            return AdNetworkConfigBuilder.this;
        }

        public void setLoggingEnabled(boolean loggingEnabled) {
            this.loggingEnabled = loggingEnabled;
        }

        /**
         * Must be called before build for the location to reach Flurry and InMobi.
         */
        public AdNetworkConfigBuilder withLocation(Location location) {
            this.location = location;
            return AdNetworkConfigBuilder.this;
        }

        public Location getLocation() {
            return location;
        }

    }
}
