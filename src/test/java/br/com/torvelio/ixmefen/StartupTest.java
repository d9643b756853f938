package br.com.torvelio.ixmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.torvelio.ixmefen.activities.MainActivity;
import br.com.torvelio.ixmefen.activities.SetupActivity;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void emptySettingsRunThePermissionChainStartTheServiceAndOpenSetup() throws Exception {
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.pumpUntil(10000, () -> host.last(SetupActivity.class) != null));
        assertTrue(main.prefs.getBoolean("br.com.torvelio.ixmefen.PERMISSIONS_CHECKED", false));
        assertNotNull(main.uiHandler);
        assertNotNull(host.service);
        assertEquals(null, host.last(SetupActivity.class).getIntent().getStringExtra("Error"));
        assertEquals(0, host.app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("br.com.torvelio.ixmefen.USER_ID", 0));
    }
}
