/*
 * Checks that AppSettings.loadPreferences imports a config.xml from external storage when its
 * package element names this app. On import the URL keeps its case, the user is stored lowercased,
 * the password is stored encoded with Base64Codec and the file is deleted. A config for another
 * package changes none of the stored preferences, and those are still loaded as usual. Each test
 * starts from a cleared preferences file and a reset AppSettings singleton.
 */
package app.printer;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A config.xml on the external storage presets the server and login once. */
@RunWith(RobolectricTestRunner.class)
public class ConfigXmlTest {
    private Application app;
    private SharedPreferences prefs;
    private File config;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("config-test", 0);
        // commit writes synchronously, so the cleared state holds before the test writes anything.
        prefs.edit().clear().commit();
        AppSettings.instance = null;
        File dir = Environment.getExternalStorageDirectory();
        // The storage directory may not exist under Robolectric, and the write in load needs it.
        dir.mkdirs();
        config = new File(dir, "config.xml");
    }

    private AppSettings load(String pkg) throws Exception {
        // The password holds an unescaped '&'; the expected stored value shows the importer must
        // read it as those literal characters.
        Files.write(config.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<config><package>" + pkg
                + "</package><url>Http://Shop.Example.com</url><user>Operator</user><password>s3cr&t</password></config>")
                .getBytes(StandardCharsets.UTF_8));
        AppSettings settings = AppSettings.getInstance(app);
        settings.loadPreferences(app, prefs);
        return settings;
    }

    @Test
    public void presetsUrlUserAndPasswordThenIsDeleted() throws Exception {
        AppSettings settings = load(app.getPackageName());
        assertFalse(config.exists());
        assertTrue(settings.configImported);
        assertEquals("Http://Shop.Example.com", settings.serverUrl);
        // Operator is stored as operator, while the URL above kept its mixed case.
        assertEquals("operator", prefs.getString("br.com.torvelio.ixmefen.USER", null));
        assertEquals(Base64Codec.encode("s3cr&t".getBytes()), prefs.getString("br.com.torvelio.ixmefen.PASSWORD", null));
    }

    @Test
    public void configForAnotherPackageChangesNothing() throws Exception {
        // Values already stored under keys the import writes, to show that a config for a foreign
        // package overwrites none of them.
        prefs.edit().putString("br.com.torvelio.ixmefen.ID", "http://old.example.com")
                .putString("br.com.torvelio.ixmefen.USER", "keep").putInt("br.com.torvelio.ixmefen.USER_ID", 7).commit();
        AppSettings settings = load("com.other.app");
        assertFalse(settings.configImported);
        assertEquals("keep", prefs.getString("br.com.torvelio.ixmefen.USER", null));
        assertFalse(prefs.contains("br.com.torvelio.ixmefen.PASSWORD"));
        // the stored settings are still loaded
        assertEquals("http://old.example.com", settings.serverUrl);
        assertEquals(7, settings.userId);
    }
}
