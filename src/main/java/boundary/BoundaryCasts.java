package boundary;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Presents an object from the other side of a boundary as one of this side's interfaces.
 */
public final class BoundaryCasts {
    private BoundaryCasts() {
    }

    /**
     * Returns a proxy of the interface {@code type} that forwards each call to {@code obj}: to its
     * invoke method when it is an InvocationHandler, else to its method of the same name and
     * parameter types. A null object gives null.
     */
    public static Object castTo(Class<?> type, Object obj) {
        if (obj == null) {
            return null;
        }
        InvocationHandler handler;
        // Used as is, so every call goes straight to its invoke method.
        if (obj instanceof InvocationHandler) {
            handler = (InvocationHandler) obj;
        } else {
            handler = (proxy, method, args) -> {
                // Looked up again on every call; only public methods are found, so a method
                // missing on obj fails that call with NoSuchMethodException.
                Method target = obj.getClass().getMethod(method.getName(), method.getParameterTypes());
                try {
                    // A public method of a class that is not public needs this to be invoked.
                    target.setAccessible(true);
                } catch (RuntimeException ignored) {
                    // Left as it is; invoke reports any access failure.
                }
                try {
                    return target.invoke(obj, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the target's own exception, so callers see it rather than the
                    // reflection wrapper.
                    throw e.getCause();
                }
            };
        }
        // The proxy is defined in the interface's class loader and implements only that interface.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
