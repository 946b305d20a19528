package welretro.VolumeControl;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
