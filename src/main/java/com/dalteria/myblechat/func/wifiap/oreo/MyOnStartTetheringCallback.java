package com.dalteria.myblechat.func.wifiap.oreo;

/**
 * Callback for hotspot start results; subclasses must implement both outcomes.
 */
public abstract class MyOnStartTetheringCallback {
    /**
     * Called when tethering has been successfully started.
     */
    public abstract void onTetheringStarted();

    /**
     * Called when starting tethering failed.
     */
    public abstract void onTetheringFailed();
}
