/*
 * Decides from a set of loaded mod ids whether each backpack auto-feeder integration applies; a
 * null set disables both, and the sophisticated one needs both of its ids present.
 */
package com.fendavan.cobblemonfieldsurvival.integration;

import java.util.Set;

public final class OptionalIntegrationRules {
    private OptionalIntegrationRules() {}
    public static boolean travelersAutoFeeder(Set<String> loaded) { return loaded != null && loaded.contains("travelersbackpack"); }
    public static boolean sophisticatedAutoFeeder(Set<String> loaded) { return loaded != null && loaded.contains("sophisticatedbackpacks") && loaded.contains("sophisticatedcore"); }
}
