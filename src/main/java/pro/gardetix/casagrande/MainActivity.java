/*
 * Builds a single-activity client for a home-control backend entirely in code: a login screen,
 * three tabbed pages for devices, areas and the account, and admin dialogs that edit families,
 * areas, devices, users and permissions. Every network call goes through execute, which runs
 * ApiClient requests one at a time on a background thread and posts results to the main thread,
 * dropping any that arrive after the generation counter has moved on. Fetched user, areas, devices
 * and structure live in fields, and render rebuilds the whole page from them, so handlers change
 * state and call render instead of patching views. Device commands are gated by the pending set,
 * per-device cooldown deadlines and the stale flag, and each command ends with a refresh; a
 * 15-second ticker refreshes while the activity is in the foreground.
 */
package pro.gardetix.casagrande;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Palette as packed ARGB ints, passed straight to setBackgroundColor, setTextColor and
     * GradientDrawable.setColor.
     */
    private static final int BG = 0xfff3f7fc;
    private static final int INK = 0xff152c47;
    private static final int MUTED = 0xff60758a;
    private static final int BLUE = 0xff1464e9;
    private static final int PALE = 0xffe8f1ff;
    private static final int LINE = 0xffdce6f2;
    private static final int GREEN = 0xff087b60;
    private static final int RED = 0xffb43d40;

    /**
     * Handed to every ApiClient built in onCreate; being static, a value assigned before the
     * activity starts applies to each new instance.
     */
    static ApiClient.Transport testTransport;
    /**
     * One thread, so requests run strictly in submission order: a refresh queued behind a command
     * waits for it to finish. onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * root stacks progress, notice, scroll and nav top to bottom; page sits inside scroll and is
     * emptied and refilled on every render.
     */
    private LinearLayout root, page, nav;
    private ScrollView scroll;
    private TextView notice;
    private ProgressBar progress;
    private ApiClient api;
    /**
     * Null means signed out; render then falls back to the login screen, and the ticker and
     * onResume skip refreshing.
     */
    private JSONObject user;
    private JSONArray areas = new JSONArray();
    private JSONArray devices = new JSONArray();
    private JSONObject structure = new JSONObject();
    /**
     * filter holds a device kind, or "" for every kind; switching tabs resets it to "".
     */
    private String tab = "Casa", filter = "";
    /**
     * The last notice text and whether it was an error, kept so a successful refresh can decide
     * whether to re-apply it.
     */
    private String feedback = "";
    private boolean feedbackError;
    /**
     * loading stops refreshes from overlapping. stale starts true and is set again after every
     * command and every failed refresh; while it is true, status lines say the data is old and
     * command buttons stay disabled.
     */
    private boolean loading, stale = true, foreground;
    private boolean destroyed;
    /**
     * Bumped on sign-out, on a 401, after a password change and on destroy; execute compares it to
     * drop late results.
     */
    private int generation;
    /**
     * pending holds ids of devices with a command in flight. cooldown maps a device id to the
     * epoch millisecond before which no new command is sent: 15 s after a gate pulse, 5 s after
     * any charger command, none for lights.
     */
    private final Set<String> pending = new HashSet<>();
    private final Map<String, Long> cooldown = new HashMap<>();
    /**
     * Reschedules itself every 15 s only while foreground is true; it skips the refresh when
     * nobody is signed in or a refresh is already running. onPause removes it.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (foreground && user != null && !loading) refresh(false);
            if (foreground) main.postDelayed(this, 15000);
        }
    };
    /**
     * Current picked in a charger's spinner but not yet sent, keyed by device id, so the choice
     * survives the full rebuild each render performs.
     */
    private final Map<String, Integer> proposedCurrent = new HashMap<>();
    /**
     * The one dialog on screen; dismiss() closes it before any other dialog is opened, so at most
     * one is shown.
     */
    private AlertDialog activeDialog;

    /**
     * Builds the fixed view tree, shows the login screen, then starts the first refresh, which
     * either restores a running session and replaces the login screen or quietly leaves it in
     * place.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        api = new ApiClient(this, testTransport);
        root = column(); root.setBackgroundColor(BG);
        // System bar and cutout insets become padding, so the background still
        // spans edge to edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                // Keep the content above whichever is taller, the keyboard or the bars.
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right,
                        Math.max(bars.bottom, keyboard.bottom));
                return insets;
            });
        }
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // APPEARANCE_LIGHT_* asks for dark bar icons to suit the light background; using
                // the same value as appearance and mask turns both flags on.
                int dark = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                controller.setSystemBarsAppearance(dark, dark);
            }
            // Requested after setContentView so the insets listener runs once the root is attached
            // to the window.
            root.requestApplyInsets();
        }
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(Color.WHITE);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(BLUE));
        // The bar is a 3 dp strip across the top.
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));
        notice = text("", 14, MUTED); notice.setPadding(dp(20), dp(12), dp(20), dp(12)); notice.setVisibility(View.GONE);
        root.addView(notice);
        scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        // Zero height with weight 1 gives the scroll view all the height left between the notice
        // and the nav bar.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        page = column(); page.setPadding(dp(22), dp(24), dp(22), dp(24)); scroll.addView(page);
        // Bottom tab bar; renderLogin hides it and render shows and refills it.
        nav = row(); nav.setPadding(dp(8), dp(8), dp(8), dp(8)); nav.setBackgroundColor(Color.WHITE); root.addView(nav);
        renderLogin();
        refresh(true);
    }

    /**
     * Work runs on the io thread and Done on the main thread; either may throw, and the exception
     * is passed to the fail callback.
     */
    interface Work { JSONObject run() throws Exception; }
    interface Done { void accept(JSONObject result) throws Exception; }

    // Results from an older generation or a destroyed activity are discarded.
    private void execute(Work work, Done done, Consumer<Exception> fail) {
        // Generation at the moment of submission, checked again on the main thread when the result
        // comes back.
        int submitted = generation;
        io.execute(() -> {
            try {
                JSONObject result = work.run();
                main.post(() -> {
                    if (destroyed || submitted != generation) return;
                    // An exception thrown while applying a result also goes to fail, so callers
                    // see JSON errors from parsing the same way as network errors.
                    try { done.accept(result); } catch (Exception error) { fail.accept(error); }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (destroyed || submitted != generation) return;
                    // Any 401 signs the user out first: user is cleared, the page is marked stale
                    // and generation is bumped so results of other requests already in flight are
                    // thrown away; pending is emptied, since those commands never report back.
                    // fail still runs afterwards so the caller can re-enable its controls and show
                    // the message.
                    if (error instanceof ApiClient.Failure
                            && ((ApiClient.Failure) error).status == 401) {
                        user = null; stale = true; generation++; pending.clear(); renderLogin();
                    }
                    fail.accept(error);
                });
            }
        });
    }

    // On the initial refresh an unauthorized answer only means nobody is signed in yet.
    private void refresh(boolean initial) {
        // Returns at once while a refresh is running; the flag is cleared in both callbacks below.
        if (loading) return; loading = true; progress.setVisibility(View.VISIBLE);
        execute(() -> {
            // The requests run in order on the io thread: if /api/me fails, for instance with 401
            // when nobody is signed in, /api/areas is never requested. The areas response becomes
            // the result object and the user is merged into it.
            JSONObject profile = api.request("/api/me", null);
            JSONObject data = api.request("/api/areas", null);
            data.put("user", profile.getJSONObject("user"));
            // Only admins fetch the structure; for other users the key is absent.
            if ("admin".equals(profile.getJSONObject("user").optString("role")))
                data.put("structure", api.request("/api/admin/structure", null));
            return data;
        }, data -> {
            loading = false; progress.setVisibility(View.GONE);
            user = data.getJSONObject("user");
            areas = data.getJSONArray("areas");
            devices = data.getJSONArray("devices");
            // optJSONObject yields null when the key is absent, so for non-admins structure
            // becomes null and edit() does nothing until manageList reloads it.
            structure = data.optJSONObject("structure");
            stale = false;
            // A success notice is re-applied unchanged; an error notice is left on screen, so it
            // outlives the successful refresh that follows it.
            if (!feedbackError) message(feedback, false);
            render();
        }, error -> {
            loading = false; progress.setVisibility(View.GONE); stale = true;
            // Re-rendering with stale set makes every status line show the outdated warning and
            // disables the command buttons.
            if (user != null) render();
            // Only a 401 on the initial refresh stays silent, since at launch it just means no
            // session exists yet. Any other error, or a 401 on a later refresh, shows its message
            // in red.
            if (!initial || !(error instanceof ApiClient.Failure)
                    || ((ApiClient.Failure) error).status != 401) message(friendly(error), true);
        });
    }

    /**
     * Failure messages come from the server and are shown as they are; any other exception, such
     * as an I/O or JSON error, gets the generic offline text, which also states that commands are
     * not sent again automatically.
     */
    private String friendly(Exception error) {
        if (error instanceof ApiClient.Failure) return error.getMessage();
        return "Connessione non disponibile. Controlla Internet e aggiorna. "
                + "Nessun comando viene ripetuto automaticamente.";
    }

    /**
     * null is treated as ""; an empty text hides the notice, so message("", false) clears it.
     */
    private void message(String text, boolean error) {
        feedback = text == null ? "" : text; feedbackError = error;
        notice.setText(feedback); notice.setTextColor(error ? RED : GREEN);
        notice.setBackgroundColor(error ? 0xffffecec : 0xffe4f5ee);
        notice.setVisibility(feedback.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Page header: small spaced capitals kicker, large title, and an optional muted line skipped
     * when detail is empty.
     */
    private void heading(String kicker, String headline, String detail) {
        TextView small = text(kicker.toUpperCase(Locale.ITALY), 11, BLUE); small.setLetterSpacing(.14f); bold(small); page.addView(small);
        gap(page, 9); page.addView(title(headline, 30));
        if (!detail.isEmpty()) { gap(page, 7); page.addView(text(detail, 15, MUTED)); }
        gap(page, 24);
    }

    /**
     * The login form is rebuilt each time, so earlier input is lost whenever the screen is shown
     * again after a sign-out or a 401.
     */
    private void renderLogin() {
        page.removeAllViews(); nav.setVisibility(View.GONE);
        gap(page, 32); heading("Casa Grande", "Bentornato a casa.",
                "I tuoi spazi. Le tue persone. Tutto a portata di mano.");
        LinearLayout form = card(); form.addView(title("Accedi", 23)); gap(form, 18);
        EditText who = field(form, "Nome utente", false), secret = field(form, "Password", true);
        Button enter = button("Entra", true); form.addView(enter);
        enter.setOnClickListener(v -> {
            // The user name is trimmed but the password is sent exactly as typed.
            String name = who.getText().toString().trim(), pass = secret.getText().toString();
            if (name.isEmpty() || pass.isEmpty()) { message("Inserisci nome utente e password.", true); return; }
            // The button stays disabled and the bar visible until the request ends; on success the
            // refresh that follows hides the bar and replaces this screen.
            enter.setEnabled(false); progress.setVisibility(View.VISIBLE); message("", false);
            execute(() -> api.request("/api/login", obj("username", name, "password", pass)), response -> {
                // loading is forced to false so the refresh below is not refused because of an
                // earlier refresh's flag; that refresh loads areas and devices and calls render.
                secret.setText(""); user = response.getJSONObject("user"); loading = false; refresh(false);
            }, error -> { enter.setEnabled(true); progress.setVisibility(View.GONE); message(friendly(error), true); });
        });
        page.addView(form); gap(page, 24);
        page.addView(text("Accesso personale · Connessione protetta", 12, MUTED)); gap(page, 8); page.addView(text("Casa Grande 2.2 · Android", 12, MUTED));
    }

    /**
     * Rebuilds the nav bar and the page from the cached fields; called after nearly every state
     * change.
     */
    private void render() {
        if (user == null) { renderLogin(); return; }
        // Scroll position is read before the page is emptied so the rebuilt page opens at the same
        // place.
        int y = scroll.getScrollY(); page.removeAllViews(); nav.setVisibility(View.VISIBLE); nav.removeAllViews();
        String[] tabs = {"Casa", "Aree", "Account"};
        for (String item : tabs) {
            Button b = button(item, false); b.setTextColor(tab.equals(item) ? BLUE : MUTED);
            // The selected tab gets the pale background and blue text; the others are white with
            // muted text.
            b.setBackground(round(tab.equals(item) ? PALE : Color.WHITE, 16));
            nav.addView(b, new LinearLayout.LayoutParams(0, dp(52), 1));
            // Scroll goes to the top before render reads it, so y is 0 and a new tab opens at its
            // start.
            b.setOnClickListener(v -> { tab = item; filter = ""; scroll.scrollTo(0, 0); render(); });
        }
        if (tab.equals("Account")) account(); else if (tab.equals("Aree")) areaPage(); else home();
        // Posted so it runs after the new children are laid out; scrolling straight away would be
        // clamped to the height of the still-empty page.
        scroll.post(() -> scroll.scrollTo(0, y));
    }

    private void home() {
        // First word of the name; an empty name yields "", because splitting "" gives a single
        // empty string.
        String name = user.optString("name").split(" ")[0];
        heading("La tua casa", "Ciao, " + name + ".",
                "admin".equals(user.optString("role")) ? "Tutti gli spazi, un solo posto." : user.optString("family_name", "I tuoi spazi"));
        // Counts devices whose connection is exactly "online"; every other value counts as not
        // connected.
        int online = 0; for (int i = 0; i < devices.length(); i++) if (devices.optJSONObject(i).optString("connection").equals("online")) online++;
        LinearLayout hero = card(); hero.setBackground(round(PALE, 24));
        hero.addView(title(devices.length() + " dispositivi", 23)); gap(hero, 6);
        // For example 5 devices with 3 online give "3 online · 2 non connessi"; while stale the
        // counts are replaced by a warning.
        hero.addView(text(stale ? "Stato non aggiornato · Controlla la connessione" : online + " online · " + (devices.length() - online) + " non connessi", 14, MUTED));
        gap(hero, 12); Button refresh = button("Aggiorna", false); hero.addView(refresh);
        refresh.setEnabled(!loading); refresh.setOnClickListener(v -> refresh(false));
        page.addView(hero); gap(page, 24); page.addView(title("I tuoi dispositivi", 21)); gap(page, 12);
        // kinds and labels are parallel arrays; "" means all kinds.
        String[] kinds = {"", "gate", "lights", "charger", "inverter"}; String[] labels = {"Tutti", "Accessi", "Luci", "Ricarica", "Energia"};
        LinearLayout current = null;
        for (int i = 0; i < kinds.length; i++) {
            // Three chips per row: i = 0 and i = 3 start a new row, so five chips fill rows of 3
            // and 2. Every chip except the first in its row gets an 8 dp left margin.
            if (i % 3 == 0) { current = row(); page.addView(current); gap(page, 8); }
            // The chip matching the current filter is drawn as primary.
            final String kind = kinds[i]; Button chip = button(labels[i], filter.equals(kinds[i]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(50), 1);
            if (i % 3 != 0) params.leftMargin = dp(8); current.addView(chip, params);
            chip.setOnClickListener(v -> { filter = kind; render(); });
        }
        gap(page, 4); int visible = 0;
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (filter.isEmpty() || filter.equals(device.optString("kind"))) { deviceCard(device); visible++; }
        }
        if (visible == 0) empty("Nessun dispositivo in questa sezione.", "L’amministratore può aggiungerli e assegnarti l’accesso.");
    }

    /**
     * Inverters and chargers have their own cards; this card handles gates, lights and other
     * kinds.
     */
    private void deviceCard(JSONObject d) {
        if (d.optString("kind").equals("inverter")) { inverterCard(d); return; }
        if (d.optString("kind").equals("charger")) { chargerCard(d); return; }
        String id = d.optString("id"), kind = d.optString("kind"), connection = d.optString("connection");
        boolean online = connection.equals("online"), busy = pending.contains(id);
        LinearLayout card = card(); LinearLayout head = row();
        TextView icon = text(kind.equals("gate") ? "↗" : kind.equals("lights") ? "☼" : kind.equals("cameras") ? "◉" : "◎", 26, BLUE);
        icon.setGravity(Gravity.CENTER); icon.setBackground(round(PALE, 16));
        head.addView(icon, new LinearLayout.LayoutParams(dp(52), dp(52)));
        LinearLayout details = column(); details.setPadding(dp(14), 0, 0, 0); details.addView(title(d.optString("name"), 20));
        details.addView(text(areaName(d.optString("area")), 13, MUTED)); head.addView(details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        card.addView(head); gap(card, 18);
        // Order of checks: stale wins over everything, then online, then not_configured, and any
        // other state shows as offline. Green is used only when fresh and online.
        TextView status = text(stale ? "● Stato da aggiornare" : online ? "● Online" : connection.equals("not_configured") ? "○ Da collegare" : "○ Offline", 13, stale || !online ? MUTED : GREEN);
        bold(status); card.addView(status); gap(card, 6);
        // The pulse length is added only when the device is online and pulse_seconds is above 0;
        // formatSeconds turns 2.0 into "2" and keeps 1.5 as "1.5".
        if (kind.equals("gate")) card.addView(text("Posizione non rilevata" + (online && d.optDouble("pulse_seconds", 0) > 0 ? " · Impulso " + formatSeconds(d.optDouble("pulse_seconds")) + " s" : ""), 13, MUTED));
        else if (kind.equals("lights") && online && !d.isNull("output")) card.addView(text(d.optBoolean("output") ? "Accesa" : "Spenta", 14, INK));
        else if (!online) card.addView(text("Tornerà disponibile quando si riconnette.", 13, MUTED));
        // Buttons appear only for gates and lights the user may control; other kinds with
        // can_control get neither buttons nor the view-only note.
        if (d.optBoolean("can_control") && (kind.equals("gate") || kind.equals("lights"))) {
            gap(card, 16); LinearLayout actions = row();
            final String[] labels = kind.equals("gate") ? new String[]{"Apri"} : new String[]{"Accendi", "Spegni"};
            for (String label : labels) {
                // While a command is pending every button reads as in progress, and the content
                // description keeps the real action so screen readers still announce it.
                Button action = button(busy ? "Invio in corso…" : label, true);
                action.setContentDescription(label + " " + d.optString("name"));
                action.setTag("control:" + id + ":" + label);
                // Enabled only when online, fresh, not pending and past the cooldown; a device
                // with no cooldown entry defaults to 0, which never blocks.
                action.setEnabled(online && !stale && !busy && System.currentTimeMillis() >= cooldown.getOrDefault(id, 0L));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(54), 1);
                if (label.equals("Spegni")) params.leftMargin = dp(8); actions.addView(action, params);
                // Apri maps to "pulse", Accendi to "on" and Spegni to "off".
                action.setOnClickListener(v -> control(d, label.equals("Apri") ? "pulse" : label.equals("Accendi") ? "on" : "off"));
            }
            card.addView(actions);
        } else if (!d.optBoolean("can_control")) { gap(card, 12); card.addView(text("Sola visualizzazione", 12, MUTED)); }
        page.addView(card); gap(page, 12);
    }


    private void inverterCard(JSONObject device) {
        JSONObject t = device.optJSONObject("telemetry");
        // Values are shown only when the page is up to date and the backend marks them fresh.
        boolean current = !stale && t != null && t.optBoolean("measurements_fresh");
        LinearLayout card = card();
        card.addView(title("☀ " + device.optString("name"), 22)); gap(card, 6);
        card.addView(text(areaName(device.optString("area")), 13, MUTED)); gap(card, 14);
        // current is false whenever the page is stale, the telemetry is missing or
        // measurements_fresh is not true.
        card.addView(text(current ? "● Deye Cloud · Dati aggiornati" : "○ Dati non aggiornati", 14, current ? GREEN : MUTED));
        // The metric layout appears whenever telemetry exists, but every value is "—" unless
        // current is true.
        if (t != null) {
            gap(card, 16); LinearLayout row = row();
            metric(row, "Solare", current ? measurement(t, "solar_power_kw", "kW") : "—");
            metric(row, "Consumi", current ? measurement(t, "consumption_power_kw", "kW") : "—");
            card.addView(row); gap(card, 20); row = row();
            metric(row, "Prodotto oggi", current ? measurement(t, "solar_today_kwh", "kWh") : "—");
            metric(row, "Batteria", current ? measurement(t, "battery_soc", "%") : "—");
            card.addView(row); gap(card, 16);
            card.addView(text("Consumato oggi: " + (current ? measurement(t, "consumption_today_kwh", "kWh") : "—"), 14, MUTED));
            gap(card, 8); card.addView(text("Prelevato oggi: " + (current ? measurement(t, "grid_import_today_kwh", "kWh") : "—"), 14, MUTED));
            gap(card, 8); card.addView(text("Immesso oggi: " + (current ? measurement(t, "grid_export_today_kwh", "kWh") : "—"), 14, MUTED));
            // metrics_at is in epoch seconds, hence the factor of 1000; 0 or a missing value hides
            // the line. The date is formatted in the device's default time zone.
            gap(card, 12); long measuredAt = t.optLong("metrics_at", 0);
            if (measuredAt > 0) card.addView(text("Ultima lettura: " + new SimpleDateFormat(
                    "dd/MM/yyyy HH:mm", Locale.ITALY).format(new Date(measuredAt * 1000)), 12, MUTED));
        }
        // A non-empty error string from the backend is shown in red under the values.
        if (!device.optString("error").isEmpty()) { gap(card, 10); card.addView(text(device.optString("error"), 13, RED)); }
        gap(card, 8); card.addView(text("Sola lettura · Aggiornamento periodico da Deye Cloud", 12, MUTED));
        page.addView(card); gap(page, 12);
    }

    private void chargerCard(JSONObject device) {
        String id = device.optString("id"); JSONObject t = device.optJSONObject("telemetry");
        LinearLayout card = card(); card.addView(title("⚡ " + device.optString("name"), 22));
        gap(card, 6); card.addView(text(areaName(device.optString("area")), 13, MUTED)); gap(card, 14);
        // stale counts as offline here, so every charger control below is disabled until a refresh
        // succeeds.
        boolean online = device.optString("connection").equals("online") && !stale;
        // Unlike deviceCard, the cooldown is folded into busy, so the spinner and schedule button
        // are also locked for 5 s after a command.
        boolean busy = pending.contains(id) || System.currentTimeMillis() < cooldown.getOrDefault(id, 0L);
        card.addView(text(t == null ? "Dati non disponibili" : t.optString("state", "Stato non disponibile"), 17, online ? GREEN : MUTED));
        // Readings are shown even when offline; the note below then marks the session values as
        // historic.
        if (t != null) {
            gap(card, 16); LinearLayout m = row();
            metric(m, "Potenza", measurement(t, "power_kw", "kW")); metric(m, "Sessione", measurement(t, "session_energy_kwh", "kWh"));
            card.addView(m); gap(card, 12);
            card.addView(text("Tensione " + measurement(t, "voltage_v", "V") + "  ·  Corrente " + measurement(t, "current_a", "A"), 14, MUTED));
            gap(card, 5); card.addView(text("Temperatura " + measurement(t, "temperature_c", "°C") + "  ·  Durata " + duration(t, "session_duration_seconds"), 13, MUTED));
            gap(card, 8); card.addView(text("Ultima sessione completata: " + measurement(t, "last_session_energy_kwh", "kWh")
                    + " · " + duration(t, "last_session_duration_seconds"), 12, MUTED));
            if (!online) card.addView(text("I valori della sessione sono storici. Riconnettiti per aggiornare lo stato.", 12, MUTED));
            gap(card, 8); card.addView(text("Corrente impostata: " + measurement(t, "current_setting_a", "A")
                    + " · Limite della colonnina: " + measurement(t, "max_current_a", "A"), 13, MUTED));
            JSONObject schedule = t.optJSONObject("schedule");
            if (schedule != null) { gap(card, 6); card.addView(text("Programma: " + (schedule.optBoolean("enabled") ? "attivo" : "disattivato") + " · " + schedule.optString("start", "--:--") + " – " + schedule.optString("end", "--:--"), 13, MUTED)); }
        }
        if (device.optBoolean("can_control") && t != null) {
            gap(card, 16); LinearLayout actions = row();
            for (String action : new String[]{"Avvia", "Ferma"}) {
                Button b = button(action, action.equals("Avvia")); b.setTag("charger:" + id + ":" + action); b.setContentDescription(action + " " + device.optString("name"));
                // Start is offered only from one of these state codes; Stop depends only on online
                // and busy.
                String code = t.optString("state_code"); boolean available = Arrays.asList("IDLEINS", "PAUSE", "WAIT", "STOP").contains(code);
                b.setEnabled(online && !busy && (!action.equals("Avvia") || available));
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(54), 1); if (action.equals("Ferma")) p.leftMargin = dp(8);
                // Labels map to action "start" or "stop"; the body is built here, when the card is
                // drawn, and sent unchanged on click.
                actions.addView(b, p); b.setOnClickListener(v -> chargerCommand(device, uncheckedBody("action", action.equals("Avvia") ? "start" : "stop")));
            }
            card.addView(actions);
            JSONArray values = t.optJSONArray("current_options");
            if (values != null && values.length() > 0) {
                gap(card, 16); card.addView(text("Seleziona corrente", 13, MUTED));
                // The initial choice is the unsent proposal, else current_setting_a, else 6; if no
                // option equals it, the first option is selected.
                List<String> labels = new ArrayList<>(); int selectedCurrent = proposedCurrent.getOrDefault(id, t.optInt("current_setting_a", 6));
                int selectedIndex = 0;
                for (int i = 0; i < values.length(); i++) {
                    int amps = values.optInt(i); labels.add(amps + " A"); if (amps == selectedCurrent) selectedIndex = i;
                }
                Spinner spinner = new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
                spinner.setSelection(selectedIndex); spinner.setEnabled(online && !busy); spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Selecting only records the proposal; nothing is sent until Imposta corrente
                    // is pressed. The first callback, for the value shown, records nothing.
                    @Override public void onItemSelected(AdapterView<?> p, View v, int i, long x) { if (values.optInt(i) != selectedCurrent) proposedCurrent.put(id, values.optInt(i)); }
                    @Override public void onNothingSelected(AdapterView<?> p) {}
                }); card.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
                Button set = button("Imposta corrente", false); set.setEnabled(online && !busy); set.setTag("charger:" + id + ":current"); card.addView(set);
                // Sends the amps value at the spinner's current position, for example
                // {"action":"current","amps":16}.
                set.setOnClickListener(v -> { chargerCommand(device, uncheckedBody("action", "current", "amps", values.optInt(spinner.getSelectedItemPosition()))); });
            }
            Button schedule = button("Programmazione", false); gap(card, 8); schedule.setEnabled(online && !busy); card.addView(schedule);
            schedule.setOnClickListener(v -> scheduleDialog(device));
        } else if (!device.optBoolean("can_control")) { gap(card, 12); card.addView(text("Sola visualizzazione", 12, MUTED)); }
        if (!device.optString("error").isEmpty()) { gap(card, 8); card.addView(text(device.optString("error"), 13, RED)); }
        page.addView(card); gap(page, 12);
    }

    /**
     * Turns obj's checked JSONException into an unchecked one so bodies can be built inside click
     * listeners, which cannot throw checked exceptions.
     */
    private JSONObject uncheckedBody(Object... values) {
        try {
            return obj(values);
        } catch (JSONException exception) {
            throw new IllegalArgumentException("Comando non valido.");
        }
    }

    /**
     * Missing or null gives "—"; otherwise one decimal in Italian style, so 7.36 with "kW" becomes
     * "7,4 kW".
     */
    private String measurement(JSONObject t, String key, String unit) {
        return t.isNull(key) || !t.has(key) ? "—"
                : String.format(Locale.ITALY, "%.1f %s", t.optDouble(key), unit);
    }

    /**
     * Whole seconds to HH:MM:SS: 3725 gives 01:02:05. Hours do not wrap, so 90000 gives 25:00:00.
     */
    private String duration(JSONObject t, String key) {
        if (t.isNull(key) || !t.has(key)) return "—";
        long value = t.optLong(key);
        return String.format(Locale.ITALY, "%02d:%02d:%02d",
                value / 3600, (value % 3600) / 60, value % 60);
    }

    /**
     * A column with a small label over a large value, sharing the row's width equally with its
     * siblings.
     */
    private void metric(LinearLayout row, String label, String value) {
        LinearLayout m = column(); m.addView(text(label, 12, MUTED)); gap(m, 4); m.addView(title(value, 24));
        row.addView(m, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Repeats the guards behind the button state, since a click can arrive from a card drawn
     * before the state changed. pending and a 5 s cooldown are set before render so the card
     * redraws locked.
     */
    private void chargerCommand(JSONObject device, JSONObject body) {
        String id = device.optString("id"); if (stale || pending.contains(id) || System.currentTimeMillis() < cooldown.getOrDefault(id, 0L)) return;
        pending.add(id); cooldown.put(id, System.currentTimeMillis() + 5000); message("Invio alla colonnina…", false); render();
        execute(() -> api.request("/api/devices/" + id + "/control", body), response -> {
            pending.remove(id); message(response.optString("message",
                    "Richiesta accettata da Tuya. Attendi l’aggiornamento dello stato."), false);
            // pending is cleared on both outcomes but the cooldown is not, so the charger stays
            // locked for the full 5 s; nothing is resent, and the state is reloaded with a
            // refresh.
            stale = true; render(); refresh(false);
        }, error -> {
            pending.remove(id); stale = true; message(friendly(error), true); render(); refresh(false);
        });
    }

    /**
     * Prefills from the current schedule, else 22:00 to 06:00. The times are sent as typed with no
     * local check, so format errors come back from the server and show inside the dialog.
     */
    private void scheduleDialog(JSONObject device) {
        JSONObject t = device.optJSONObject("telemetry"), schedule = t == null ? null : t.optJSONObject("schedule");
        LinearLayout form = form(); Switch enabled = new Switch(this);
        enabled.setText("Abilita programma"); enabled.setChecked(schedule != null && schedule.optBoolean("enabled")); form.addView(enabled);
        gap(form, 12); EditText start = field(form, "Ora di inizio (HH:MM)", false), end = field(form, "Ora di fine (HH:MM)", false);
        start.setText(schedule != null ? schedule.optString("start", "22:00") : "22:00");
        end.setText(schedule != null ? schedule.optString("end", "06:00") : "06:00");
        form.addView(text("Orari della colonnina, configurata su Europe/Rome. Sono consentite fasce che passano la mezzanotte.", 13, MUTED));
        saveDialog("Programmazione ricarica", form,
                () -> api.request("/api/devices/" + device.getString("id") + "/control", obj("action", "schedule", "enabled", enabled.isChecked(), "start", start.getText().toString(), "end", end.getText().toString())),
                response -> { message(response.optString("message"), false); refresh(false); });
    }

    /**
     * Prints whole values without a decimal part: 3.0 gives "3", 0.5 gives "0.5".
     */
    private static String formatSeconds(double seconds) {
        long whole = (long) seconds;
        return seconds == whole ? Long.toString(whole) : Double.toString(seconds);
    }

    /**
     * Same guards as the buttons. Only a pulse sets a cooldown, 15 s; on and off commands are
     * limited only by pending.
     */
    private void control(JSONObject device, String action) {
        String id = device.optString("id"); if (stale || pending.contains(id) || System.currentTimeMillis() < cooldown.getOrDefault(id, 0L)) return;
        pending.add(id); if (action.equals("pulse")) cooldown.put(id, System.currentTimeMillis() + 15000);
        message("Invio a " + device.optString("name") + "…", false);
        render(); execute(() -> {
            // A pulse first asks /prepare for a confirmation value and sends it with the command
            // in the same background task; if /prepare fails, the command itself is never sent.
            JSONObject body = obj("action", action); if (action.equals("pulse")) body.put("confirmation", api.request("/api/devices/" + id + "/prepare", new JSONObject()).getString("confirmation"));
            return api.request("/api/devices/" + id + "/control", body);
        }, response -> {
            pending.remove(id); message(response.optString("message", action.equals("pulse")
                    ? "Impulso confermato. Posizione non rilevata." : "Stato confermato dal dispositivo."), false);
            // Both outcomes clear pending, mark the page stale and refresh, so buttons stay
            // disabled until fresh state arrives.
            stale = true; render(); refresh(false);
        }, error -> { pending.remove(id); stale = true; message(friendly(error), true); render(); refresh(false); });
    }

    /**
     * Each area card is followed by the device cards whose area id matches; devices pointing at an
     * area missing from the list appear only on the home tab.
     */
    private void areaPage() {
        heading("Spazi", "Le tue aree", "Ogni famiglia vede soltanto gli spazi e i dispositivi autorizzati.");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject area = areas.optJSONObject(i); LinearLayout card = card(); card.addView(title(area.optString("name"), 22));
            gap(card, 6); card.addView(text(area.optString("description"), 14, MUTED));
            // Devices are scanned once per area to count and again to draw, so work grows with
            // areas times devices.
            int count = 0; for (int j = 0; j < devices.length(); j++) if (devices.optJSONObject(j).optString("area").equals(area.optString("id"))) count++;
            gap(card, 12); card.addView(text(count + " dispositivi accessibili", 13, BLUE)); page.addView(card); gap(page, 12);
            for (int j = 0; j < devices.length(); j++) if (devices.optJSONObject(j).optString("area").equals(area.optString("id"))) deviceCard(devices.optJSONObject(j));
        }
        if (areas.length() == 0) empty("Nessuna area assegnata", "Chiedi all’amministratore di abilitare i tuoi spazi.");
    }

    private void account() {
        heading("Il tuo profilo", "Account", user.optString("name")); LinearLayout card = card();
        card.addView(title("@" + user.optString("username"), 20)); gap(card, 8);
        card.addView(text(admin() ? "Amministratore" : user.optString("family_name", "Utente"), 14, MUTED)); gap(card, 16);
        addButton(card, "Cambia password", false, this::passwordDialog);
        // On success generation is bumped so late results are dropped, and the cached data is
        // cleared; a 401 here also signs out through execute.
        addButton(card, "Esci dall’account", false, () -> execute(() -> api.request("/api/logout", new JSONObject()), response -> {
            generation++; pending.clear(); user = null; areas = new JSONArray(); devices = new JSONArray(); message("", false); renderLogin();
        }, error -> message(friendly(error), true)));
        page.addView(card);
        if (admin()) {
            gap(page, 24); page.addView(title("Gestisci Casa Grande", 23)); gap(page, 8);
            page.addView(text("Famiglie, spazi e accessi individuali.", 14, MUTED)); gap(page, 16);
            // One button per admin list; manageList takes the kind string.
            for (String kind : new String[]{"family", "area", "device", "user"})
                addButton(page, kind.equals("family") ? "Famiglie" : kind.equals("area") ? "Aree" : kind.equals("device") ? "Dispositivi" : "Utenti e permessi", false, () -> manageList(kind));
        }
        gap(page, 24); page.addView(text("Casa Grande 2.2.0 · App Android nativa", 12, MUTED));
    }

    /**
     * Accepts either a JSON boolean true or the number 1, since optBoolean does not treat the
     * number 1 as true.
     */
    private boolean isActive(JSONObject object) {
        return object.optBoolean("active") || object.optInt("active", 0) == 1;
    }

    private boolean admin() { return user != null && user.optString("role").equals("admin"); }

    /**
     * The mismatch check runs inside the work on the io thread; its IllegalArgumentException
     * message is shown verbatim by saveDialog, and the request is not sent.
     */
    private void passwordDialog() {
        LinearLayout form = form(); EditText current = field(form, "Password attuale", true), first = field(form, "Nuova password", true), second = field(form, "Ripeti la nuova password", true);
        form.addView(text("Dopo il cambio dovrai accedere di nuovo.", 13, MUTED));
        saveDialog("Cambia password", form, () -> {
            if (!first.getText().toString().equals(second.getText().toString())) throw new IllegalArgumentException("Le password non coincidono.");
            return api.request("/api/password", obj("current", current.getText().toString(), "password", first.getText().toString()));
        }, response -> { api.clear(); generation++; pending.clear(); user = null; renderLogin(); message("Password aggiornata. Accedi di nuovo.", false); });
    }

    /**
     * Users come from their own endpoint; the other kinds come from the structure, and that
     * response also replaces the cached structure used by edit.
     */
    private void manageList(String kind) {
        if (!admin()) return;
        progress.setVisibility(View.VISIBLE);
        execute(() -> kind.equals("user") ? api.request("/api/admin/users", null) : api.request("/api/admin/structure", null), data -> {
            progress.setVisibility(View.GONE); if (!kind.equals("user")) structure = data;
            // The array key is "users" or the plural of the kind, such as "families" for family.
            JSONArray items = data.getJSONArray(kind.equals("user") ? "users" : plural(kind));
            LinearLayout box = form(); addButton(box, "+ Aggiungi " + singular(kind), true, () -> { dismiss(); edit(kind, null); }); gap(box, 12);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i); LinearLayout row = column(); row.setPadding(0, dp(12), 0, dp(12));
                row.addView(title(item.optString("name"), 18));
                if (kind.equals("user")) row.addView(text("@" + item.optString("username") + (isActive(item) ? "" : " · Disattivato"), 13, MUTED));
                // Admin accounts are listed without edit, permission or status buttons.
                LinearLayout buttons = row(); if (!(kind.equals("user") && item.optString("role").equals("admin"))) {
                    // Each action closes this list before opening its own dialog, since only one
                    // dialog is tracked.
                    addButton(buttons, "Modifica", false, () -> { dismiss(); edit(kind, item); });
                    addButton(buttons, kind.equals("user") ? "Permessi" : "Elimina", false, () -> { dismiss(); if (kind.equals("user")) permissions(item); else delete(kind, item); });
                }
                box.addView(row); box.addView(buttons);
                // Activation toggles exist only for non-admin users and for devices.
                if (kind.equals("user") && !item.optString("role").equals("admin")) addButton(box, isActive(item) ? "Disattiva utente" : "Riattiva utente", false, () -> confirmStatus(kind, item));
                if (kind.equals("device")) addButton(box, isActive(item) ? "Disattiva dispositivo" : "Riattiva dispositivo", false, () -> confirmStatus(kind, item));
                gap(box, 12);
            }
            showDialog(kind.equals("user") ? "Utenti e permessi" : kind.equals("family") ? "Famiglie" : kind.equals("area") ? "Aree" : "Dispositivi", box);
        }, error -> { progress.setVisibility(View.GONE); message(friendly(error), true); });
    }

    /**
     * The request asks for the opposite of the current state; on success the page refreshes and
     * the list is fetched again and reopened.
     */
    private void confirmStatus(String kind, JSONObject item) {
        dismiss(); LinearLayout box = form();
        boolean active = isActive(item);
        box.addView(text((active ? "Disattivare " : "Riattivare ") + item.optString("name") + "?", 17, INK));
        saveDialog("Conferma", box, () -> api.request(kind.equals("user") ? "/api/admin/user-status" : "/api/admin/device-status",
                obj("id", item.get("id"), "active", !active)),
                response -> { message("Stato aggiornato.", false); refresh(false); manageList(kind); });
    }

    /**
     * Does nothing until a structure has been loaded, since the selectors read families, areas and
     * kinds from it. A null original means create.
     */
    private void edit(String kind, JSONObject original) {
        if (structure == null) return;
        boolean create = original == null; JSONObject item = create ? new JSONObject() : original; LinearLayout form = form();
        EditText name = field(form, "Nome", false); name.setText(item.optString("name"));
        EditText description = kind.equals("area") ? field(form, "Descrizione", false) : null; if (description != null) description.setText(item.optString("description"));
        // Areas and users pick a family; only areas get the extra Condivisa choice, whose id is
        // "".
        Spinner family = kind.equals("area") || kind.equals("user") ? selector(form, "Famiglia", structure.optJSONArray("families"), item.optString("family"), kind.equals("area")) : null;
        Spinner area = kind.equals("device") ? selector(form, "Area", structure.optJSONArray("areas"), item.optString("area"), false) : null;
        // The type can be chosen only when creating a device.
        Spinner deviceKind = create && kind.equals("device") ? selector(form, "Tipo", structure.optJSONArray("kinds"), "", false) : null;
        EditText username = null, password = null; if (kind.equals("user") && create) { username = field(form, "Nome utente", false); password = field(form, "Password iniziale", true); form.addView(text("Almeno 12 caratteri. Nessun dispositivo abilitato automaticamente: assegna poi i permessi.", 13, MUTED)); }
        if (!create && (kind.equals("area") || kind.equals("device") || kind.equals("user"))) form.addView(text("Spostando famiglia o area verranno revocati i relativi permessi: dovrai riassegnarli.", 13, MUTED));
        // Copies that never change, because username and password are reassigned above and a
        // lambda may capture only effectively final locals.
        EditText savedUsername = username, savedPassword = password;
        saveDialog((create ? "Aggiungi " : "Modifica ") + singular(kind), form, () -> {
            JSONObject body = obj("name", name.getText().toString()); if (description != null) body.put("description", description.getText().toString());
            if (family != null) body.put("family", selected(family)); if (area != null) body.put("area", selected(area)); if (deviceKind != null) body.put("kind", selected(deviceKind));
            // New users start with an empty permission list; access is granted later in the
            // permissions dialog.
            if (savedUsername != null) { body.put("username", savedUsername.getText().toString()); body.put("password", savedPassword.getText().toString()); body.put("permissions", new JSONArray()); }
            if (!create) { body.put("id", item.get("id")); body.put("kind", kind); }
            // Create posts to /api/admin/<plural>, a user edit to user-edit and any other edit to
            // edit with the kind in the body; for example editing an area sends id, kind "area",
            // name, description and family to /api/admin/edit.
            return api.request(create ? "/api/admin/" + plural(kind) : kind.equals("user") ? "/api/admin/user-edit" : "/api/admin/edit", body);
        }, response -> { message("Modifiche salvate.", false); refresh(false); manageList(kind); });
    }

    /**
     * Two steps: a preview reports what would go, then a second dialog sends the deletion with the
     * preview's revision and the typed name.
     */
    private void delete(String kind, JSONObject item) {
        execute(() -> api.request("/api/admin/delete-preview", obj("kind", kind, "id", item.get("id"))), preview -> {
            LinearLayout box = form();
            box.addView(text("Rimuovi " + preview.optString("name") + " da Casa Grande. Verranno eliminate anche " + preview.getJSONArray("areas").length() + " aree e " + preview.getJSONArray("devices").length() + " configurazioni dei dispositivi. I dispositivi fisici non vengono modificati.", 15, INK));
            // When blocked, only an informational dialog is shown, with no confirm field or save
            // button.
            if (preview.optBoolean("blocked")) { gap(box, 12); box.addView(text("Sposta prima gli utenti in un’altra famiglia.", 15, RED)); showDialog("Eliminazione bloccata", box); return; }
            EditText confirm = field(box, "Scrivi il nome esatto per eliminare", false);
            saveDialog("Elimina " + preview.optString("name"), box, () -> api.request("/api/admin/delete", obj("kind", kind, "id", item.get("id"), "revision", preview.get("revision"), "confirmation", confirm.getText().toString())), response -> { message("Configurazione eliminata.", false); refresh(false); manageList(kind); });
        }, error -> message(friendly(error), true));
    }

    /**
     * Builds one checkbox per area feature, keyed "<areaId>.<featureId>", plus view and control
     * boxes per device; control exists only for gates, lights and chargers. Boxes start from the
     * user's current grants.
     */
    private void permissions(JSONObject user) {
        execute(() -> api.request("/api/admin/permissions", null), data -> {
            LinearLayout box = form(); box.addView(text("Abilita l’area, poi le funzioni e infine i singoli dispositivi. “Usare” permette di inviare comandi.", 14, MUTED));
            Map<String, CheckBox> features = new LinkedHashMap<>(); Map<String, CheckBox[]> devicePermissions = new LinkedHashMap<>(); JSONArray allAreas = data.getJSONArray("areas"), allFeatures = data.getJSONArray("features"), allDevices = data.getJSONArray("devices");
            Set<String> selectedFeatures = new HashSet<>(); JSONArray oldFeatures = user.optJSONArray("permissions"); for (int i = 0; oldFeatures != null && i < oldFeatures.length(); i++) selectedFeatures.add(oldFeatures.optString(i));
            Map<String, JSONObject> selectedDevices = new HashMap<>(); JSONArray oldDevices = user.optJSONArray("devices"); for (int i = 0; oldDevices != null && i < oldDevices.length(); i++) selectedDevices.put(oldDevices.optJSONObject(i).optString("id"), oldDevices.optJSONObject(i));
            for (int a = 0; a < allAreas.length(); a++) { JSONObject area = allAreas.optJSONObject(a); gap(box, 20); box.addView(title(area.optString("name"), 20)); for (int f = 0; f < allFeatures.length(); f++) { JSONObject feature = allFeatures.optJSONObject(f); String key = area.optString("id") + "." + feature.optString("id"); features.put(key, check(box, feature.optString("name"), selectedFeatures.contains(key))); } for (int d = 0; d < allDevices.length(); d++) { JSONObject device = allDevices.optJSONObject(d); if (!device.optString("area").equals(area.optString("id"))) continue; gap(box, 10); box.addView(title(device.optString("name"), 16)); JSONObject old = selectedDevices.get(device.optString("id")); CheckBox view = check(box, "Vedere", old != null && old.optBoolean("view")); CheckBox control = device.optString("kind").equals("gate") || device.optString("kind").equals("lights") || device.optString("kind").equals("charger") ? check(box, "Usare / comandare", old != null && old.optBoolean("control")) : null; devicePermissions.put(device.optString("id"), new CheckBox[]{view, control}); } }
            // A feature needs the area's access; control also needs view. Device grants follow the area features.
            Runnable sync = () -> {
                for (Map.Entry<String, CheckBox> entry : features.entrySet()) {
                    String key = entry.getKey(), areaId = key.split("\\.")[0]; CheckBox cb = entry.getValue();
                    // Keys ending in ".access" are always enabled; any other needs its area's
                    // access box checked, and a control key also needs the matching view key. For
                    // example "a1.gate.control" needs "a1.access" and "a1.gate.view".
                    boolean enabled = key.endsWith(".access") || features.get(areaId + ".access").isChecked();
                    if (key.endsWith(".control")) enabled &= features.get(key.replace(".control", ".view")).isChecked();
                    // Disabling also unchecks, so a revoked parent clears every box that depends
                    // on it.
                    cb.setEnabled(enabled); if (!enabled) cb.setChecked(false);
                }
                for (int d = 0; d < allDevices.length(); d++) {
                    JSONObject device = allDevices.optJSONObject(d); CheckBox[] grants = devicePermissions.get(device.optString("id"));
                    // Device grants follow the feature key "<area>.<kind>.view" and, for control,
                    // "<area>.<kind>.control"; control also needs the device's own view box.
                    String prefix = device.optString("area") + "." + device.optString("kind");
                    boolean viewAllowed = features.get(prefix + ".view").isChecked();
                    grants[0].setEnabled(viewAllowed); if (!viewAllowed) grants[0].setChecked(false);
                    if (grants[1] != null) { boolean controlAllowed = viewAllowed && grants[0].isChecked() && features.get(prefix + ".control").isChecked(); grants[1].setEnabled(controlAllowed); if (!controlAllowed) grants[1].setChecked(false); }
                }
            };
            // Every click re-applies all rules, and the first run applies them to the prefilled
            // state before the dialog opens.
            for (CheckBox cb : features.values()) cb.setOnClickListener(v -> sync.run());
            for (CheckBox[] grants : devicePermissions.values()) for (CheckBox cb : grants) if (cb != null) cb.setOnClickListener(v -> sync.run());
            sync.run();
            saveDialog("Permessi · " + user.optString("name"), box, () -> {
                // Every device is sent, with false for unchecked boxes, so removed grants reach
                // the server along with new ones.
                JSONArray outFeatures = new JSONArray(), outDevices = new JSONArray(); for (Map.Entry<String, CheckBox> entry : features.entrySet()) if (entry.getValue().isChecked()) outFeatures.put(entry.getKey()); for (Map.Entry<String, CheckBox[]> entry : devicePermissions.entrySet()) outDevices.put(obj("id", entry.getKey(), "view", entry.getValue()[0].isChecked(), "control", entry.getValue()[1] != null && entry.getValue()[1].isChecked()));
                return api.request("/api/admin/user-permissions", obj("id", user.getInt("id"), "permissions", outFeatures, "devices", outDevices));
            }, response -> { message("Permessi aggiornati.", false); refresh(false); manageList("user"); });
        }, error -> message(friendly(error), true));
    }
    /**
     * Adds a blue-tinted checkbox to box and returns it so callers can read and wire it.
     */
    private CheckBox check(LinearLayout box, String text, boolean checked) { CheckBox c = new CheckBox(this); c.setText(text); c.setTextColor(INK); c.setTextSize(14); c.setButtonTintList(ColorStateList.valueOf(BLUE)); c.setChecked(checked); box.addView(c); return c; }

    /**
     * The error line is appended to box, so each box should be passed here only once.
     */
    private void saveDialog(String titleText, LinearLayout box, Work work, Done done) {
        TextView error = text("", 14, RED); box.addView(error); dismiss(); ScrollView scroller = new ScrollView(this); scroller.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(titleText).setView(scroller).setNegativeButton("Annulla", null).setPositiveButton("Salva", null).create();
        // The listener is set on the button after show(), replacing the default one, so a failed
        // save leaves the dialog open.
        activeDialog = dialog; dialog.show(); Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE); save.setTextColor(BLUE);
        // Save stays disabled while the request runs. On success the dialog closes before done
        // runs; on failure it is re-enabled, and an IllegalArgumentException's message is shown as
        // it is while anything else goes through friendly.
        save.setOnClickListener(v -> { save.setEnabled(false); error.setText(""); execute(work, response -> { dialog.dismiss(); done.accept(response); }, exception -> { save.setEnabled(true); error.setText(exception instanceof IllegalArgumentException ? exception.getMessage() : friendly(exception)); }); });
    }

    /**
     * Read-only dialog with a single close button; it replaces any dialog already open.
     */
    private AlertDialog showDialog(String titleText, LinearLayout box) {
        dismiss(); ScrollView scroller = new ScrollView(this); scroller.addView(box);
        activeDialog = new AlertDialog.Builder(this).setTitle(titleText).setView(scroller).setNegativeButton("Chiudi", null).create();
        activeDialog.show(); return activeDialog;
    }

    private void dismiss() { if (activeDialog != null) { activeDialog.dismiss(); activeDialog = null; } }
    /**
     * Any kind not matched, including "user", falls through to the last branch.
     */
    private String singular(String kind) { return kind.equals("family") ? "famiglia" : kind.equals("area") ? "area" : kind.equals("device") ? "dispositivo" : "utente"; }
    /**
     * Used both as the key of the list in the structure and as the create endpoint suffix.
     */
    private String plural(String kind) { return kind.equals("family") ? "families" : kind.equals("area") ? "areas" : kind.equals("device") ? "devices" : "users"; }
    /**
     * Linear search of the cached areas; an unknown or empty id falls back to "Casa Grande".
     */
    private String areaName(String id) { for (int i = 0; i < areas.length(); i++) if (areas.optJSONObject(i).optString("id").equals(id)) return areas.optJSONObject(i).optString("name"); return "Casa Grande"; }
    /**
     * The ids list is kept in the spinner's tag, parallel to labels, and read back by selected().
     * A selected id not found gives indexOf -1, clamped to the first entry, which is Condivisa
     * when allowShared is true.
     */
    private Spinner selector(LinearLayout box, String labelText, JSONArray options, String selected, boolean allowShared) {
        box.addView(text(labelText, 13, MUTED)); Spinner spinner = new Spinner(this); List<String> labels = new ArrayList<>(), ids = new ArrayList<>(); if (allowShared) { labels.add("Condivisa"); ids.add(""); }
        for (int i = 0; options != null && i < options.length(); i++) { JSONObject o = options.optJSONObject(i); labels.add(o.optString("name")); ids.add(o.optString("id")); }
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels)); spinner.setTag(ids); spinner.setSelection(Math.max(0, ids.indexOf(selected))); box.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54))); gap(box, 12); return spinner;
    }
    /**
     * Returns "" when nothing is selected, otherwise the id at the same index as the label.
     */
    private String selected(Spinner spinner) { List<?> ids = (List<?>) spinner.getTag(); return spinner.getSelectedItemPosition() < 0 ? "" : (String) ids.get(spinner.getSelectedItemPosition()); }

    private EditText field(LinearLayout parent, String labelText, boolean secret) {
        parent.addView(text(labelText, 13, MUTED)); gap(parent, 6);
        EditText input = new EditText(this); input.setSingleLine(true); input.setTextSize(17); input.setTextColor(INK);
        input.setPadding(dp(14), 0, dp(14), 0); input.setBackground(round(BG, 12)); input.setContentDescription(labelText);
        input.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Matched by exact label, so both the login form and the new-user form get it; the
        // visible-password variation shows the text without suggestions or capitals.
        if (labelText.equals("Nome utente"))
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Autofill is turned off for every field, passwords included.
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        parent.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56))); gap(parent, 18); return input;
    }
    private void empty(String header, String body) { LinearLayout box = card(); box.addView(title(header, 19)); gap(box, 8); box.addView(text(body, 14, MUTED)); page.addView(box); }
    private LinearLayout form() { LinearLayout box = column(); box.setPadding(dp(24), dp(12), dp(24), dp(16)); return box; }
    private LinearLayout card() { LinearLayout box = column(); box.setPadding(dp(20), dp(20), dp(20), dp(20)); box.setBackground(round(Color.WHITE, 24)); return box; }
    private LinearLayout column() { LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); return box; }
    private LinearLayout row() { LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.HORIZONTAL); box.setGravity(Gravity.CENTER_VERTICAL); return box; }
    /**
     * Sizes are in sp; line spacing adds 3 dp above the normal height.
     */
    private TextView text(String value, int sp, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setFontFeatureSettings("kern"); view.setLineSpacing(dp(3), 1); return view; }
    private TextView title(String value, int sp) { TextView view = text(value, sp, INK); bold(view); return view; }
    private void bold(TextView view) { view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); }
    private Button button(String label, boolean primary) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(15); bold(b); b.setMinHeight(dp(50)); b.setMinimumWidth(0); b.setPadding(dp(16), 0, dp(16), 0);
        // In each state list the disabled entry comes first, because the empty state set matches
        // every view and must be last to act as the default.
        b.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}}, new int[]{primary ? 0xff71849c : 0xff91a2b6, primary ? Color.WHITE : BLUE}));
        b.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}}, new int[]{0xffe3eaf3, primary ? BLUE : PALE}));
        b.setBackground(round(primary ? BLUE : PALE, 14)); return b;
    }
    /**
     * Buttons take their natural width in horizontal rows and the full width in vertical columns.
     */
    private void addButton(LinearLayout parent, String label, boolean primary, Runnable action) { Button b = button(label, primary); parent.addView(b, new LinearLayout.LayoutParams(parent.getOrientation() == LinearLayout.HORIZONTAL ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT, dp(52))); b.setOnClickListener(v -> action.run()); }
    private GradientDrawable round(int color, int radius) { GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(radius)); return shape; }
    /**
     * A 1 px wide empty view of the given dp height, used as vertical spacing.
     */
    private void gap(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }
    /**
     * Rounded to whole pixels: 3 dp at density 2.75 is 8.25 px, which becomes 8.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Arguments alternate key and value; keys must be Strings, and an odd count makes the loop
     * read past the end and throw.
     */
    static JSONObject obj(Object... values) throws JSONException { JSONObject o = new JSONObject(); for (int i = 0; i < values.length; i += 2) o.put((String) values[i], values[i + 1]); return o; }

    /**
     * The ticker is removed before posting so a second resume cannot schedule it twice. A
     * signed-in user gets a stale redraw and an immediate refresh; right after onCreate the user
     * is still null, so only the ticker starts.
     */
    @Override protected void onResume() { super.onResume(); foreground = true; main.removeCallbacks(ticker); main.postDelayed(ticker, 15000); if (user != null && !loading) { stale = true; render(); refresh(false); } }
    /**
     * Stops the ticker; a refresh already running still finishes and is applied.
     */
    @Override protected void onPause() { foreground = false; main.removeCallbacks(ticker); super.onPause(); }
    /**
     * destroyed and the generation bump drop every result still in flight; removing all callbacks
     * also discards queued result posts, and shutdownNow interrupts the running request.
     */
    @Override protected void onDestroy() { destroyed = true; generation++; dismiss(); main.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }
}
