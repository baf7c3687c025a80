/*
 * Shared by the tests: MainActivity started in Robolectric against a FakeBackend, with helpers
 * that press what the user presses and read what the screen and the open dialog show.
 */
package pro.gardetix.casagrande;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric runs the Android framework in the JVM, so MainActivity starts without a device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A regular user in family f1. ADMIN below has role admin and no family, which the account tab
     * shows as "Amministratore".
     */
    static final String USER = "{'user':{'id':2,'name':'Paolo Neri','username':'paolo','role':'user','family':'f1','family_name':'Famiglia Neri'}}";
    static final String ADMIN = "{'user':{'id':1,'name':'Anna Verdi','username':'anna','role':'admin','family':'','family_name':''}}";
    /**
     * GATE, LIGHTS and OFFLINE are all in area a1 or a2 and controllable. OFFLINE differs only by
     * its connection, and LIGHTS starts with output false ("Spenta").
     */
    static final String GATE = "{'id':'g1','name':'Cancello','kind':'gate','area':'a1','connection':'online','can_control':true,'pulse_seconds':2}";
    static final String LIGHTS = "{'id':'l1','name':'Luci giardino','kind':'lights','area':'a1','connection':'online','can_control':true,'output':false}";
    /**
     * The charger's telemetry offers currents 6, 10 and 16 and a disabled 22:00–06:00 schedule.
     * Its state_code is swapped in RulesTest to test which commands are allowed.
     */
    static final String CHARGER = "{'id':'c1','name':'Colonnina','kind':'charger','area':'a2','connection':'online','can_control':true,'telemetry':"
            + "{'state':'In attesa','state_code':'IDLEINS','power_kw':0,'session_energy_kwh':7.36,'voltage_v':230,'current_a':0,'temperature_c':21.5,"
            + "'session_duration_seconds':3725,'current_setting_a':10,'max_current_a':32,'current_options':[6,10,16],'schedule':{'enabled':false,'start':'22:00','end':'06:00'}}}";
    /**
     * A read-only inverter (can_control false) whose readings HomeTest checks for rounding and the
     * time of the last reading.
     */
    static final String INVERTER = "{'id':'i1','name':'Inverter','kind':'inverter','area':'a2','connection':'online','can_control':false,'telemetry':"
            + "{'measurements_fresh':true,'solar_power_kw':2.46,'consumption_power_kw':1.2,'solar_today_kwh':12,'battery_soc':87,"
            + "'consumption_today_kwh':9.5,'grid_import_today_kwh':1,'grid_export_today_kwh':3.25,'metrics_at':1765000000}}";
    static final String OFFLINE = "{'id':'l2','name':'Luci portico','kind':'lights','area':'a2','connection':'offline','can_control':true}";

    /**
     * JUnit makes a new test instance per test, so each test gets an empty FakeBackend.
     */
    final FakeBackend fake = new FakeBackend();
    MainActivity activity;

    /**
     * MainActivity reads this static hook; resetting it after each test keeps one test's fake out
     * of the next.
     */
    @Before public void plug() { MainActivity.testTransport = fake; }
    @After public void unplug() { MainActivity.testTransport = null; }

    /**
     * The /api/areas reply always lists areas a1 and a2; the device objects are joined into its
     * array, and calling it with none gives an empty array.
     */
    static String areas(String... devices) {
        return "{'areas':[{'id':'a1','name':'Ingresso','description':'Vialetto'},{'id':'a2','name':'Garage','description':'Box auto'}],'devices':["
                + String.join(",", devices) + "]}";
    }

    /**
     * setup() drives the activity through create, start and resume.
     */
    void start() { activity = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Starts with a live session for me, seeing the given devices. */
    void signedIn(String me, String... devices) {
        // These answers replace earlier ones, so signedIn can be called again in one test with a
        // different user.
        fake.answer("/api/me", 200, me); fake.answer("/api/areas", 200, areas(devices));
        fake.replies.putIfAbsent("/api/admin/structure", new ApiClient.Reply(200, "{'families':[],'areas':[],'devices':[],'kinds':[]}", null));
        // Every signed-in home greets with "Ciao", so this waits until the first load is done.
        start(); until("Ciao");
    }

    /** Runs the main looper until condition holds, while the io thread answers. */
    void until(BooleanSupplier condition) {
        // Five seconds of wall time. Each pass runs queued main-looper work, including results
        // posted back by the background thread, then checks, then sleeps 5 ms so that thread can
        // progress.
        for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle(); if (condition.getAsBoolean()) return;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("Timed out; the screen shows: " + screen());
    }
    /** Gives answers already on their way time to arrive, for checks that nothing happened. */
    void settle() { long end = System.nanoTime() + 200_000_000L; until(() -> System.nanoTime() > end); }
    void until(String text) { until(() -> screen().contains(text)); }
    void sent(String path) { until(() -> fake.count(path) > 0); }

    /** The open dialog's views first, then the activity's. */
    List<View> views() {
        // A dialog is read only while showing, and it comes first, so a label in the dialog wins
        // over the same label behind it.
        List<View> out = new ArrayList<>(); Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        collect(activity.getWindow().getDecorView(), out); return out;
    }
    private static void collect(View view, List<View> out) {
        // Hidden views are skipped along with their whole subtree. The walk is depth-first in
        // child order, so screen() reads in layout order.
        if (view.getVisibility() != View.VISIBLE) return; out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    String screen() {
        StringBuilder all = new StringBuilder();
        // Buttons and EditTexts are TextViews too, and each text ends in a newline. Tests match
        // pairs like "Solare\n2,5 kW" across adjacent views this way.
        for (View view : views()) if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        return all.toString();
    }

    /** The first visible view whose text or content description is label. */
    View find(String label) {
        // A view matches by its text or its content description, which also finds icon buttons
        // with no text.
        for (View view : views()) if (view instanceof TextView && label.contentEquals(((TextView) view).getText())
                || label.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        throw new AssertionError("No " + label + " in: " + screen());
    }
    /** Presses Salva and gives the body of the new request to path. */
    String save(String path) { int before = fake.count(path); press("Salva"); until(() -> fake.count(path) > before); return fake.body(path); }
    /**
     * The enabled check fails the test instead of clicking a locked control; tests that mean to
     * try a locked one call performClick directly.
     */
    void press(String label) { View view = find(label); assertTrue(label + " is disabled", view.isEnabled()); view.performClick(); }
    /**
     * index counts spinners in views() order, so a dialog's spinners come before the activity's.
     */
    Spinner spinner(int index) { return (Spinner) views().stream().filter(view -> view instanceof Spinner).skip(index).findFirst().orElseThrow(); }
    void fill(String label, String value) {
        // Fields are found only by content description, since their text is what gets replaced.
        for (View view : views()) if (view instanceof EditText && label.contentEquals(view.getContentDescription())) { ((EditText) view).setText(value); return; }
        throw new AssertionError("No field " + label + " in: " + screen());
    }
}
