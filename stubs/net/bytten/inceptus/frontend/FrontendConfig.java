/* Stand-in for the engine's front-end settings: each option is off unless the system property
 * frontend.<OPTION> is true. */
package net.bytten.inceptus.frontend;

public class FrontendConfig {
    public enum BoolOption { STORY_TIMER }

    private static final FrontendConfig config = new FrontendConfig();

    public static FrontendConfig getConfig() { return config; }

    public boolean get(BoolOption o) { return Boolean.getBoolean("frontend." + o.name()); }
}
