/*
 * Replaces the static libcore.io.Libcore.os field with a dynamic proxy that keeps environment
 * variables in VARS and passes every other call to the object it replaced. install() must run
 * before code sets or reads variables. Each call empties VARS, and calls after the first keep the
 * existing proxy rather than wrapping it again.
 */
package io.github.zaltavel.mareshine;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;

/**
 * The process environment for tests: the host's libcore keeps none, so what the app exports for
 * the game (android.system.Os.setenv) is kept here, where Os.getenv and Os.environ read it.
 */
final class Env {
    private Env() {}

    /**
     * TreeMap keeps names sorted, so environ lists entries in key order; the synchronized wrapper
     * puts calls from any thread behind one lock.
     */
    static final Map<String, String> VARS = java.util.Collections.synchronizedMap(new TreeMap<>());

    static void install() throws Exception {
        VARS.clear();
        Field field = Class.forName("libcore.io.Libcore").getField("os");
        Object real = field.get(null);
        if (Proxy.isProxyClass(real.getClass())) return;
        Class<?> os = Class.forName("libcore.io.Os");
        field.set(null, Proxy.newProxyInstance(os.getClassLoader(), new Class<?>[] {os}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "setenv":
                    // args[2] is setenv's overwrite flag: an existing value changes only when it
                    // is true, as POSIX setenv does.
                    if ((Boolean) args[2] || !VARS.containsKey(args[0])) VARS.put((String) args[0], (String) args[1]);
                    return null;
                case "unsetenv": VARS.remove(args[0]); return null;
                case "getenv": return VARS.get(args[0]);
                case "environ":
                    // Iterating a view of a synchronizedMap needs the map's own lock held by hand.
                    synchronized (VARS) {
                        return VARS.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
                    }
                default:
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflective wrapper, so callers see the real object's own
                        // exception.
                        throw e.getCause();
                    }
            }
        }));
    }
}
