package app.hardware;

/**
 * Told by the hardware service to refresh what depends on its serial devices.
 */
public interface SerialStateHolder {
    void refresh();
}
