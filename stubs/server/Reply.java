/*
 * Replacement for the app's REST API server, for tests and the start example: one reply of that
 * server, the {"message": {"header": {...}, "body": ...}} envelope that the app's BaseResponse and
 * its Response/Handler classes read.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Reply {
    /** The status codes the app tells apart (StatusCode.fromCode maps any other code to 703). */
    public static final int OK = 200;
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int SERVER_ERROR = 500;

    final int status;
    final JSONObject header = new JSONObject();
    Object body;
    /** Top-level "meta" object beside "message" (userblob.get carries last_updated there). */
    JSONObject meta;

    private Reply(int status, Object body) {
        this.status = status;
        this.body = body;
    }

    public static Reply ok(Object body) {
        return new Reply(OK, body);
    }

    /** A reply with a status and no body. */
    public static Reply status(int status) {
        return new Reply(status, null);
    }

    /** A failing reply whose header carries a hint (e.g. "renew" or "captcha" for 401). */
    public static Reply error(int status, String hint) {
        Reply reply = new Reply(status, null);
        reply.header("hint", hint);
        return reply;
    }

    public int getStatus() {
        return status;
    }

    public Object getBody() {
        return body;
    }

    public JSONObject getHeader() {
        return header;
    }

    /** Adds a header field (null values are left out). */
    public Reply header(String name, Object value) {
        try {
            header.putOpt(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(name, e);
        }
        return this;
    }

    /** The whole envelope; execute time in seconds. */
    public JSONObject toEnvelope(double executeSeconds) {
        try {
            JSONObject head = new JSONObject(header.toString());
            head.put("status_code", status);
            head.put("execute_time", Math.round(executeSeconds * 10000d) / 10000d);
            JSONObject message = new JSONObject();
            message.put("header", head);
            if (body instanceof JSONObject || body instanceof JSONArray) {
                message.put("body", body);
            } else if (status == OK) {
                message.put("body", new JSONObject());
            }
            JSONObject envelope = new JSONObject().put("message", message);
            if (meta != null) {
                envelope.put("meta", meta);
            }
            return envelope;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
