/* Stand-in for the engine's front-end settings: each option is off unless set, or unless the system
 * property frontend.<OPTION> is true. A setting set is printed: "[config] OPTION=value". */
package net.bytten.inceptus.frontend;

import java.util.EnumMap;
import java.util.Map;

public class FrontendConfig {
    public enum BoolOption { STORY_TIMER, STORY_COMPLETED, PRIVACY_MODE }

    private static final FrontendConfig config = new FrontendConfig();
    private final Map<BoolOption, Boolean> set = new EnumMap<>(BoolOption.class);

    public static FrontendConfig getConfig() { return config; }

    public boolean get(BoolOption o) { return set.getOrDefault(o, Boolean.getBoolean("frontend." + o.name())); }

    /** Back to the defaults (a new game engine). */
    public void clear() { set.clear(); }

    public void set(BoolOption o, boolean value) {
        set.put(o, value);
        if (platform.PlatformAPI.engine() != null) platform.PlatformAPI.engine().print("config", o + "=" + value);
    }
}
