package cn.m4399.single.api;

/**
 * The game's options: its game key and the debug flag.
 */
public class OperateConfig {
    private final String gameKey;
    private final boolean debuggable;

    public OperateConfig(String gameKey, boolean debuggable) {
        this.gameKey = gameKey;
        this.debuggable = debuggable;
    }

    public String gameKey() {
        return gameKey;
    }

    public boolean debuggable() {
        return debuggable;
    }
}
