/*
 * Pure helpers for the addon: request timeout checks and random points in a ring around a centre.
 */
package de.galvedor.tpa;

import java.util.Random;

public final class TpaLogic {
    private TpaLogic() { }

    public static boolean valid(long requestedAtMillis, long nowMillis, int timeoutSeconds) {
        // The bound is inclusive: with a 60 s timeout, a request exactly 60000 ms old is still
        // valid.
        return nowMillis - requestedAtMillis <= timeoutSeconds * 1_000L;
    }

    public static int[] randomPoint(Random random, int centerX, int centerZ, int minRadius, int maxRadius) {
        // If maxRadius is below minRadius, the ring collapses and the distance is always
        // minRadius.
        int radius = maxRadius < minRadius ? minRadius : maxRadius;
        double angle = random.nextDouble() * Math.PI * 2;
        double distance = minRadius + random.nextDouble() * (radius - minRadius);
        return new int[] {
                centerX + (int) Math.round(Math.cos(angle) * distance),
                centerZ + (int) Math.round(Math.sin(angle) * distance)
        };
    }
}
