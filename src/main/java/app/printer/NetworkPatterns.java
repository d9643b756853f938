package app.printer;

import java.util.regex.Pattern;

public abstract class NetworkPatterns {
    /**
     * A dotted IPv4 address, e.g. "192.168.0.10" in a line of the ARP table.
     */
    public static final Pattern ipPattern = Pattern.compile("\\b(?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\b");
}
