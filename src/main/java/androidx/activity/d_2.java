package androidx.activity;

import br.com.torvelio.ixmefen.services.HardwareService;

/**
 * Kind 7: the hardware service refreshes its serial state holder.
 */
public final class d_2 implements Runnable {
    public final int a;
    public final Object b;

    public d_2(int kind, Object owner) {
        this.a = kind;
        this.b = owner;
    }

    @Override
    public final void run() {
        if (a == 7) {
            HardwareService service = (HardwareService) b;
            service.activeSerialConnection.refresh();
        }
    }
}
