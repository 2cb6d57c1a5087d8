/*
 * Holds one story parsed from JSON: its id, an optional bubble icon URL, an ads placement, an
 * autofocus flag, an ordered list of typed cards and an event-info schema. Cards are parsed in
 * order, and cards of unknown type are dropped. prepareAds then resolves native-ad cards. When
 * MxmApplication.isOnlineOrClickFree() is false it drops them; otherwise it requests one ad per ad
 * card, binds the results to the cards in order, removes unfilled ad cards and signals readiness
 * through AdsReadyCallback. Readiness is signalled at once when no ad cards remain or the ads were
 * already attached.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.NativeAd;
import com.landalor.android.model.MXMCoreTrack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstraction of ENTIRE story object, as parsed from its JSON object
 * Each story has an ID, an Ads Placement and a list of cards
 */
public class FloatingStory {
  protected EventInfo schema;
  
  private ArrayList<FloatingStoryCard> cards;
  private String storyId,
      customBubbleIconUrl,
      adsPlacement;
  /**
   * adsRequested becomes true only after ads are attached, and makes later prepareAds calls report
   * ready without a new request; adsLoading is true while a request is outstanding.
   */
  private boolean autofocus,
    adsRequested,
    adsLoading;
  
  public interface AdsReadyCallback {
    void onReady();
  }
  
  /**
   * Leaves schema null, so containsTrack returns false for stories built this way.
   */
  public FloatingStory() {
    this.cards = new ArrayList<>();
  }
  
  public FloatingStory(JSONObject storyObj) {
    this.cards = new ArrayList<>();
    parse(storyObj);
  }
  
  public ArrayList<FloatingStoryCard> getCards() {
    return cards;
  }
  
  public int getCardCount() {
    return (cards != null) ? cards.size() : 0;
    
  }
  
  public String getCustomBubbleIconUrl() {
    return customBubbleIconUrl;
  }
  
  public boolean isAutofocus() {
    return autofocus;
  }
  
  public String getId() {
    return storyId;
  }
  
  public EventInfo getSchema() {
    return schema;
  }
  
