/*
 * Drives app start-up and sign-in against a fake API that records each request and returns canned
 * replies, then checks the screen text and which endpoints were hit. Each test first answers
 * /api/me with 401 so the login form shows, then sets success replies before the next step.
 */
package pro.gardetix.casagrande;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test public void loginOpensAndA401AtStartStaysSilent() {
        fake.answer("/api/me", 401, "{'error':'Accesso richiesto.'}");
        // A 401 from /api/me at start leaves the login form up, hides the server's error text, and
        // triggers no areas request.
        start(); sent("/api/me"); settle();
        assertTrue(screen().contains("Bentornato a casa.")); assertFalse(screen().contains("Accesso richiesto."));
        assertEquals(0, fake.count("/api/areas"));
    }

    @Test public void signInRefusesEmptyFieldsShowsServerTextAndReachesHome() {
        fake.answer("/api/me", 401, "{'error':'Accesso richiesto.'}"); start(); sent("/api/me");
        fill("Nome utente", "paolo"); press("Entra");
        // With the password empty the form refuses locally, so nothing reaches /api/login.
        until("Inserisci nome utente e password."); assertNull(fake.body("/api/login"));
        fake.answer("/api/login", 401, "{'error':'Nome utente o password non corretti.'}");
        fill("Password", "sbagliata"); press("Entra"); until("Nome utente o password non corretti.");
        // A Reply is built directly so the login answer also carries the cookie value
        // "session=abc".
        fake.replies.put("/api/login", new ApiClient.Reply(200, USER, "session=abc"));
        fake.answer("/api/me", 200, USER); fake.answer("/api/areas", 200, areas(GATE));
        fill("Nome utente", "paolo"); fill("Password", "giusta-davvero"); press("Entra"); until("Ciao, Paolo.");
        assertTrue(fake.body("/api/login").contains("\"password\":\"giusta-davvero\""));
    }

    @Test public void aKeptSessionTakesANewActivityStraightHome() {
        fake.answer("/api/me", 401, "{'error':'Accesso richiesto.'}"); start(); sent("/api/me");
        fake.replies.put("/api/login", new ApiClient.Reply(200, USER, "session=abc"));
        fake.answer("/api/me", 200, USER); fake.answer("/api/areas", 200, areas(GATE));
        fill("Nome utente", "paolo"); fill("Password", "giusta-davvero"); press("Entra"); until("Ciao, Paolo.");
        // After clearing the recorded requests, a fresh start must go straight home, and the first
        // request sent must carry the cookie kept from login.
        fake.sent.clear(); start(); until("Ciao, Paolo.");
        assertEquals("session=abc", fake.sent.get(0)[2]);
    }
}
