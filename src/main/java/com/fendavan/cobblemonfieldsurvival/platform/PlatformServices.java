/*
 * Finds the single PlatformEnvironment implementation through ServiceLoader and caches it; callers
 * get it from environment().
 */
package com.fendavan.cobblemonfieldsurvival.platform;

import java.util.List;
import java.util.ServiceLoader;

public final class PlatformServices {
    private PlatformServices() {}

    public static PlatformEnvironment environment() { return Holder.ENVIRONMENT; }

    /**
     * Throws IllegalStateException with the count unless exactly one provider is given. This
     * covers zero providers and two or more.
     */
    static PlatformEnvironment select(List<PlatformEnvironment> providers) {
        if (providers.size() != 1) {
            throw new IllegalStateException("CFS requires exactly one platform provider, found " + providers.size());
        }
        return providers.getFirst();
    }

    /**
     * The lookup runs on the first call to environment(), and the JVM initializes Holder at most
     * once even with concurrent callers. A failure there first surfaces as
     * ExceptionInInitializerError.
     */
    private static final class Holder {
        private static final PlatformEnvironment ENVIRONMENT = select(ServiceLoader.load(
                        PlatformEnvironment.class, PlatformServices.class.getClassLoader())
                .stream()
                .map(ServiceLoader.Provider::get)
                .toList());
    }
}
