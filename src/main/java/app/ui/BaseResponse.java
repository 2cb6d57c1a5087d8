/*
 * Holds the common state of an API reply and parses its message, header and body envelope.
 * Subclasses call super.parse first, then read getBody() and getStatusCode() to fill data and
 * list. The status starts at 703 until parse or a setter replaces it. Header values drive helpers
 * such as isRenew, isCaptcha, isReady and isBlocked, and keepRaw lets a subclass keep the unparsed
 * string.
 */
package app.ui;

import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse<T> {
    /**
     * Set from the header only when it has an "available" key; subclasses and setAvailable also
     * write it.
     */
    protected int available;
    protected JSONObject body;
    /**
     * Stays -1 when the header gives no confidence.
     */
    public int confidence;
    protected String dirty;
    protected long executeTime;
    protected JSONObject header;
    /**
     * Untyped list that subclasses fill when the body holds an array; data then points at the last
     * entry added.
     */
    protected ArrayList list;
    protected JSONObject message;
    protected MatchSource mode;
    protected boolean spam;
    protected String hint, snapshotId, computingStatus;
    protected String rawResponse;
    protected T data;
    private boolean cached;
    private StatusCode statusCode;

    public BaseResponse() {
        // 703 is the starting code that getStatusCode reports until parse or a setter replaces it.
        this.statusCode = StatusCode.fromCode(703);
        this.list = new ArrayList();
        this.cached = false;
        this.mode = null;
        this.confidence = -1;
        this.cached = false;
    }

    public BaseResponse(StatusCode s) {
        this.statusCode = StatusCode.fromCode(703);
        this.list = new ArrayList();
        this.cached = false;
        this.mode = null;
        this.confidence = -1;
        this.statusCode = s;
        this.cached = false;
    }

    public void parse(String response) throws JSONException {
        if (keepRaw()) {
            this.rawResponse = response;
        }
        // new JSONObject throws JSONException for text that is not a JSON object, and the
        // exception reaches the caller before any header value is set; rawResponse may already be
        // stored by then.
        this.message = JsonUtils.optJSONObject(new JSONObject(response), "message");
        this.header = JsonUtils.optJSONObject(this.message, "header");
        // A header without status_code is treated as 200.
        this.statusCode = StatusCode.fromCode(JsonUtils.optIntOrDefault(this.header, "status_code", 200));
        // Scaled by 1000 and truncated to a long, e.g. 0.0125 becomes 12.
        this.executeTime = (long) (JsonUtils.optDouble(this.header, "execute_time") * 1000.0d);
        this.hint = JsonUtils.optString(this.header, "hint");
        this.dirty = JsonUtils.optString(this.header, "dirty");
        this.spam = JsonUtils.optBoolean(this.header, "spam");
        // A missing mode is looked up with null; hasMode treats a null result or MatchSource.NULL
        // as no mode.
        this.mode = MatchSource.getByID(JsonUtils.optStringOrDefault(this.header, "mode", null));
        this.confidence = JsonUtils.optIntOrDefault(this.header, "confidence", -1);
        this.snapshotId = JsonUtils.optString(this.header, "snapshot_id");
        this.computingStatus = JsonUtils.optString(this.header, "computing_status");
        // Without the key, available keeps whatever value it already had.
        if (JsonUtils.hasKey(this.header, "available")) {
            this.available = JsonUtils.optInt(this.header, "available");
        }
        // Reset so that a reused response never keeps the body from an earlier parse.
        this.body = null;
        if (JsonUtils.hasKey(this.message, "body")) {
            this.body = JsonUtils.optJSONObject(this.message, "body");
        }
    }

    /**
     * Drops only the JSON trees; extracted header values, status, data and list stay.
     */
    public void clear() {
        this.body = null;
        this.message = null;
        this.header = null;
    }

    protected JSONObject getBody() {
        return this.body;
    }

    public void setStatusCode(int value) {
        this.statusCode = StatusCode.fromCode(value);
    }

    public void setStatusCode(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return this.statusCode;
    }

    public int getStatusCodeValue() {
        return this.statusCode.getCode();
    }

    public boolean isRenew() {
        // True only for an auth-failure status whose hint is exactly "renew"; isCaptcha applies
        // the same test to "captcha".
        return this.statusCode.isAuthFailed() && !TextUtils.isEmpty(this.hint) && this.hint.equals("renew");
    }

    public boolean isCaptcha() {
        return this.statusCode.isAuthFailed() && !TextUtils.isEmpty(this.hint) && this.hint.equals("captcha");
    }

    public int getAvailable() {
        return this.available;
    }

    public void setAvailable(int value) {
        this.available = value;
    }

    public String getHint() {
        return this.hint;
    }

    public T getData() {
        return this.data;
    }

    public ArrayList getList() {
        return this.list;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setList(ArrayList<T> list) {
        this.list = list;
    }

    public void setCached(boolean value) {
        this.cached = value;
    }

    public boolean isCached() {
        return this.cached;
    }

    /**
     * A subclass returns true to have parse store the unparsed string in rawResponse.
     */
    protected boolean keepRaw() {
        return false;
    }

    public String getRawResponse() {
        return this.rawResponse;
    }

    public String getSnapshotId() {
        return this.snapshotId;
    }

    public boolean isReady() {
        // True only when computing_status is exactly "ready"; TextUtils.equals also accepts a null
        // value.
        return TextUtils.equals(this.computingStatus, "ready");
    }

    public boolean hasMode() {
        return (this.mode == null || this.mode.equals(MatchSource.NULL)) ? false : true;
    }

    public boolean isBlocked() {
        return hasMode() && this.mode.equals(MatchSource.BLOCKED);
    }

    public String getDirty() {
        return this.dirty;
    }

    public boolean isSpam() {
        return this.spam;
    }
}
