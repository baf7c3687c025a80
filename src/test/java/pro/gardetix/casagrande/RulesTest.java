/*
 * Checks the guard rules around commands and permissions. No command is sent while the state is
 * stale or one is already pending, and a failed gate prepare sends no pulse. Avvia depends on the
 * charger's state. Permission checkboxes check or enable one another by dependency, and missing or
 * stale readings show a dash.
 */
package pro.gardetix.casagrande;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;

public class RulesTest extends AppTest {
    @Test public void noCommandGoesOutWhileStaleOrPending() {
        signedIn(USER, GATE, LIGHTS, CHARGER);
        fake.offline = true; press("Aggiorna"); until("Stato non aggiornato");
        // While the state is stale, clicks on all three controls send nothing, even when the
        // enabled check is bypassed.
        find("Apri").performClick(); find("Accendi").performClick(); find("Avvia").performClick(); settle(); fake.offline = false;
        assertEquals(0, fake.count("/api/devices/g1/prepare") + fake.count("/api/devices/l1/control") + fake.count("/api/devices/c1/control"));
        press("Aggiorna"); until(() -> find("Accendi").isEnabled());
        fake.answer("/api/devices/l1/control", 200, "{'message':'Luci accese.'}");
        // A second click while the first command is pending sends no second request.
        View on = find("Accendi"); on.performClick(); on.performClick(); until("Luci accese."); settle();
        assertEquals(1, fake.count("/api/devices/l1/control"));
    }

    @Test public void aFailedPrepareSendsNoPulse() {
        signedIn(USER, GATE);
        // A 409 on prepare shows the server's text and stops before /api/devices/g1/control.
        fake.answer("/api/devices/g1/prepare", 409, "{'error':'Cancello non è online.'}");
        press("Apri"); until("Cancello non è online."); settle();
        assertEquals(0, fake.count("/api/devices/g1/control"));
    }

    @Test public void avviaOnlyFromAStateThatAllowsAStart() {
        // In state CHARGING, Avvia is disabled while Ferma still sends a stop.
        signedIn(USER, CHARGER.replace("IDLEINS", "CHARGING"));
        assertFalse(find("Avvia").isEnabled());
        fake.answer("/api/devices/c1/control", 200, "{}"); press("Ferma");
        until(() -> "{\"action\":\"stop\"}".equals(fake.body("/api/devices/c1/control")));
    }

    @Test public void permissionBoxesFollowWhatTheyDependOn() {
        // Paolo starts with every grant, and view and control on g1, so every box is checked.
        fake.answer("/api/admin/users", 200, String.format(AdminTest.USERS, "['a1.access','a1.gate.view','a1.gate.control']", "[{'id':'g1','view':true,'control':true}]"));
        fake.answer("/api/admin/permissions", 200, AdminTest.PERMISSIONS); fake.answer("/api/admin/user-permissions", 200, "{}");
        signedIn(ADMIN, GATE); press("Account"); press("Utenti e permessi"); until("Permessi"); press("Permessi"); until("Vedere accessi");
        String[] boxes = {"Accesso all’area", "Vedere accessi", "Comandare accessi", "Vedere", "Usare / comandare"};
        for (String box : boxes) assertTrue(box, ((CheckBox) find(box)).isChecked());
        press("Vedere accessi");
        // Unchecking "Vedere accessi" clears the three boxes after it. Of the five, only area
        // access and "Vedere accessi" stay enabled.
        assertEquals("true false false false false", state(boxes, true)); assertEquals("true true false false false", state(boxes, false));
        press("Vedere accessi"); press("Vedere");
        // Checking them again re-enables the next two boxes, while "Usare / comandare" stays
        // disabled.
        assertEquals("true true true true false", state(boxes, false));
        // Unchecking area access clears every box, and the saved body then has no grants and g1
        // with view and control false.
        press("Accesso all’area"); assertEquals("false false false false false", state(boxes, true));
        assertEquals("{\"id\":2,\"permissions\":[],\"devices\":[{\"id\":\"g1\",\"view\":false,\"control\":false}]}", save("/api/admin/user-permissions"));
    }

    /**
     * Gives one flag per box, in the order of boxes and separated by spaces: checked states when
     * checked is true, enabled states otherwise.
     */
    String state(String[] boxes, boolean checked) {
        StringBuilder out = new StringBuilder();
        for (String box : boxes) out.append(out.length() > 0 ? " " : "").append(checked ? ((CheckBox) find(box)).isChecked() : find(box).isEnabled());
        return out.toString();
    }

    @Test public void readingsShowADashWhenMissingOrNotFresh() {
        // A stale inverter reading and a missing charger power both show "—". 7.36 kWh rounds to
        // 7,4, and 3725 s becomes 01:02:05 (1 h, 2 min, 5 s).
        signedIn(USER, INVERTER.replace("'measurements_fresh':true", "'measurements_fresh':false"), CHARGER.replace("'power_kw':0,", ""));
        for (String shown : new String[]{"○ Dati non aggiornati", "Solare\n—", "Immesso oggi: —", "Potenza\n—", "Sessione\n7,4 kWh",
                "Temperatura 21,5 °C  ·  Durata 01:02:05", "Ultima sessione completata: — · —"})
            assertTrue(shown, screen().contains(shown));
    }
}
