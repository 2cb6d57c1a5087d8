/*
 * Turns ad responses, stored events, sessions, settings keys, extras and action snapshots into
 * plain value objects, and builds tracking urls for an ad event. Most methods read records from
 * singletons such as Storage, SettingsStore, ExtraStore and LocationProvider, then copy their
 * fields into newly built list entries. nextId hands out increasing ids shared across the process.
 */
package app.ui;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class EventDataFactory {
   /**
    * Shared by all callers, so incrementAndGet keeps ids unique across threads, and the first id
    * returned is 1.
    */
   private static final AtomicInteger counter = new AtomicInteger(0);

   public static int nextId() {
      return counter.incrementAndGet();
   }

   public static AdMetadata getFirstAdMetadata(AdSpaceResponse response) {
      if(response == null) {
         return null;
      } else {
         // Returns null when the response, its entry list, its first entry or that entry's
         // creative is missing. Entries after the first are ignored.
         List entries = response.entries;
         if(entries != null && !entries.isEmpty()) {
            AdSpaceEntry entry = (AdSpaceEntry)entries.get(0);
            if(entry == null) {
               return null;
            } else {
               AdCreative creative = entry.creative;
               return creative == null?null:toAdMetadata(creative);
            }
         } else {
            return null;
         }
      }
   }

   public static AdMetadata toAdMetadata(AdCreative creative) {
      if(creative == null) {
         return null;
      } else {
         int width = creative.width;
         int height = creative.height;
         String type = creative.type;
         String adId = creative.id;
         // The creative's url is passed in the creative-id position of AdMetadata.
         String creativeId = creative.url;
         return new AdMetadata(width, height, type, adId, creativeId);
      }
   }

   public static AdSize getOrientation() {
      int rotation;
      // Rotation 1 maps to PORTRAIT and 2 to LANDSCAPE. Any other value gives UNKNOWN.
      return (rotation = DensityUtils.getRotation()) == 1?AdSize.PORTRAIT:(rotation == 2?AdSize.LANDSCAPE:AdSize.UNKNOWN);
   }

   public static LocationData getLocationData() {
      // With no last known location, the returned object keeps its default field values.
      LocationData data = new LocationData();
      Location lastLocation = LocationProvider.getInstance().getLastLocation();
      if(lastLocation != null) {
         double lat = (float)lastLocation.getLatitude();
         double lon = (float)lastLocation.getLongitude();
         double acc = (double)lastLocation.getAccuracy();
         // Latitude, longitude and accuracy are all rounded to the same precision taken from
         // LocationProvider.
         int precision = LocationProvider.getPrecision();
         data.latitude = (float)StringUtils.round(lat, precision);
         data.longitude = (float)StringUtils.round(lon, precision);
         data.accuracy = (float)StringUtils.round(acc, precision);
      }

      return data;
   }

   public static List<String> getParamKeys() {
      ArrayList result = new ArrayList();
      // Only the keys of the settings map are returned. Their order follows HashMap iteration, so
      // it is not stable between runs.
      HashMap paramMap = SettingsStore.getInstance().getAll();
      if(!paramMap.isEmpty()) {
         Iterator iterator = paramMap.keySet().iterator();

         while(iterator.hasNext()) {
            String pkg = (String)iterator.next();
            result.add(pkg);
         }
      }

      return result;
   }

   public static List<ParamEntry> getParams() {
      ArrayList params = new ArrayList();
      ExtraStore extraStore = ExtraStore.getInstance();

      ParamEntry param;
      // Each param is added in the loop's update clause, after the body has filled in its code and
      // value.
      for(Iterator iterator = Collections.unmodifiableMap(extraStore.extras).entrySet().iterator(); iterator.hasNext(); params.add(param)) {
         Map.Entry entry = (Map.Entry)iterator.next();
         param = new ParamEntry();
         param.code = ((IdSource)entry.getKey()).code;
         // Enabled sources have their bytes turned into a String with the platform default
         // charset. Other sources go through StringUtils.encode.
         if(((IdSource)entry.getKey()).enabled) {
            param.value = new String((byte[])entry.getValue());
         } else {
            param.value = StringUtils.encode((byte[])entry.getValue());
         }
      }

      return params;
   }

   public static List<StoredEventInfo> getEvents() {
      ArrayList events = new ArrayList();
      // The event store is loaded before its records are read.
      Storage.getInstance().events.load();
      Iterator iterator = Storage.getInstance().events.getEventRecords().iterator();

      while(iterator.hasNext()) {
         EventRecord record = (EventRecord)iterator.next();
         StoredEventInfo event = new StoredEventInfo();
         event.id = record.id;
         event.name = record.name;
         event.sessionId = record.sessionId;
         event.type = record.type;
         event.value = record.value;
         event.params = record.params;
         event.serial = record.serial;
         event.count = record.count;
         event.flags = record.flags;
         event.extra = record.extra;
         events.add(event);
      }

      return events;
   }

   public static List<SessionEntry> getSessions() {
      ArrayList sessions = new ArrayList();
      // The getInstance results are discarded; session records are read through the static
      // getSessionStore after refresh().
      Storage.getInstance();
      Storage.getSessionStore().refresh();
      Storage.getInstance();
      Iterator iterator = Storage.getSessionStore().getSessionRecords().iterator();

      while(iterator.hasNext()) {
         SessionRecord record = (SessionRecord)iterator.next();
         SessionEntry sessionEntry = new SessionEntry();
         sessionEntry.id = record.id;
         sessionEntry.endTime = record.endTime;
         sessionEntry.startTime = record.startTime;
         sessions.add(sessionEntry);
      }

      return sessions;
   }

   // Converts snapshots into action groups, keeping only enabled actions and skipping empty groups.
   public static List<ActionGroupInfo> toActionGroups(List<Snapshot> snapshots) {
      ArrayList actionGroups = new ArrayList();
      Iterator snapshotIterator = snapshots.iterator();

      while(snapshotIterator.hasNext()) {
         Snapshot snapshot = (Snapshot)snapshotIterator.next();
         ActionGroupInfo actionGroup = new ActionGroupInfo();
         actionGroup.timestamp = snapshot.timestamp;
         // A null snapshot name becomes an empty string.
         actionGroup.name = snapshot.name == null?"":snapshot.name;
         ArrayList actions = new ArrayList();
         // Items are iterated inside a block synchronized on the snapshot itself.
         synchronized(snapshot) {
            Iterator itemIterator = snapshot.items.iterator();

            while(itemIterator.hasNext()) {
               ActionRecord record = (ActionRecord)itemIterator.next();
               if(record.enabled) {
                  ActionInfo item = new ActionInfo();
                  item.name = record.name;
                  item.value = record.value;
                  Map params = record.params;
                  // Each action gets its own HashMap copy of the record's params, so later changes
                  // to the record's map do not show in the action.
                  HashMap fixed = new HashMap();
                  fixed.putAll(params);
                  item.params = fixed;
                  actions.add(item);
               }
            }
         }

         actionGroup.actions = actions;
         // A group whose snapshot had no enabled actions is built but then dropped.
         if(actions.size() > 0) {
            actionGroups.add(actionGroup);
         }
      }

      return actionGroups;
   }

   // Builds tracking urls for the event; a "%{eventParams}" placeholder in the query is replaced by the event's params.
   public static List<TrackingUrl> buildTrackingUrls(AdSpaceEntry match, AdEventData event) {
      ArrayList urls = new ArrayList();
      List trackings = match.trackingEvents;
      String eventName = event.event.eventName;
      Iterator trackingIterator = trackings.iterator();

      while(trackingIterator.hasNext()) {
         TrackingEvent tracking = (TrackingEvent)trackingIterator.next();
         // Only tracking events whose name equals the event's name are used. Several may match,
         // and every url of each one yields its own TrackingUrl.
         if(tracking.eventName.equals(eventName)) {
            Iterator urlIterator = tracking.urls.iterator();

            while(urlIterator.hasNext()) {
               CharSequence url = (CharSequence)urlIterator.next();
               HashMap params = new HashMap();
               String s0 = url.toString();
               int i;
               String baseUrl;
               // A url without '?' is used whole as the base and carries no params.
               if((i = s0.indexOf('?')) == -1) {
                  baseUrl = s0;
               } else {
                  baseUrl = s0.substring(0, i);
                  String urlParams = s0.substring(i + 1);
                  if(urlParams.contains("%{eventParams}")) {
                     urlParams = urlParams.replace("%{eventParams}", "");
                     // Example: for "h/p?%{eventParams}&a=1", the base is "h/p" and the query left
                     // after removal is "&a=1". Event params go in first, and the parsed query
                     // params are added after them, so a query key a=1 overrides an event param
                     // also named a.
                     params.putAll(event.params);
                  }

                  params.putAll(StringUtils.parseQuery(urlParams));
               }

               // Normalization is applied only to the base, after the query has been split off.
               baseUrl = TrackingUrl.normalize(baseUrl);
               TrackingUrl tUrl = new TrackingUrl(baseUrl, params, event);
               urls.add(tUrl);
            }
         }
      }

      return urls;
   }
}
