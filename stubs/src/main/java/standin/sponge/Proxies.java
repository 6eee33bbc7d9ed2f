// Part of the Sponge server stand-in used to run the plug-in here; not a real server.
package standin.sponge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;

/**
 * Answers large Sponge interfaces with a proxy whose handler covers only the methods the plug-in
 * and the library replacements call. Default methods pass on to the interface; any other method
 * throws, naming itself, so a gap shows at once.
 */
final class Proxies {

    // Returned by a handler for a method it does not answer.
    static final Object UNHANDLED = new Object();

    @FunctionalInterface
    interface Handler {
        Object handle(Object proxy, Method method, Object[] args) throws Throwable;
    }

    private Proxies() {
    }

    // Equality by identity; toString gives the state's string form.
    static <T> T create(final Class<T> type, final Object state, final Handler handler) {
        return make(type, Objects.requireNonNull(state, "state"), false, handler);
    }

    // Equality by the state object (for value types such as locations and enchantments).
    static <T> T value(final Class<T> type, final Object state, final Handler handler) {
        return make(type, Objects.requireNonNull(state, "state"), true, handler);
    }

    // The state object behind one of these proxies, or null for anything else.
    static Object stateOf(final Object proxy) {
        if (proxy != null && Proxy.isProxyClass(proxy.getClass()) && Proxy.getInvocationHandler(proxy) instanceof Dispatcher) {
            return ((Dispatcher) Proxy.getInvocationHandler(proxy)).state;
        }
        return null;
    }

    static boolean is(final Method method, final String name, final Class<?>... parameterTypes) {
        if (!method.getName().equals(name) || method.getParameterCount() != parameterTypes.length) {
            return false;
        }
        final Class<?>[] actual = method.getParameterTypes();
        for (int i = 0; i < actual.length; i++) {
            if (actual[i] != parameterTypes[i]) {
                return false;
            }
        }
        return true;
    }

    private static <T> T make(final Class<T> type, final Object state, final boolean valueEquality, final Handler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Dispatcher(state, valueEquality, handler)));
    }

    private static final class Dispatcher implements InvocationHandler {
        private final Object state;
        private final boolean valueEquality;
        private final Handler handler;

        Dispatcher(final Object state, final boolean valueEquality, final Handler handler) {
            this.state = state;
            this.valueEquality = valueEquality;
            this.handler = handler;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            final Object[] arguments = args == null ? new Object[0] : args;
            if (is(method, "equals", Object.class)) {
                return this.valueEquality ? this.state.equals(stateOf(arguments[0])) : proxy == arguments[0];
            }
            if (is(method, "hashCode")) {
                return this.valueEquality ? this.state.hashCode() : System.identityHashCode(proxy);
            }
            if (is(method, "toString")) {
                return String.valueOf(this.state);
            }
            final Object result = this.handler.handle(proxy, method, arguments);
            if (result != UNHANDLED) {
                return result;
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            throw new UnsupportedOperationException("Sponge stand-in: " + this.state + " does not handle "
                    + method.getDeclaringClass().getName() + "." + method.getName() + "(" + method.getParameterCount() + " args)");
        }
    }
}
