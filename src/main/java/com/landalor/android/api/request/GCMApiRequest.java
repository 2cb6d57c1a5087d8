/*
 * Keeps push-registration state (registration ID, user token, app version, push version and four
 * notification flags) as a gcm_register request. The context constructor starts from defaults and
 * then loads the saved entry, whose data string parseData unpacks; buildData packs the same fields
 * back before the base class saves them. needsUpdate compares the stored state with current config
 * and preference values, and buildParams turns the state into the parameter object for a
 * registration call, adding per-hub tags and IDs. The multicast and unicast IDs are set separately
 * and are neither parcelled nor packed into data.
 */
package com.landalor.android.api.request;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.ui.AzureHelper;
import app.ui.ConfigManager;
import app.ui.GcmHelper;
import app.ui.MxmApplication;
import app.ui.ShareUtils;
import app.ui.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMApiRequest extends ApiRequest implements Parcelable
{
    /**
     * Settings 33, 27, 28 and 29 fill the top, new, missing and announcements flag positions, each
     * cast to Integer and unboxed. The push version compared against is fixed at "2", the same
     * value resetDefaults uses.
     */
    public boolean needsUpdate(Context rContext)
    {
        return differsFrom("2", (String)ConfigManager.getValue("user_token"), GcmHelper.getAppVersionCode(rContext),
                (Integer)MxmApplication.getPreferenceStore().getSetting(33), (Integer)MxmApplication.getPreferenceStore().getSetting(27),
                (Integer)MxmApplication.getPreferenceStore().getSetting(28), (Integer)MxmApplication.getPreferenceStore().getSetting(29));
    }

    /**
     * Returns true at once when no registration ID is stored, and otherwise when any single field
     * differs. Example: stored flags 1,1,1,1 with version 40 against incoming 1,0,1,1 with version
     * 40 sets newEnabled, so the result is true although everything else matches. TextUtils.equals
     * makes two null tokens count as equal.
     */
    public boolean differsFrom(String pushVersion, String userToken, int appVersion, int lyricsTopEnabled, int lyricsNewEnabled,
            int lyricsMissingEnabled, int announcementsEnabled)
    {
        if (TextUtils.isEmpty(registrationId))
            return true;

        boolean topEnabled = (this.lyricsTopEnabled != lyricsTopEnabled),
                newEnabled = (this.lyricsNewEnabled != lyricsNewEnabled),
                missingEnabled = (this.lyricsMissingEnabled != lyricsMissingEnabled),
                announcementsOn = (this.announcementsEnabled != announcementsEnabled),
                differentVersionCode = (appVersion != this.appVersion),
                differentPushVersion = !this.pushVersion.equals(pushVersion),
                differentUserToken = !TextUtils.equals(this.userToken, userToken);

        return (topEnabled || newEnabled || missingEnabled || announcementsOn || differentVersionCode || differentPushVersion || differentUserToken);

    }

    public static final Parcelable.Creator<GCMApiRequest> CREATOR = new Parcelable.Creator<GCMApiRequest>()
    {
        public GCMApiRequest fromParcel(Parcel source)
        {
            return new GCMApiRequest(source);
        }

        public GCMApiRequest[] newArrayOf(int size)
        {
            return new GCMApiRequest[size];
        }

        @Override
        public GCMApiRequest createFromParcel(Parcel source)
        {
            return fromParcel(source);
        }

        @Override
        public GCMApiRequest[] newArray(int size)
        {
            return newArrayOf(size);
        }
    };

    private String pushVersion;

    private String registrationId;

    private String userToken;

    private int appVersion;

    private int lyricsTopEnabled;

    private int lyricsNewEnabled;

    private int lyricsMissingEnabled;

    private int announcementsEnabled;

    private String multicastRegistrationId;

    private String unicastRegistrationId;

    /**
     * Flags default to 1 and appVersion to -1, so any non-negative version code counts as
     * different until real values are loaded or set.
     */
    private void resetDefaults()
    {
        lyricsTopEnabled = 1;
        lyricsNewEnabled = 1;
        lyricsMissingEnabled = 1;
        announcementsEnabled = 1;
        pushVersion = "2";
        userToken = null;
        registrationId = null;
        appVersion = -1;

        multicastRegistrationId = null;
        unicastRegistrationId = null;
    }

    /**
     * resetDefaults must run before loading: when no entry is saved or data is empty, parseData
     * changes nothing and these defaults stand.
     */
    public GCMApiRequest(Context context)
    {
        super(ApiRequestType.GCM_REGISTER);

        resetDefaults();

        loadRequestType(context, ApiRequestType.GCM_REGISTER);
    }

    public GCMApiRequest()
    {
        super(ApiRequestType.GCM_REGISTER);

        resetDefaults();
    }

    /**
     * Takes defaults from the no-argument constructor, then the overridden readFromParcel reads
     * the base fields before this class's own.
     */
    public GCMApiRequest(Parcel source)
    {
        this();
        readFromParcel(source);
    }

    /**
     * Sets every persisted field at once; nothing is stored until saveToPreferences is called.
     */
    public void setValues(String pushVersion, String userToken, int appVersion, String registrationId, int lyricsTopEnabled,
            int lyricsNewEnabled, int lyricsMissingEnabled, int announcementsEnabled)
    {
        this.pushVersion = pushVersion;
        this.userToken = userToken;
        this.appVersion = appVersion;
        this.registrationId = registrationId;
        this.lyricsTopEnabled = lyricsTopEnabled;
        this.lyricsNewEnabled = lyricsNewEnabled;
        this.lyricsMissingEnabled = lyricsMissingEnabled;
        this.announcementsEnabled = announcementsEnabled;
    }

    /**
     * JSONObject.put with a null value removes the key, so a null token or registration ID is
     * simply absent from data.
     */
    @Override
    void buildData() throws JSONException
    {
        super.buildData();

        JSONObject jParamObject = new JSONObject();
        jParamObject.put("userToken", userToken);
        jParamObject.put("pushVersion", pushVersion);
        jParamObject.put("registrationId", registrationId);
        jParamObject.put("appVersion", appVersion);
        jParamObject.put("lyricsTopEnabled", lyricsTopEnabled);
        jParamObject.put("lyricsNewEnabled", lyricsNewEnabled);
        jParamObject.put("lyricsMissingEnabled", lyricsMissingEnabled);
        jParamObject.put("announcementsEnabled", announcementsEnabled);

        this.data = jParamObject.toString();

    }

    /**
     * The isNull check turns a missing or JSON-null token into a Java null rather than the string
     * "null". Fields are assigned in order, so a JSONException on a missing key leaves that field
     * and every later one at its previous value.
     */
    @Override
    public void parseData()
    {
        super.parseData();

        if (!TextUtils.isEmpty(this.data))
        {
            try
            {
                JSONObject params = new JSONObject(this.data);
                userToken = params.isNull("userToken") ? null : params.getString("userToken");
                pushVersion = params.getString("pushVersion");
                registrationId = params.getString("registrationId");
                appVersion = params.getInt("appVersion");
                lyricsTopEnabled = params.getInt("lyricsTopEnabled");
                lyricsNewEnabled = params.getInt("lyricsNewEnabled");
                lyricsMissingEnabled = params.getInt("lyricsMissingEnabled");
                announcementsEnabled = params.getInt("announcementsEnabled");
            }
            catch (JSONException e)
            {
            }

        }
    }

    public String getRegistrationId()
    {
        return registrationId;
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * Must mirror writeToParcel exactly, following the base class's status, data and name.
     */
    public void readFromParcel(Parcel parcel)
    {
        super.readFromParcel(parcel);

        userToken = parcel.readString();
        pushVersion = parcel.readString();
        registrationId = parcel.readString();
        appVersion = parcel.readInt();
        lyricsTopEnabled = parcel.readInt();
        lyricsNewEnabled = parcel.readInt();
        lyricsMissingEnabled = parcel.readInt();
        announcementsEnabled = parcel.readInt();
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(userToken);
        dest.writeString(pushVersion);
        dest.writeString(registrationId);
        dest.writeInt(appVersion);
        dest.writeInt(lyricsTopEnabled);
        dest.writeInt(lyricsNewEnabled);
        dest.writeInt(lyricsMissingEnabled);
        dest.writeInt(announcementsEnabled);
    }

    public JSONObject buildParams(Context context) throws JSONException {

        JSONObject params = new JSONObject();

        // The timestamp uses the current time with the device's zone offset. Each flag is sent as
        // a boolean that is true only when the stored value is exactly 1.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss Z");
        String dateString = simpleDateFormat.format(new Date(System
                .currentTimeMillis()));
        params.put("timestamp", dateString);
        params.put("build_number", MxmApplication.getVersionCode());

        params.put("notifications.lyrics.top", lyricsTopEnabled == 1);
        params.put("notifications.lyrics.new", lyricsNewEnabled == 1);
        params.put("notifications.lyrics.missing", lyricsMissingEnabled == 1);
        params.put("notifications.messages.info", announcementsEnabled == 1);

        params.put("v", pushVersion);

        /* An empty registration ID is sent while top lyrics notifications are disabled */
        boolean gcmNeedsToBeReset = isLyricsTopDisabled();
        params.put("registration_id", gcmNeedsToBeReset ? "" : registrationId);

        /* Add locale */
        params.put("lang", ShareUtils.getLocaleCode(context));

        /* Add multicast and unicast hub tags */
        params.put(AzureHelper.getHubName("multicast-hub"), AzureHelper.getMulticastTagsJson(context));
        // Each hub's tag list is stored under the hub name itself.
        params.put(AzureHelper.getHubName("unicast-hub"), AzureHelper.getUnicastTagsJson(context));

        /* If we have registration IDs for each hub and they're valid, use them */
        if (!StringHelper.isBlank(multicastRegistrationId))
            params.put("registration_id." + AzureHelper.getHubName("multicast-hub"), multicastRegistrationId);
        // A hub's registration ID is added only when a non-blank one was set, under
        // "registration_id." followed by the hub name.
        if (!StringHelper.isBlank(unicastRegistrationId))
            params.put("registration_id." + AzureHelper.getHubName("unicast-hub"), unicastRegistrationId);

        return params;
    }

    /**
     * Only exactly 0 counts as disabled, so a value such as 2 is neither enabled in buildParams
     * nor disabled here.
     */
    public boolean isLyricsTopDisabled()
    {
        return lyricsTopEnabled == 0;
    }

    /**
     * Must be set before buildParams for the hub-specific ID to be sent, since these IDs are not
     * persisted.
     */
    public void setMulticastRegistrationId(String id)
    {
        multicastRegistrationId = id;
    }

    public void setUnicastRegistrationId(String id)
    {
        unicastRegistrationId = id;
    }
}
