package com.belmeza.talenteditor.client;

/** Camera distance override that is active only while a particle preview is rendered. */
public final class ParticlePreviewCameraDistance {
    /**
     * NaN marks "no override", so any real distance, including 0, can be set.
     */
    private static double activeDistance = Double.NaN;

    private ParticlePreviewCameraDistance() {}

    static void activate(double cameraDistance) {
        activeDistance = cameraDistance;
    }

    static void deactivate() {
        activeDistance = Double.NaN;
    }

    /**
     * Returns the default whenever no preview has activated a distance.
     */
    public static double orDefault(double defaultDistance) {
        return Double.isNaN(activeDistance) ? defaultDistance : activeDistance;
    }
}
