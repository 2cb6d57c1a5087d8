package app.ui.testing;

import java.lang.reflect.Field;
import java.util.Map;

import server.ApiServer;

/** Reads what the replacement API server keeps (its store's sessions and answers), for assertions. */
public final class ServerState {
    private ServerState() {
    }

    /** The device id (guid) of the server's session for a user token, or null if it has none. */
    public static String guidOf(ApiServer server, String token) throws ReflectiveOperationException {
        Object session = ((Map<?, ?>) get(server.getStore(), "sessions")).get(token);
        return session == null ? null : (String) get(session, "guid");
    }

    /** The answers to the quick questions the server keeps: "owner/question id/lyrics id" to the answer id. */
    public static Map<?, ?> answers(ApiServer server) throws ReflectiveOperationException {
        return (Map<?, ?>) get(server.getStore(), "answers");
    }

    private static Object get(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
