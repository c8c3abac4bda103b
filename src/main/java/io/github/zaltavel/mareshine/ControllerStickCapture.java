package io.github.zaltavel.mareshine;

/**
 * Decides which of two sticks the player moved. Both sticks must first rest
 * near neutral; after that, a clear movement of one stick selects "a0" for the
 * first stick or "a2" for the second.
 */
final class ControllerStickCapture {
    private boolean ready;

    void reset() {
        ready = false;
    }

    /** Returns the binding which best identifies the physical movement. */
    String update(float ax1, float ay1, float ax2, float ay2) {
        // Each stick's strength is its larger axis deflection, so a full diagonal and a full
        // straight push both give 1.0.
        float firstMagnitude = Math.max(Math.abs(ax1), Math.abs(ay1));
        float secondMagnitude = Math.max(Math.abs(ax2), Math.abs(ay2));
        // A NaN or infinite axis returns null and leaves the ready state unchanged.
        if (!Float.isFinite(firstMagnitude) || !Float.isFinite(secondMagnitude)) return null;

        // Once set, ready stays true until reset().
        if (!ready) {
            // Wait until both sticks rest near neutral.
            ready = firstMagnitude < 0.25f && secondMagnitude < 0.25f;
            return null;
        }
        // Require a clear movement; the stronger stick selects the binding.
        if (Math.max(firstMagnitude, secondMagnitude) < 0.60f) return null;
        // Both sticks moved about equally; ambiguous.
        if (Math.abs(firstMagnitude - secondMagnitude) < 0.20f) return null;
        // Example: 0.70 against 0.45 differs by 0.25, at least 0.20, so the result is "a0".
        return firstMagnitude > secondMagnitude ? "a0" : "a2";
    }
}
