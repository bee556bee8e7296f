package net.dravavan.android.imsmediaplayer.common;

import java.lang.reflect.Field;

/**
 * The caches are process-wide singletons without a reset of their own; tests drop them through
 * their sInstance field to get a fresh instance, as a new process would.
 */
public final class Singletons {

    private Singletons() {
    }

    public static void reset(Class<?>... classes) throws Exception {
        for (Class<?> singletonClass : classes) {
            Field field = singletonClass.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
