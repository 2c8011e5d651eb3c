// Stand-in for Minecraft's PackType: resource packs (assets, for the client) or data packs (data, for the server).
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    /** getDirectory: the folder inside a pack that holds this type's files. */
    public String m_10305_() {
        return directory;
    }
}
