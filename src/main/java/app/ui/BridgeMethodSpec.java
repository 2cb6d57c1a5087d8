/*
 * Describes WebBridge as a bridge target and, once at class load, looks up two of its public
 * methods by reflection: one taking a Map and one taking no arguments.
 */
package app.ui;

import java.lang.reflect.Method;
import java.util.Map;

class BridgeMethodSpec implements BridgeSpec<WebBridge> {

    private static final Result<Method> mapMethod;
    private static final Result<Method> plainMethod;

    @Override
    public Class<WebBridge> getTargetClass() {
        return WebBridge.class;
    }

    // Resolve the bridge's methods reflectively by their declared names
    static {
        Result<Method> tempMapMethod = Result.failure();
        Result<Method> tempPlainMethod = Result.failure();
        try {
            Method mapMethodDef = WebBridge.class.getMethod("ॱ", Map.class);
            Method plainMethodDef = WebBridge.class.getMethod("ˊ");
            // Both successes are assigned only after both lookups pass, so if either method is
            // missing, both fields stay failures and the error is logged.
            tempMapMethod = Result.success(mapMethodDef);
            tempPlainMethod = Result.success(plainMethodDef);
        } catch (NoSuchMethodException reflectError) {
            AppLogger.debug(reflectError);
        }

        mapMethod = tempMapMethod;
        plainMethod = tempPlainMethod;
    }
}
