/*
 * Checks the home and areas screens of a signed-in user. The tests cover device counts and
 * filters, periodic and failed refreshes, gate, lights and charger commands with their lock times,
 * the inverter's formatted readings, and the account tab. Looper time is advanced with idleFor to
 * test timed locks and refreshes without waiting in real time.
 */
package pro.gardetix.casagrande;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;

public class HomeTest extends AppTest {
    @Test public void homeCountsFiltersAndRefreshes() {
        signedIn(USER, GATE, LIGHTS, OFFLINE);
        // Three devices, two online and one offline, give this summary.
        assertTrue(screen().contains("3 dispositivi\n2 online · 1 non connessi"));
        // The "Luci" filter leaves both lights devices and hides the gate.
        press("Luci"); assertFalse(screen().contains("Cancello")); assertTrue(screen().contains("Luci giardino") && screen().contains("Luci portico"));
        press("Aggiorna"); until(() -> fake.count("/api/areas") == 2);
        // Advancing looper time by 15 s without a press triggers a third area fetch, so refreshes
        // also run on a timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); until(() -> fake.count("/api/areas") == 3);
        // A thrown IOException marks the state stale and shows the connection message.
        fake.offline = true; press("Aggiorna");
        until("Stato non aggiornato · Controlla la connessione"); assertTrue(screen().contains("Connessione non disponibile."));
    }

    @Test public void gatePulsesWithItsConfirmationAndLocksFifteenSeconds() {
        signedIn(USER, GATE);
        fake.answer("/api/devices/g1/prepare", 200, "{'confirmation':'k1'}");
        fake.answer("/api/devices/g1/control", 200, "{'message':'Impulso inviato a Cancello.'}");
        // The pulse is a two-step exchange: prepare returns confirmation "k1", the control body
        // sends it back, and success reloads the areas.
        press("Apri"); until("Impulso inviato a Cancello."); until(() -> fake.count("/api/areas") == 2); settle();
        assertEquals("{\"action\":\"pulse\",\"confirmation\":\"k1\"}", fake.body("/api/devices/g1/control"));
        // A click during the lock sends no second prepare.
        find("Apri").performClick(); settle(); assertEquals(1, fake.count("/api/devices/g1/prepare"));
        // After 15 s of looper time, Apri is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); until(() -> find("Apri").isEnabled());
    }

    @Test public void lightsSwitchOnAndOff() {
        signedIn(USER, LIGHTS); assertTrue(screen().contains("Spenta"));
        fake.answer("/api/devices/l1/control", 200, "{'message':'Luci accese.'}");
        // The refresh after the command reports output true, which turns the label into "Accesa".
        fake.answer("/api/areas", 200, areas(LIGHTS.replace("'output':false", "'output':true")));
        press("Accendi"); until("Accesa"); assertEquals("{\"action\":\"on\"}", fake.body("/api/devices/l1/control"));
        press("Spegni"); until(() -> "{\"action\":\"off\"}".equals(fake.body("/api/devices/l1/control")));
    }

    @Test public void inverterShowsItsReadingsAndTheLastReadingTime() {
        // The reading time is printed in the default zone, so the zone is pinned and then restored
        // in finally.
        TimeZone zone = TimeZone.getDefault(); TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        try {
            signedIn(USER, INVERTER);
            // Readings get one decimal with an Italian comma: 2.46 shows as 2,5, 12 as 12,0 and
            // 3.25 as 3,3.
            for (String shown : new String[]{"Solare\n2,5 kW", "Consumi\n1,2 kW", "Prodotto oggi\n12,0 kWh", "Batteria\n87,0 %", "Consumato oggi: 9,5 kWh",
                    "Prelevato oggi: 1,0 kWh", "Immesso oggi: 3,3 kWh", "Ultima lettura: 06/12/2025 06:46", "● Deye Cloud · Dati aggiornati"})
                assertTrue(shown, screen().contains(shown));
            // A device the user cannot control still shows no "Sola visualizzazione" label here.
            assertFalse(screen().contains("Sola visualizzazione"));
        } finally { TimeZone.setDefault(zone); }
    }

    @Test public void chargerSetsTheCurrentStartsAndLocksFiveSeconds() {
        signedIn(USER, CHARGER);
        fake.answer("/api/devices/c1/control", 200, "{'message':'Richiesta inviata.'}");
        // Position 2 of the options [6,10,16] sends amps 16. Afterwards all three charger controls
        // stay locked.
        spinner(0).setSelection(2); press("Imposta corrente"); until("Richiesta inviata."); until(() -> fake.count("/api/areas") == 2); settle();
        assertEquals("{\"action\":\"current\",\"amps\":16}", fake.body("/api/devices/c1/control"));
        assertFalse(find("Avvia").isEnabled() || find("Ferma").isEnabled() || find("Programmazione").isEnabled());
        // After 5 s of looper time and a refresh, Avvia is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); press("Aggiorna"); until(() -> find("Avvia").isEnabled());
        press("Avvia"); until(() -> "{\"action\":\"start\"}".equals(fake.body("/api/devices/c1/control")));
    }

    @Test public void chargerScheduleShowsTheServersTextForABadTime() {
        signedIn(USER, CHARGER); press("Programmazione");
        fake.answer("/api/devices/c1/control", 400, "{'error':'Orario non valido: usa il formato HH:MM.'}");
        // A 400 answer's error text is shown exactly as the server sent it.
        fill("Ora di inizio (HH:MM)", "25:00"); press("Salva"); until("Orario non valido: usa il formato HH:MM.");
        fake.answer("/api/devices/c1/control", 200, "{'message':'Programmazione salvata.'}");
        press("Abilita programma"); fill("Ora di inizio (HH:MM)", "23:30"); press("Salva"); until("Programmazione salvata.");
        // Only the start time was typed. The end time keeps 06:00 from the telemetry, and "Abilita
        // programma" turns enabled to true.
        assertEquals("{\"action\":\"schedule\",\"enabled\":true,\"start\":\"23:30\",\"end\":\"06:00\"}", fake.body("/api/devices/c1/control"));
    }

    @Test public void areasTabListsEachAreaWithItsDevices() {
        signedIn(USER, GATE, LIGHTS, CHARGER); press("Aree");
        String screen = screen();
        assertTrue(screen.contains("Ingresso\nVialetto\n2 dispositivi accessibili\n"));
        assertTrue(screen.contains("Garage\nBox auto\n1 dispositivi accessibili\n⚡ Colonnina"));
        // Each area card lists its devices under it, so a1's lights come before the Garage card.
        assertTrue(screen.indexOf("Luci giardino") < screen.indexOf("Garage"));
    }

    @Test public void accountTabShowsNameUsernameAndFamilyOrAdmin() {
        signedIn(USER, GATE); press("Account");
        assertTrue(screen().contains("Paolo Neri\n@paolo\nFamiglia Neri")); assertFalse(screen().contains("Gestisci Casa Grande"));
        // Calling signedIn again starts a fresh activity, now as the admin.
        signedIn(ADMIN, GATE); press("Account");
        assertTrue(screen().contains("Anna Verdi\n@anna\nAmministratore")); assertTrue(screen().contains("Gestisci Casa Grande"));
    }
}
