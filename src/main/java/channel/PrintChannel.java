package channel;

/**
 * A byte channel to a printer: USB, network or Bluetooth.
 */
public interface PrintChannel {
    boolean isReady();

    boolean isOpen();

    void write(byte[] bytes);

    void flush();
}
