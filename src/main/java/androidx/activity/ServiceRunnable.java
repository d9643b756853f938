/*
 * Runs one posted step picked by kind. Only kind 7 does anything, and any other kind makes run
 * return without effect.
 */
package androidx.activity;

import br.com.torvelio.ixmefen.services.HardwareService;

/**
 * Kind 7: the hardware service refreshes its serial state holder.
 */
public final class ServiceRunnable implements Runnable {
    public final int kind;
    public final Object owner;

    public ServiceRunnable(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (kind == 7) {
            // For kind 7, owner must be a HardwareService, or this cast throws ClassCastException.
            HardwareService service = (HardwareService) owner;
            service.activeSerialConnection.refresh();
        }
    }
}
