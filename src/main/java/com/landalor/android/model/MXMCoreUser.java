/*
 * Holds the signed-in user's data and keeps one shared instance of it for the whole process,
 * stored as JSON in shared preferences. getInstance loads that instance from preferences through
 * loadFromJson the first time it is needed. After a successful login, fromAccount or
 * fromCredential replaces the instance, and loadFromJson can replace a user or merge into it from
 * a JSON string. Each of these paths attaches an account profile and a crowd user, and
 * saveToPreferences writes the shared instance back together with those two objects. Derived
 * values such as first and last name, initials, account type and picture URL prefer the attached
 * profile when there is one.
 */
package com.landalor.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.model.credential.MXMCoreCredential;
import com.landalor.android.model.credential.MXMCoreCredentialAccount;
import com.landalor.android.model.user.MXMCoreAccount;
import com.landalor.android.model.user.MXMCoreAccountProfile;
import com.landalor.android.model.user.MXMCoreAccountUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.ui.AccountType;
import app.ui.ConfigManager;
import app.ui.JsonUtils;
import app.ui.VariousUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMCoreUser implements Parcelable {

    /**
     * Identity fields stored in the JSON; the prefix of userId decides the result of
     * getAccountType and isFacebookUser.
     */
    String userId;
    String accountId;
    String name;
    String email;
    String picture;
    String gender;
    /**
     * birthDate is filled only from an account, a credential or a parcel; parseFromJson and toJson
     * do not carry it, so it is not part of the stored JSON.
     */
    String birthDate;
    /**
     * Neither clearFields nor resetUser resets location, and fromAccount and fromCredential copy
     * it from the previous shared instance.
     */
    MXMLocation location;
    /**
     * crowdUser and profile come from their own preferences rather than from this object's JSON,
     * and saveToPreferences saves them separately.
     */
    private MXMCrowdUser crowdUser;
    private MXMCoreAccountProfile profile;

    /**
     * Shared user for the process; the static builders replace or update it, and getInstance fills
     * it on first use.
     */
    private static MXMCoreUser instance = null;

    /**
     * Resets only the string fields; location, crowdUser and profile keep their values.
     */
    private void clearFields() {
        userId = null;
        accountId = null;
        name = null;
        email = null;
        picture = null;
        gender = null;
        birthDate = null;
    }

    public MXMCoreUser() {
        clearFields();
    }

    /**
     * The no-argument constructor clears the fields first, then they are read in the fixed order
     * that readFromParcel expects.
     */
    public MXMCoreUser(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    public MXMCoreUser(JSONObject jsonData) {
        clearFields();
        parseFromJson(jsonData);
    }

    /**
     * A null object leaves the fields cleared. The key "id" maps to accountId and "user_id" to
     * userId; location is set to a new MXMLocation whatever the "location" key holds.
     */
    public void parseFromJson(JSONObject jsonData) {
        if (jsonData == null) {
            return;
        }
        userId = JsonUtils.optStringOrDefault(jsonData, "user_id", null);
        accountId = JsonUtils.optStringOrDefault(jsonData, "id", null);
        name = JsonUtils.optStringOrDefault(jsonData, "name", null);
        email = JsonUtils.optStringOrDefault(jsonData, "email", null);
        picture = JsonUtils.optStringOrDefault(jsonData, "picture", null);
        gender = JsonUtils.optStringOrDefault(jsonData, "gender", null);
        location = new MXMLocation(JsonUtils.optJSONObject(jsonData, "location"));
    }

    /**
     * Writes the same keys parseFromJson reads, so the result can be passed back to loadFromJson;
     * birthDate, profile and crowdUser are left out. org.json drops a key whose value is null, so
     * null fields are simply absent, and a JSONException is printed while the partly filled object
     * is still returned.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();

        try {
            jo.put("user_id", userId);
            jo.put("id", accountId);
            jo.put("name", name);
            jo.put("email", email);
            jo.put("picture", picture);
            jo.put("gender", gender);
            jo.put("location", location != null ? location.toJson() : null);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return jo;
    }

    /**
     * Reads the stored JSON and replaces the shared instance (merge is false); a missing entry
     * gives a blank user. It locks on the class, the same lock the static synchronized methods
     * hold, so entering it from getInstance re-enters that lock.
     */
    private static void loadFromPreferences(Context context) {
        synchronized (MXMCoreUser.class) {
            SharedPreferences sp = context
                    .getSharedPreferences("com.landalor.android.lyrify.MXMUser", ConfigManager.getPrefsMode());
            String jsonString = sp.getString("com.landalor.android.lyrify.MXMUser.SP_JSON", null);

            loadFromJson(context, jsonString, false);
        }
    }

    /**
     * Only the first call reads preferences; later calls return the cached object even if the
     * preferences have changed since.
     */
    public static synchronized MXMCoreUser getInstance(Context context) {
        if (instance == null) {
            loadFromPreferences(context);
        }

        return instance;
    }

    /**
     * An empty or null string replaces the instance with a blank user and does not load the
     * profile or crowd user. If the string can't be parsed, the current instance is kept, or a
     * blank one is made if there was none. With merge, each non-empty field of the parsed user
     * overwrites the matching field, so merging {"name":"Ann"} into a user named Bob with an email
     * keeps the email and changes the name to Ann.
     */
    public static synchronized MXMCoreUser loadFromJson(Context context, String jsonString, boolean merge) {
        if (TextUtils.isEmpty(jsonString)) {
            instance = new MXMCoreUser();
        } else {
            MXMCoreUser user = null;

            try {
                user = new MXMCoreUser(new JSONObject(jsonString));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            if (user != null) {
                // With no previous instance the parsed user becomes the instance, and a merge then
                // copies its fields onto itself with no effect.
                if (instance == null) {
                    instance = user;
                }

                if (merge) {
                    if (!TextUtils.isEmpty(user.accountId)) {
                        instance.accountId = user.accountId;
                    }
                    if (!TextUtils.isEmpty(user.userId)) {
                        instance.userId = user.userId;
                    }
                    if (!TextUtils.isEmpty(user.name)) {
                        instance.name = user.name;
                    }
                    if (!TextUtils.isEmpty(user.email)) {
                        instance.email = user.email;
                    }
                    if (!TextUtils.isEmpty(user.picture)) {
                        instance.picture = user.picture;
                    }
                    if (!TextUtils.isEmpty(user.gender)) {
                        instance.gender = user.gender;
                    }
                    if (!TextUtils.isEmpty(user.birthDate)) {
                        instance.birthDate = user.birthDate;
                    }
                    if (user.location != null) {
                        instance.location = user.location;
                    }
                } else {
                    instance = user;
                }
            }

            // Reached when parsing failed and nothing was loaded before, so this method never
            // returns null.
            if (instance == null) {
                instance = new MXMCoreUser();
            }

            // In every case with a non-empty string, the profile and crowd user are reloaded from
            // preferences and replace whatever the instance held.
            instance.profile = MXMCoreAccountProfile.loadFromPreferences(context);
            instance.crowdUser = MXMCrowdUser.loadFromPreferences(context);
        }

        return instance;
    }

    /**
     * True only for a non-empty userId that starts with "fb", the same prefix getAccountType
     * checks.
     */
    public boolean isFacebookUser() {
        return !TextUtils.isEmpty(userId) && userId.startsWith("fb");
    }

    /**
     * Does nothing unless the account is non-null and its status is success, and in that case it
     * saves the account to preferences first. The shared instance is replaced only when the
     * account has both a user and a profile. A successful account without a profile is still
     * saved, but the method returns the old instance, which may be null.
     */
    public static MXMCoreUser fromAccount(Context context, MXMCoreAccount account) {
        if (account != null) {
            if (account.getStatus().isSuccess()) {

                /* Update prefs */
                account.saveToPreferences(context);

                /* Fill local object */
                MXMCoreUser user = new MXMCoreUser();
                MXMCoreAccountUser accountUser = account.getUser();
                if (accountUser != null) {

                    MXMCoreAccountProfile profile = accountUser.getProfile();
                    if (profile != null) {

                        user.accountId = accountUser.getAccountId();
                        user.email = profile.getEmail();
                        user.name = profile.getName();
                        // An empty userId from the profile leaves userId null, because the user
                        // was just created.
                        if (!TextUtils.isEmpty(profile.getUserId())) {
                            user.userId = profile.getUserId();
                        }
                        user.picture = profile.getPicture();
                        user.gender = profile.getGender();
                        user.birthDate = profile.getBirthday();

                        // The new user has no location yet, so the previous shared user's location
                        // is carried over.
                        if (instance != null && user.location == null) {
                            user.location = instance.location;
                        }

                        instance = user;
                        // Here the profile comes from the account itself and is saved after the
                        // switch, while the crowd user is still read from preferences.
                        instance.profile = profile;
                        instance.crowdUser = MXMCrowdUser.loadFromPreferences(context);

                        /* Update profile too */
                        profile.saveToPreferences(context);
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Replaces the shared instance only for a successful credential whose login source is not
     * AccountType.NONE and that carries an account; otherwise it returns the current instance,
     * possibly null, unchanged. Unlike fromAccount, it writes nothing to preferences and reads the
     * profile back from preferences instead of taking it from the credential.
     */
    public static MXMCoreUser fromCredential(Context context, MXMCoreCredential credential) {
        if (credential != null) {
            if (credential.getStatusCode().isSuccess()) {
                MXMCoreUser user = new MXMCoreUser();

                if (!credential.getLoginSource().equals(AccountType.NONE)) {

                    MXMCoreCredentialAccount account = credential.getAccount();
                    if (account != null) {

                        user.accountId = account.getId();
                        user.email = account.getEmail();
                        user.name = account.getName();
                        if (!TextUtils.isEmpty(account.getUserId())) {
                            user.userId = account.getUserId();
                        }
                        user.picture = account.getUserPicture();
                        user.gender = account.getGender();
                        user.birthDate = account.getBirthday();

                        if (instance != null && user.location == null) {
                            user.location = instance.location;
                        }

                        instance = user;
                        instance.profile = MXMCoreAccountProfile.loadFromPreferences(context);
                        instance.crowdUser = MXMCrowdUser.loadFromPreferences(context);
                    }
                }
            }
        }

        return instance;
    }

    public void saveToPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.landalor.android.lyrify.MXMUser",
                ConfigManager.getPrefsMode());
        SharedPreferences.Editor e = prefs.edit();
        // The JSON stored is that of the shared instance from getInstance, which may load it
        // first, while the crowd user and profile saved below are this object's.
        e.putString("com.landalor.android.lyrify.MXMUser.SP_JSON", MXMCoreUser.getInstance(context).toJson().toString());

        if (crowdUser != null) {
            crowdUser.saveToPreferences(context);
        }

        if (profile != null) {
            profile.saveToPreferences(context);
        }

        // commit writes synchronously, after the two nested objects have already saved their own
        // preferences.
        e.commit();
    }

    public String getEmail() {
        return email;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds up to two uppercase letters from getFirstName and getLastName, so "Ann Lee Smith"
     * gives "A" then "S", which is "AS". A one-word name gives one letter, and an empty result
     * means neither part was available. Any exception is printed and the letters gathered so far
     * are returned.
     */
    public String getInitials() {
        String initials = "";

        try {
            String first = getFirstName();
            String last = getLastName();

            if (!TextUtils.isEmpty(first)) {
                initials += "" + first.toUpperCase().charAt(0);
            }
            if (!TextUtils.isEmpty(last)) {
                initials += last.toUpperCase().charAt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return initials;
    }

    /**
     * A non-null profile decides alone, even when its first name is null. Otherwise runs of
     * whitespace in name collapse to one space and the first word is taken. A name that starts
     * with whitespace yields an empty first element, which getInitials skips, and a name of only
     * whitespace splits into no parts, which gives null.
     */
    public String getFirstName() {
        if (profile != null) {
            return profile.getFirstName();
        }
        if (!TextUtils.isEmpty(name)) {
            String[] splitted = name.replaceAll("\\s+", " ").split(" ");
            if (splitted.length == 0) {
                return null;
            } else {
                return splitted[0];
            }
        }
        return null;
    }

    /**
     * Uses the same profile rule as getFirstName; from name it takes the last word, so "Ann Lee
     * Smith" gives "Smith", and a one-word name gives null instead of repeating the first name.
     */
    public String getLastName() {
        if (profile != null) {
            return profile.getLastName();
        }
        if (!TextUtils.isEmpty(name)) {
            String[] splitted = name.replaceAll("\\s+", " ").split(" ");
            if ((splitted.length == 0) || (splitted.length == 1)) {
                return null;
            } else {
                return splitted[splitted.length - 1];
            }
        }
        return null;
    }

    /**
     * Maps the userId prefix to a type, checking the prefixes in the order shown; an empty or
     * unknown userId is AccountType.NONE.
     */
    public AccountType getAccountType() {
        if (TextUtils.isEmpty(userId)) {
            return AccountType.NONE;
        } else if (userId.startsWith("mxm")) {
            return AccountType.MXM;
        } else if (userId.startsWith("fb")) {
            return AccountType.FACEBOOK;
        } else if (userId.startsWith("g2")) {
            return AccountType.GOOGLE;
        } else {
            return AccountType.NONE;
        }
    }

    /**
     * The account type passed for adjusting the URL comes from the profile when one is attached,
     * and otherwise from the userId prefix.
     */
    public String getPictureUrl() {
        if (TextUtils.isEmpty(picture)) {
            return null;
        } else {
            if (profile == null) {
                return VariousUtils.adjustImageUrl(picture, getAccountType());
            } else {
                return VariousUtils.adjustImageUrl(picture, profile.getAccountType());
            }
        }
    }

    public String getGender() {
        return gender;
    }

    /* Returns the birth date as "MMdd", or null if missing or unparsable */
    public String getFormattedBirthDate() {
        // SimpleDateFormat is lenient by default, so "13/05/2000" rolls over to January 2001 and
        // gives "0105", while text that doesn't fit the pattern returns null. Calendar.MONTH
        // counts from zero, hence the +1.
        try {
            if (!TextUtils.isEmpty(birthDate)) {
                Date date = new SimpleDateFormat("MM/dd/yyyy").parse(birthDate);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DATE);

                String monthString = month < 10 ? "0" + month : month + "";
                String dayString = day < 10 ? "0" + day : day + "";

                return monthString + dayString;
            } else {
                return null;
            }
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Clears the identity fields of the shared instance, whichever object this is called on, keeps
     * location, profile and crowd user, and then persists through saveToPreferences.
     */
    public MXMCoreUser resetUser(Context context) {
        instance.accountId = null;
        instance.userId = null;
        instance.name = null;
        instance.email = null;
        instance.picture = null;
        instance.gender = null;
        instance.birthDate = null;

        saveToPreferences(context);

        return instance;
    }

    public MXMLocation getLocation() {
        return location;
    }

    /**
     * Sets the location on both the shared instance and this object, which can be two different
     * objects, for example one read from a parcel.
     */
    public void setLocation(MXMLocation location) {
        instance.location = location;
        this.location = location;
    }

    public MXMCoreAccountProfile getProfile() {
        return profile;
    }

    public void setCrowdUser(MXMCrowdUser crowdUser) {
        this.crowdUser = crowdUser;
    }

    public MXMCrowdUser getCrowdUser() {
        return crowdUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in exactly the order writeToParcel writes; each nested object is read only when
     * the flag byte before it is 1.
     */
    public void readFromParcel(Parcel parcel) {
        userId = parcel.readString();
        accountId = parcel.readString();
        name = parcel.readString();
        email = parcel.readString();
        picture = parcel.readString();
        gender = parcel.readString();
        birthDate = parcel.readString();

        if (parcel.readByte() == 1) {
            location = new MXMLocation(parcel);
        }
        if (parcel.readByte() == 1) {
            crowdUser = new MXMCrowdUser(parcel);
        }
        if (parcel.readByte() == 1) {
            profile = new MXMCoreAccountProfile(parcel);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(userId);
        parcel.writeString(accountId);
        parcel.writeString(name);
        parcel.writeString(email);
        parcel.writeString(picture);
        parcel.writeString(gender);
        parcel.writeString(birthDate);

        // A flag byte comes before each optional object so readFromParcel knows whether that
        // object's data follows.
        parcel.writeByte((byte) (location != null ? 1 : 0));
        if (location != null) {
            location.writeToParcel(parcel, flags);
        }
        parcel.writeByte((byte) (crowdUser != null ? 1 : 0));
        if (crowdUser != null) {
            crowdUser.writeToParcel(parcel, flags);
        }
        parcel.writeByte((byte) (profile != null ? 1 : 0));
        if (profile != null) {
            profile.writeToParcel(parcel, flags);
        }
    }

    /**
     * Rebuilds users through the Parcel constructor; users created this way are separate from the
     * shared instance.
     */
    public static final Creator<MXMCoreUser> CREATOR = new Creator<MXMCoreUser>() {

        @Override
        public MXMCoreUser createFromParcel(Parcel parcel) {
            return createUser(parcel);
        }

        public MXMCoreUser createUser(Parcel parcel) {
            return new MXMCoreUser(parcel);
        }

        @Override
        public MXMCoreUser[] newArray(int size) {
            return createUserArray(size);
        }

        public MXMCoreUser[] createUserArray(int size) {
            return new MXMCoreUser[size];
        }
    };
}
