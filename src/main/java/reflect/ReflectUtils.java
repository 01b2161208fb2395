package reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods the SDK hides. Failures come back unchecked, with the cause of a failed call.
 */
public abstract class ReflectUtils {

    /** Invokes the named method of the target, declared on its class or a superclass. */
    public static Object invokeMethod(Object target, String name, Class<?>[] parameterTypes,
            Object... args) {
        try {
            Method method = findMethod(target.getClass(), name, parameterTypes);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(name + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name + " not callable", e);
        }
    }

    private static Method findMethod(Class<?> type, String name, Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
