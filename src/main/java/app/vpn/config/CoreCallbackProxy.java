package app.vpn.config;

import hyper.rex.vultravpn.util.DebugLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * The core's callback handler (libv2ray.CoreCallbackHandler, reached by reflection): status lines
 * the core emits go to the debug log; every call answers 0, the core's "ok".
 */
public final class CoreCallbackProxy implements InvocationHandler {

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "onEmitStatus":
                DebugLog.logInfo("V2Ray", "core: " + (args != null && args.length > 1 ? args[1] : ""));
                break;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "CoreCallbackProxy";
            default:
                break;
        }
        Class<?> r = method.getReturnType();
        if (r == Long.TYPE) return 0L;
        if (r == Integer.TYPE) return 0;
        if (r == Boolean.TYPE) return false;
        return null;
    }
}
