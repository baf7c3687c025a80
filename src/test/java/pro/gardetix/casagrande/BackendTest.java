/*
 * Runs the real app against the Python stub backend over HTTP. It starts the stub process and
 * waits until its port accepts connections. It then signs in as the seeded admin and checks the
 * home screen's counts and device names. The stub process is stopped even when the test fails.
 */
package pro.gardetix.casagrande;

import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;

import org.junit.Test;

/** The app as its host starts it: ApiClient's own HTTP transport against stubs/backend.py. */
public class BackendTest extends AppTest {
    @Test public void theAdminSignsInAndSeesTheSeededDevices() throws Exception {
        // With no test transport, ApiClient falls back to its HttpURLConnection exchange.
        MainActivity.testTransport = null;
        Process backend = new ProcessBuilder("python3", "stubs/backend.py").inheritIO().start();
        try {
            URI server = URI.create(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.server_url));
            // Tries to connect every 100 ms, and rethrows the last failure after 101 tries, about
            // ten seconds.
            for (int tries = 0; ; tries++) {
                try (Socket socket = new Socket(server.getHost(), server.getPort())) { break; }
                catch (IOException notYet) { if (tries == 100) throw notYet; Thread.sleep(100); }
            }
            // The login form is filled only after no ProgressBar is visible, which means the first
            // request has finished.
            start(); until(() -> views().stream().noneMatch(view -> view instanceof ProgressBar));
            fill("Nome utente", "admin"); fill("Password", "casagrande-admin"); press("Entra"); until("Ciao, Marco.");
            for (String shown : new String[]{"6 dispositivi", "4 online · 2 non connessi", "Cancello", "Luci giardino", "⚡ Colonnina",
                    "☀ Inverter", "Luci portico", "Cancello garage"})
                assertTrue(shown, screen().contains(shown));
        } finally { backend.destroy(); backend.waitFor(); }
    }
}
