/*
 * Attaches one throwable to another as a suppressed exception by calling Throwable's
 * addSuppressed(Throwable) through reflection. The lookup sits in a nested holder class whose
 * static initializer runs once, on first use of its field, so every later call reuses the same
 * Method. When no matching method is found the field stays null, and addSuppressed then returns
 * without doing anything. createSuppressionStrategy returns a new FallbackThreadLocalRandom on
 * each call.
 */
package suppress;

import kotlin.jvm.internal.Intrinsics;

import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

import java.lang.reflect.Method;

public class SuppressedExceptions {
    public void addSuppressed(Throwable throwable, Throwable exception) {
        try {
            Method method = SuppressedExceptions.AddSuppressedHolder.addSuppressedMethod;
            if (method == null) {
                return;
            }
            method.invoke(throwable, exception);
        } catch (Throwable thrown) {
            // Any failure, including the InvocationTargetException from the reflective call, is
            // thrown on unchanged rather than wrapped.
            throw rethrow(thrown);
        }
    }

    public Random createSuppressionStrategy() {
        return new FallbackThreadLocalRandom();
    }

    // Throws the given throwable unchanged, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class AddSuppressedHolder {
        public static final Method addSuppressedMethod;

        static {
            Method[] methods = Throwable.class.getMethods();
            Method method = null;
            int length = methods.length;
            int index = 0;
            while (true) {
                if (index < length) {
                    Method candidate = methods[index];
                    boolean matches = false;
                    if (Intrinsics.areEqual(candidate.getName(), "addSuppressed")) {
                        Class<?>[] parameterTypes = candidate.getParameterTypes();
                        // Only a method with exactly one parameter of type Throwable matches, and
                        // the first such method in getMethods order is kept.
                        if ((parameterTypes.length == 1 ? parameterTypes[0] : null) == Throwable.class) {
                            matches = true;
                        }
                    }
                    if (matches) {
                        method = candidate;
                        break;
                    }
                    index++;
                } else {
                    break;
                }
            }
            addSuppressedMethod = method;
            // Looks up getSuppressed as well; the result is not kept.
            int count = methods.length;
            int j = 0;
            while (true) {
                if (j >= count) {
                    break;
                } else if (Intrinsics.areEqual(methods[j].getName(), "getSuppressed")) {
                    break;
                } else {
                    j++;
                }
            }
        }
    }
}