  /**
   * Starts the parsing of single story Object
   *
   * @param storyObj Story JSON object
   */
  private void parse(JSONObject storyObj) {
    if (storyObj == null) return;
    
    // Missing keys give null, and the checks below also turn empty icon and placement strings into
    // null, so callers need to test only for null.
    storyId = JsonUtils.optStringOrDefault(storyObj, "id", null);
    customBubbleIconUrl = JsonUtils.optStringOrDefault(storyObj, "custom_bubble_icon_url", null);
    adsPlacement  = JsonUtils.optStringOrDefault(storyObj, "ads_placement", null);
    autofocus = JsonUtils.optBooleanOrDefault(storyObj, "autofocus", false);
    
    if(TextUtils.isEmpty(customBubbleIconUrl)) {
      customBubbleIconUrl = null;
    }
  
    if(TextUtils.isEmpty(adsPlacement)) {
      adsPlacement = null;
    }
  
    // parse cards
    JSONArray cards = JsonUtils.optJSONArray(storyObj, "cards");
  
    if (cards != null) {
      for (int i = 0; i < cards.length(); i++) {
        try {
          // A malformed entry is logged and skipped, so the remaining cards still load.
          JSONObject cardObj = cards.getJSONObject(i);
        
          FloatingStoryCard card = new FloatingStoryCard(cardObj);
          if (card.getCardType() != FloatingStoryCard.CardType.UNKNOWN) {
            this.cards.add(card);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  
    JSONObject schema = JsonUtils.optJSONObjectOrDefault(storyObj, "schema", null);
    // Built even when the schema key is missing, in which case it receives null.
    this.schema = new EventInfo(schema);
  }
  
  // ---------------------------------------------------------------------------------- CARD UTILS
  
  public synchronized boolean hasIntroCard() {
    // Only the first card counts: an intro card elsewhere in the list is not reported.
    return cards != null
      && cards.size() > 0
      && cards.get(0).getCardType() == FloatingStoryCard.CardType.INTRO;
  }
  
  public synchronized boolean hasAdCards() {
    return countAdCards() > 0;
  }
  
  public synchronized int countAdCards() {
    int numAds = 0;
    
    if(cards != null && cards.size() > 0) {
      for(FloatingStoryCard card : cards) {
        if(card.isAdsCard()) {
          numAds++;
        }
      }
    }
    
    return numAds;
  }
  
  public boolean isAdsLoading() {
    return adsLoading;
  }
  
  public boolean containsTrack(MXMCoreTrack track) {
    // Compares the track's artist id, not its track id, with the schema's artist ids; a null track
    // looks up -1.
    long trackId = (track != null) ? track.getArtistId() : -1;
    return (schema != null) ? schema.getArtistIds().contains(trackId) : false;
  }
  
  /**
   * Prepare ads for eventual "native ad" type cards
   *
   * @param context This method needs a valid context
   */
  public synchronized void prepareAds(final Context context, final AdsReadyCallback callback, NativeAdFetcher customFetcher) {
    // When this check fails, every ad card is removed up front, so the hasAdCards branch below is
    // skipped and the callback fires at once.
    if(!MxmApplication.isOnlineOrClickFree()) {
      AppLogger.debug("FloatingStory", "Story has ads and we are premium user! removing ads cards");
      ArrayList<FloatingStoryCard> cardsToRemove = new ArrayList<>();
      for(FloatingStoryCard card : cards) {
        if(card.isAdsCard()) {
          cardsToRemove.add(card);
        }
      }
      cards.removeAll(cardsToRemove);
    }
    
    // if we have native ads, request them
    if (hasAdCards()) {
      if (!adsRequested) {
        adsLoading = true;
        
        NativeAdFetcher fetcher = customFetcher;
        if(fetcher == null) {
          fetcher = NativeAdFetcher.getInstance(context.getApplicationContext());
        }
        
        // Requests exactly one ad per ad card for the floating bubble placement; for example, 3 ad
        // cards request 3 ads.
        fetcher.loadAdsDefault(countAdCards(), new AdsLoadListener() {
          @Override
          public void onAdsLoaded(ArrayList<NativeAd> ads) {
            AppLogger.debug("FloatingStory", "Story ads ready! " + ((ads != null) ? ads.size() : ads));
            attachAds(ads);
            adsLoading = false;
          }
          
          @Override
          public void onAdsRetrieved(ArrayList<NativeAd> ads) {
            AppLogger.debug("FloatingStory", "Story ads (partial) ready! " + ((ads != null) ? ads.size() : ads));
            attachAds(ads);
            adsLoading = false;
          }
          
          @Override
          public void onAdsError(com.facebook.ads.AdError error) {
            AppLogger.debug("FloatingStory", "Story ads NOT AVAILABLE ");
            attachAds(null);
            adsLoading = false;
          }
          
          @Override
          public void onRetryAfter(long millis) {
            AppLogger.debug("FloatingStory", "Story ads NOT AVAILABLE, request ignored!!");
            // Unlike the other outcomes, this neither attaches ads nor calls the callback, and
            // adsRequested stays false, so a later call requests again.
            adsLoading = false;
          }
          
          private void attachAds(ArrayList<NativeAd> ads) {
            // loop all cards and attach ads
            for (FloatingStoryCard card : cards) {
              if (card.isAdsCard()) {
                // Ads are taken from the front of the list in card order. With 3 ad cards and 2
                // ads, the first two cards get ads and the third gets null, is removed below and
                // is logged as 1 missing.
                NativeAd nativeAd = (ads != null && ads.size() > 0) ? ads.remove(0) : null;
                
                if (nativeAd != null) {
                  card.setNativeAd(nativeAd);
                  card.registerAdListener();
                } else {
                  card.setNativeAd((NativeAd) null);
                }
              }
            }
            
            // get all cards without ads
            ArrayList<FloatingStoryCard> cardsToRemove = new ArrayList<>();
            if (hasAdCards()) {
              for (FloatingStoryCard card : cards) {
                if (card.isAdsCard() && !card.hasNativeAd()) {
                  cardsToRemove.add(card);
                }
              }
            }
            
            // cleanup list
            cards.removeAll(cardsToRemove);
            
            // set cards ready for rendering
            adsRequested = true;
            
            AppLogger.debug("FloatingStory", "Waiting for story ads COMPLETED (missing ads: " + cardsToRemove.size() + ")");
            
            if (callback != null) {
              callback.onReady();
            }
          }
        }, AdPlacement.FLOATING_BUBBLE);
        
        AppLogger.debug("FloatingStory", "Waiting for story ads...");
      } else {
        AppLogger.debug("FloatingStory", "Ads was ready!");
        if (callback != null) {
          callback.onReady();
        }
      }
    } else {
      AppLogger.debug("FloatingStory", "Nothing to prepare async!");
      if (callback != null) {
        callback.onReady();
      }
    }
  }
}
