/*
 * Exercises the account flows of MainActivity against FakeBackend: changing the password, signing
 * out, and losing the session with a 401 mid-use. Each test starts through AppTest.signedIn,
 * presses views by their labels, and then checks two things: the text on screen, and the request
 * bodies and cookies that FakeBackend recorded.
 */
package pro.gardetix.casagrande;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountTest extends AppTest {
    @Test public void passwordChangeRefusesAMismatchAndThenSignsOut() {
        signedIn(USER, GATE);
        // This /api/me reply sets a "session=abc" cookie, which ApiClient stores on the second
        // call. The later check for a null cookie therefore proves the password change dropped a
        // real session.
        fake.replies.put("/api/me", new ApiClient.Reply(200, USER, "session=abc")); press("Aggiorna"); until(() -> fake.count("/api/me") == 2);
        press("Account"); press("Cambia password");
        fill("Password attuale", "vecchia-password"); fill("Nuova password", "nuova-password-1"); fill("Ripeti la nuova password", "nuova-password-2");
        // A mismatched repeat is refused in the app itself, so no request at all reaches
        // /api/password.
        press("Salva"); until("Le password non coincidono."); assertNull(fake.body("/api/password"));
        fake.answer("/api/password", 200, "{}"); fill("Ripeti la nuova password", "nuova-password-1"); press("Salva");
        // After a successful change the app is back on the login screen, whose greeting is
        // "Bentornato a casa.".
        until("Password aggiornata. Accedi di nuovo."); assertTrue(screen().contains("Bentornato a casa."));
        assertEquals("{\"current\":\"vecchia-password\",\"password\":\"nuova-password-1\"}", fake.body("/api/password"));
        // A fresh activity's first request, /api/me, carries no cookie (index 2 of the recorded
        // request), so the stored session was cleared.
        fake.sent.clear(); start(); sent("/api/me"); assertNull(fake.sent.get(0)[2]);
    }

    @Test public void signOutReturnsToLoginAndDropsTheCachedDevices() {
        signedIn(USER, GATE); press("Account");
        fake.answer("/api/logout", 200, "{}"); press("Esci dall’account"); until("Bentornato a casa.");
        assertEquals("{}", fake.body("/api/logout"));
        // The /api/areas failure after signing back in stops a fresh device list from loading,
        // which exposes anything still cached from before.
        fake.answer("/api/login", 200, USER); fake.answer("/api/areas", 500, "{'error':'Errore del server.'}");
        fill("Nome utente", "paolo"); fill("Password", "giusta-davvero"); press("Entra"); until("Errore del server.");
        // "0 dispositivi" shows that the devices seen before sign-out were not kept for the new
        // session.
        press("Casa"); assertTrue(screen().contains("0 dispositivi"));
    }

    @Test public void a401AfterStartSignsOutWithTheMessage() {
        signedIn(USER, LIGHTS);
        fake.answer("/api/me", 401, "{'error':'Sessione scaduta. Accedi di nuovo.'}"); press("Aggiorna"); press("Accendi");
        until("Bentornato a casa."); assertTrue(screen().contains("Sessione scaduta. Accedi di nuovo.")); settle();
        // The command queued behind the refresh never reports back; it must not keep the lights locked.
        fake.answer("/api/login", 200, USER); fake.answer("/api/me", 200, USER);
        fill("Nome utente", "paolo"); fill("Password", "giusta-davvero"); press("Entra"); until("Ciao, Paolo.");
        // After signing in again, the lights button is enabled again.
        assertTrue(find("Accendi").isEnabled());
    }
}
