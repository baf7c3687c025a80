/*
 * Drives the admin lists: families, areas, devices, users and permissions. Each test signs in as
 * the admin with the open helper and fills the add, edit, delete or status forms. It then compares
 * the exact JSON that Salva posts, key order included, against the expected string. FakeBackend
 * supplies the list data from the fixtures below, and empty "{}" answers let each save succeed.
 */
package pro.gardetix.casagrande;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdminTest extends AppTest {
    /**
     * Two families, two areas (a1 shared through an empty family, a2 in f1), an active gate and an
     * inactive lights device, and the two kinds offered for new devices.
     */
    static final String STRUCTURE = "{'families':[{'id':'f1','name':'Famiglia Neri'},{'id':'f2','name':'Famiglia Blu'}],"
            + "'areas':[{'id':'a1','name':'Ingresso','description':'Vialetto','family':''},{'id':'a2','name':'Garage','description':'Box auto','family':'f1'}],"
            + "'devices':[{'id':'g1','name':'Cancello','kind':'gate','area':'a1','active':true},{'id':'l1','name':'Luci giardino','kind':'lights','area':'a1','active':false}],"
            + "'kinds':[{'id':'gate','name':'Accesso'},{'id':'lights','name':'Luci'}]}";
    /**
     * A String.format template: the two %s take Paolo's feature grants and his per-device list, so
     * each test sets his starting permissions.
     */
    static final String USERS = "{'users':[{'id':1,'name':'Anna Verdi','username':'anna','role':'admin','family':'','active':true},"
            + "{'id':2,'name':'Paolo Neri','username':'paolo','role':'user','family':'f1','active':true,'permissions':%s,'devices':%s}]}";
    /**
     * The permission editor's data: one area, three features and one gate device in that area.
     */
    static final String PERMISSIONS = "{'areas':[{'id':'a1','name':'Ingresso'}],'features':[{'id':'access','name':'Accesso all’area'},"
            + "{'id':'gate.view','name':'Vedere accessi'},{'id':'gate.control','name':'Comandare accessi'}],'devices':[{'id':'g1','name':'Cancello','kind':'gate','area':'a1'}]}";

    /** Signed in as the admin, with the account tab's list button of that label pressed and its list open. */
    void open(String list) {
        // The structure answer is set before signedIn, because signedIn only adds its empty
        // structure when none is set.
        fake.answer("/api/admin/structure", 200, STRUCTURE); signedIn(ADMIN, GATE);
        fake.answer("/api/admin/users", 200, String.format(USERS, "['a1.access']", "[]"));
        // "+ Aggiungi" appears once the chosen list has loaded; the list's add buttons all begin
        // with it.
        press("Account"); press(list); until("+ Aggiungi");
    }

    @Test public void familiesAreListedAddedEditedAndDeleted() {
        open("Famiglie"); assertTrue(screen().contains("Famiglia Neri") && screen().contains("Famiglia Blu"));
        fake.answer("/api/admin/families", 200, "{}"); fake.answer("/api/admin/edit", 200, "{}"); fake.answer("/api/admin/delete", 200, "{}");
        press("+ Aggiungi famiglia"); fill("Nome", "Famiglia Gialla");
        // A new family's body holds only its name.
        assertEquals("{\"name\":\"Famiglia Gialla\"}", save("/api/admin/families")); until("Modifiche salvate.");
        until("+ Aggiungi"); press("Modifica"); fill("Nome", "Famiglia Nera");
        // An edit posts the form fields plus the id and a "kind" that names the edited type.
        assertEquals("{\"name\":\"Famiglia Nera\",\"id\":\"f1\",\"kind\":\"family\"}", save("/api/admin/edit"));
        // The preview's revision 7 must come back in the delete body. Its one area and empty
        // device list produce "anche 1 aree e 0 configurazioni".
        fake.answer("/api/admin/delete-preview", 200, "{'name':'Famiglia Neri','areas':['Garage'],'devices':[],'blocked':false,'revision':7}");
        until("+ Aggiungi"); press("Elimina"); until("Scrivi il nome esatto per eliminare"); assertTrue(screen().contains("anche 1 aree e 0 configurazioni"));
        fill("Scrivi il nome esatto per eliminare", "Famiglia Neri");
        // The confirmation is the typed name, sent with the kind, the id and the preview's
        // revision.
        assertEquals("{\"kind\":\"family\",\"id\":\"f1\",\"revision\":7,\"confirmation\":\"Famiglia Neri\"}", save("/api/admin/delete"));
        until("Configurazione eliminata.");
    }

    /**
     * With blocked true, the dialog explains why and offers no field for typing the name.
     */
    @Test public void aBlockedDeleteOpensNoConfirmField() {
        open("Famiglie");
        fake.answer("/api/admin/delete-preview", 200, "{'name':'Famiglia Neri','areas':[],'devices':[],'blocked':true,'revision':7}");
        press("Elimina"); until("Eliminazione bloccata");
        assertTrue(screen().contains("Sposta prima gli utenti in un’altra famiglia.")); assertFalse(screen().contains("Scrivi il nome esatto"));
    }

    @Test public void areasAreAddedSharedOrForAFamilyAndEdited() {
        open("Aree"); assertTrue(screen().contains("Ingresso") && screen().contains("Garage"));
        fake.answer("/api/admin/areas", 200, "{}"); fake.answer("/api/admin/edit", 200, "{}");
        // The first spinner is the family; position 2 yields "f2" in the body.
        press("+ Aggiungi area"); fill("Nome", "Cantina"); fill("Descrizione", "Sotto casa"); spinner(0).setSelection(2);
        assertEquals("{\"name\":\"Cantina\",\"description\":\"Sotto casa\",\"family\":\"f2\"}", save("/api/admin/areas"));
        until("+ Aggiungi"); press("Modifica"); fill("Nome", "Ingresso nord");
        // Editing a1 keeps its untouched description and its empty (shared) family.
        assertEquals("{\"name\":\"Ingresso nord\",\"description\":\"Vialetto\",\"family\":\"\",\"id\":\"a1\",\"kind\":\"area\"}", save("/api/admin/edit"));
    }

    @Test public void devicesAreAddedEditedAndReactivated() {
        // Each device row offers the opposite of its state: g1 is active, l1 is not.
        open("Dispositivi"); assertTrue(screen().contains("Disattiva dispositivo") && screen().contains("Riattiva dispositivo"));
        fake.answer("/api/admin/devices", 200, "{}"); fake.answer("/api/admin/edit", 200, "{}"); fake.answer("/api/admin/device-status", 200, "{}");
        // The second spinner is the kind; position 1 yields "lights", while the area stays at a1.
        press("+ Aggiungi dispositivo"); fill("Nome", "Luci cantina"); spinner(1).setSelection(1);
        assertEquals("{\"name\":\"Luci cantina\",\"area\":\"a1\",\"kind\":\"lights\"}", save("/api/admin/devices"));
        until("+ Aggiungi"); press("Modifica"); fill("Nome", "Cancello grande"); spinner(0).setSelection(1);
        // Here spinner(0) is the area, and position 1 moves the gate to a2.
        assertEquals("{\"name\":\"Cancello grande\",\"area\":\"a2\",\"id\":\"g1\",\"kind\":\"device\"}", save("/api/admin/edit"));
        until("+ Aggiungi"); press("Riattiva dispositivo"); until("Riattivare Luci giardino?");
        // Pressing Riattiva first asks for confirmation, then posts the device id with active
        // true.
        assertEquals("{\"id\":\"l1\",\"active\":true}", save("/api/admin/device-status"));
    }

    @Test public void usersAreAddedEditedAndDeactivated() {
        open("Utenti e permessi"); assertTrue(screen().contains("@anna") && screen().contains("@paolo"));
        fake.answer("/api/admin/users", 200, String.format(USERS, "['a1.access']", "[]"));
        fake.answer("/api/admin/user-edit", 200, "{}"); fake.answer("/api/admin/user-status", 200, "{}");
        // In the new-user form the family spinner's position 1 already yields "f2", as the body
        // shows.
        press("+ Aggiungi utente"); fill("Nome", "Sara Blu"); spinner(0).setSelection(1); fill("Nome utente", "sara"); fill("Password iniziale", "password-lunga-1");
        // A new user starts with an empty permissions list.
        assertEquals("{\"name\":\"Sara Blu\",\"family\":\"f2\",\"username\":\"sara\",\"password\":\"password-lunga-1\",\"permissions\":[]}", save("/api/admin/users"));
        until("+ Aggiungi"); press("Modifica"); fill("Nome", "Paolo Neri Rossi");
        // The first Modifica on the list edits Paolo, id 2, as the body shows.
        assertEquals("{\"name\":\"Paolo Neri Rossi\",\"family\":\"f1\",\"id\":2,\"kind\":\"user\"}", save("/api/admin/user-edit"));
        until("+ Aggiungi"); press("Disattiva utente"); until("Disattivare Paolo Neri?");
        // Deactivating posts the numeric id with active false.
        assertEquals("{\"id\":2,\"active\":false}", save("/api/admin/user-status"));
    }

    @Test public void permissionsAreGrantedAndSaved() {
        open("Utenti e permessi"); fake.answer("/api/admin/permissions", 200, PERMISSIONS); fake.answer("/api/admin/user-permissions", 200, "{}");
        // Paolo starts with only a1.access. Checking "Vedere accessi" adds a1.gate.view, and
        // "Vedere" grants view on g1 while control stays false.
        press("Permessi"); until("Vedere accessi"); press("Vedere accessi"); press("Vedere");
        assertEquals("{\"id\":2,\"permissions\":[\"a1.access\",\"a1.gate.view\"],\"devices\":[{\"id\":\"g1\",\"view\":true,\"control\":false}]}",
                save("/api/admin/user-permissions"));
        until("Permessi aggiornati.");
    }
}
