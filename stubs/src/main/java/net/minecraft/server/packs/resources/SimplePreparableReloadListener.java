// Stand-in for Minecraft's SimplePreparableReloadListener: a reload in two steps, prepare (read) then apply.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    /** The game passes an inactive profiler to reloads outside profiling; so does the stand-in. */
    private static final ProfilerFiller PROFILER = new ProfilerFiller() {
    };

    public SimplePreparableReloadListener() {
    }

    /** prepare. */
    protected abstract T m_5944_(ResourceManager resourceManager, ProfilerFiller profiler);

    /** apply. */
    protected abstract void m_5787_(T prepared, ResourceManager resourceManager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager resourceManager) {
        m_5787_(m_5944_(resourceManager, PROFILER), resourceManager, PROFILER);
    }
}
