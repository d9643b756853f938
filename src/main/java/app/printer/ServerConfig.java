/*
 * Holds the TCP port HardwareServiceClient connects to on the resolved host.
 */
package app.printer;

public abstract class ServerConfig {
    public static final Integer port = 8888;
}
