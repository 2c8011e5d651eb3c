/*
 * Holds per-player render adjustments on the client: a base view from server packets and an
 * optional presentation pose, which get combines. Both maps are static and keyed by player UUID.
 * Every change recomputes a cached flag recording whether any stored alpha is below 0.999, so
 * hasAlphaOverrides needs no scan.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.PlayerTalentState;
import com.belmeza.talenteditor.network.PlayerVisualStatePacket;
import com.belmeza.talenteditor.network.PresentationTransformPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ClientVisualState {
    private static final Map<UUID, PlayerTalentState.RenderView> STATES = new HashMap<>();
    private static final Map<UUID, PresentationPose> PRESENTATIONS = new HashMap<>();
    private static boolean alphaOverrides;

    private ClientVisualState() {
    }

    public static void accept(final PlayerVisualStatePacket packet) {
        // Default views are removed instead of stored, so the map holds only players with a
        // non-default view and get falls back to DEFAULT.
        if (packet.render().equals(PlayerTalentState.RenderView.DEFAULT)) {
            STATES.remove(packet.player());
        } else {
            STATES.put(packet.player(), packet.render());
        }
        refreshAlphaOverrides();
    }

    public static PlayerTalentState.RenderView get(final UUID player) {
        final PlayerTalentState.RenderView base = STATES.getOrDefault(
                player, PlayerTalentState.RenderView.DEFAULT);
        final PresentationPose pose = PRESENTATIONS.get(player);
        // Alpha and scale multiply; for example, base alpha 0.5 with pose alpha 0.4 gives 0.2. The
        // nameplate flag comes only from the base view, and the pose offsets are read separately
        // through presentation.
        return pose == null ? base : new PlayerTalentState.RenderView(
                base.alpha() * pose.alpha(), base.scale() * pose.scale(),
                base.hideNameplate());
    }

    public static PresentationPose presentation(final UUID player) {
        return PRESENTATIONS.get(player);
    }

    public static void acceptPresentation(
            final PresentationTransformPacket packet) {
        if (packet.clear()) {
            clearPresentation(packet.player());
        } else {
            setPresentation(packet.player(), packet.alpha(), packet.scale(),
                    packet.offsetX(), packet.offsetY(), packet.offsetZ());
        }
    }

    public static void setPresentation(final UUID player, final double alpha,
                                       final double scale, final double x,
                                       final double y, final double z) {
        // Out-of-range or non-finite input is ignored without error and leaves any earlier pose in
        // place. Accepted ranges are alpha 0 to 1, scale 0.1 to 4 and each offset within ±3.
        if (!Double.isFinite(alpha) || alpha < 0.0 || alpha > 1.0
                || !Double.isFinite(scale) || scale < 0.1 || scale > 4.0
                || !Double.isFinite(x) || Math.abs(x) > 3.0
                || !Double.isFinite(y) || Math.abs(y) > 3.0
                || !Double.isFinite(z) || Math.abs(z) > 3.0) {
            return;
        }
        PRESENTATIONS.put(player, new PresentationPose(alpha, scale, x, y, z));
        refreshAlphaOverrides();
    }

    public static void clearPresentation(final UUID player) {
        PRESENTATIONS.remove(player);
        refreshAlphaOverrides();
    }

    public static boolean hasAlphaOverrides() {
        return alphaOverrides;
    }

    public static void clear() {
        STATES.clear();
        PRESENTATIONS.clear();
        // Both maps are now empty, so the flag can be set directly without a rescan.
        alphaOverrides = false;
    }

    /**
     * The 0.999 threshold treats values just under 1 as opaque. The pose map is scanned only when
     * no base view already set the flag.
     */
    private static void refreshAlphaOverrides() {
        boolean any = false;
        for (final PlayerTalentState.RenderView view : STATES.values()) {
            if (view.alpha() < 0.999) {
                any = true;
                break;
            }
        }
        if (!any) {
            for (final PresentationPose pose : PRESENTATIONS.values()) {
                if (pose.alpha() < 0.999) {
                    any = true;
                    break;
                }
            }
        }
        alphaOverrides = any;
    }

    public record PresentationPose(double alpha, double scale, double x,
                                   double y, double z) {
    }
}
