package com.belmeza.talenteditor.player;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

/**
 * Holds the capability handle looked up through Forge's CapabilityManager.
 */
public final class TalentCapabilities {
    // The capability instance for player talent data.
    public static final Capability<PlayerTalentData> PLAYER_TALENTS = CapabilityManager.get(new CapabilityToken<>() {});

    private TalentCapabilities() {
        // Private constructor for utility class to prevent instantiation.
    }
}
