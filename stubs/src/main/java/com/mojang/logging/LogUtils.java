// Stand-in for the host (Minecraft/Forge) type com.mojang.logging.LogUtils: only the members the mod calls.
package com.mojang.logging;

import org.slf4j.Logger;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.Path;

public class LogUtils {
    public static Logger getLogger() { return null; }
}
