/*
 * Builds a single settings screen in code for choosing installed launcher apps and entering SOCKS5
 * server details, then starts or stops RouteService with those choices. onCreate restores the
 * saved selection and fields, loads and sorts the launchable apps, and lays out the views. After
 * that, showApps rebuilds the filtered checkbox list on every search keystroke. State lives in
 * RouteService's static state and detail fields, and renderState copies them into the screen
 * whenever a STATE broadcast arrives or the activity starts. Pressing the main button either saves
 * a Profile, asks for VPN consent and starts the service, or sends STOP when the service is not
 * OFF.
 */
package ru.belbeza.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MainActivity extends Activity {
    /**
     * Request code that onActivityResult checks, so it acts only on the result of the system VPN
     * consent screen.
     */
    private static final int VPN_REQUEST = 4;
    /**
     * Opaque ARGB colours shared by the view builders below; the leading FF byte makes each one
     * fully opaque.
     */
    private static final int BACK = 0xFFF1F5FC, WHITE = 0xFFFFFFFF, LINE = 0xFFDDE6F6, NAVY = 0xFF18264A, MUTED = 0xFF506285, BLUE = 0xFF3158DD;
    /**
     * Launchable apps, filled once by loadApps and sorted by label; showApps, updateCount and
     * toggle all read this list.
     */
    private final List<App> apps = new ArrayList<>();
    /**
     * Package names the user has ticked. They are seeded from Profile.selected, so they may
     * include packages absent from apps; updateCount and toggle only count entries that are also
     * in apps.
     */
    private final Set<String> selected = new HashSet<>();
    /**
     * Checkboxes of the rows now shown. The list is rebuilt by each showApps, so renderState
     * enables or disables only live rows, and an empty list means the search matched nothing.
     */
    private final List<CheckBox> boxes = new ArrayList<>();
    private EditText host, port, user, password, search;
    private TextView status, count, detail;
    private LinearLayout list;
    private Button toggle;
    /**
     * True only between onStart and onStop, so onStop never unregisters a receiver that is not
     * registered.
     */
    private boolean registered;
    /**
     * The broadcast's contents are ignored, because renderState reads RouteService's static fields
     * directly.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) { renderState(); }
    };

    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The keyboard stays hidden at launch, and the window resizes when it opens, so the bottom
        // action bar stays visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The saved selection must be in place before showApps so rows start checked. loadApps and
        // build must also come first, because showApps reads apps, search and list.
        selected.addAll(Profile.selected(this));
        loadApps();
        build();
        SharedPreferences prefs = Profile.preferences(this);
        host.setText(prefs.getString("host", ""));
        // With no stored port, the field falls back to 1080.
        port.setText(prefs.getString("port", "1080"));
        user.setText(prefs.getString("user", ""));
        // If the stored password cannot be read, the field stays empty and the user is asked to
        // retype it. The request goes through RouteService.detail, which renderState shows.
        try { password.setText(Profile.readPassword(this)); }
        catch (Exception privateStorageError) { RouteService.detail = "Введите пароль прокси заново."; }
        // showApps runs before renderState, so the checkboxes it creates exist when renderState
        // sets whether they are enabled.
        showApps();
        renderState();
    }

    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(RouteService.STATE);
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
        registered = true;
        // State may have changed while the activity was stopped and no receiver was listening, so
        // the screen is refreshed here.
        renderState();
    }

    protected void onStop() {
        if (registered) unregisterReceiver(receiver);
        registered = false;
        super.onStop();
    }

    private void build() {
        LinearLayout root = column();
        root.setBackgroundColor(BACK);
        root.setFocusableInTouchMode(true);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        // Height 0 with weight 1 lets the scroll area take all the space above the action bar,
        // which stays pinned at the bottom of root.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout screen = column();
        int side = dp(17);
        screen.setPadding(side, dp(13), side, dp(16));
        scroll.addView(screen, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_ls_header);
        header.addView(mark, new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView title = text("LS VPN Android", 19, NAVY, true);
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleLayout.leftMargin = dp(9);
        header.addView(title, titleLayout);
        screen.addView(header);

        LinearLayout hero = column();
        hero.setPadding(dp(17), dp(15), dp(17), dp(17));
        GradientDrawable heroBack = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xFF111D45, 0xFF2B4191});
        heroBack.setCornerRadius(dp(17));
        hero.setBackground(heroBack);
        // Starts with the OFF text; renderState then replaces it with the current state and
        // colour.
        status = text(RouteService.OFF, 13, 0xFFA9C3FF, true);
        hero.addView(status);
        add(hero, text("Прокси по приложениям", 26, WHITE, true), 8);
        add(hero, text("Отметьте программы, которым нужен SOCKS5.", 14, 0xFFD3DEFC, false), 6);
        add(screen, hero, 11);

        LinearLayout settings = card();
        settings.addView(text("Подключение SOCKS5", 19, NAVY, true));
        LinearLayout serverRow = row();
        host = input("proxy.example.com", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, 253);
        // A number input type plus a five-character limit keeps the port field to short digit
        // strings.
        port = input("1080", InputType.TYPE_CLASS_NUMBER, 5);
        serverRow.addView(field("Адрес прокси", host), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams portLayout = new LinearLayout.LayoutParams(dp(80), WRAP_CONTENT);
        portLayout.leftMargin = dp(9);
        serverRow.addView(field("Порт", port), portLayout);
        add(settings, serverRow, 9);
        LinearLayout authRow = row();
        user = input("Необязательно", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 255);
        password = input("Необязательно", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 255);
        authRow.addView(field("Логин", user), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams passwordLayout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        passwordLayout.leftMargin = dp(9);
        authRow.addView(field("Пароль", password), passwordLayout);
        add(settings, authRow, 9);
        add(screen, settings, 11);

        LinearLayout apps = card();
        apps.addView(text("Приложения", 19, NAVY, true));
        count = text("", 13, MUTED, false);
        add(apps, count, 3);
        search = input("Найти приложение", InputType.TYPE_CLASS_TEXT, 100);
        search.setContentDescription("Найти приложение");
        add(apps, search, 9);
        list = column();
        add(apps, list, 6);
        // Every text change rebuilds the whole list through showApps, so filtering follows each
        // keystroke.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int changed, int added) { }
            public void onTextChanged(CharSequence value, int start, int changed, int added) { showApps(); }
            public void afterTextChanged(Editable value) { }
        });
        add(screen, apps, 11);

        LinearLayout actionBar = column();
        actionBar.setBackgroundColor(WHITE);
        actionBar.setPadding(dp(17), dp(9), dp(17), dp(12));
        actionBar.setElevation(dp(4));
        detail = text("", 12, MUTED, false);
        // A polite live region lets screen readers announce detail messages when they change.
        detail.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        detail.setVisibility(View.GONE);
        actionBar.addView(detail);
        toggle = new Button(this);
        toggle.setAllCaps(false);
        toggle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        toggle.setTextColor(WHITE);
        toggle.setBackground(shape(BLUE, 12, 0));
        toggle.setMinimumHeight(dp(45));
        toggle.setOnClickListener(ignored -> toggle());
        add(actionBar, toggle, 5);
        root.addView(actionBar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
    }

    private void loadApps() {
        PackageManager manager = getPackageManager();
        // Only activities that appear in the launcher are listed. seen drops extra entries when
        // one package has several launcher activities, and this app's own package is skipped.
        Intent request = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> seen = new HashSet<>();
        for (ResolveInfo item : manager.queryIntentActivities(request, 0)) {
            String id = item.activityInfo.packageName;
            if (id.equals(getPackageName()) || !seen.add(id)) continue;
            CharSequence value = item.activityInfo.applicationInfo.loadLabel(manager);
            // When no label can be loaded, the package name is used in its place.
            apps.add(new App(id, value == null ? id : value.toString(), item));
        }
        // The default-locale Collator orders labels by language rules rather than raw character
        // codes.
        Collator collator = Collator.getInstance();
        apps.sort((first, second) -> collator.compare(first.label, second.label));
    }

    private void showApps() {
        // Clearing boxes first keeps renderState from touching checkboxes of detached rows.
        boxes.clear();
        list.removeAllViews();
        // Label and package name are both matched case-insensitively. An empty query matches every
        // app, because contains("") is always true.
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        // Rows can be edited only while the service is OFF, the same rule renderState applies
        // later.
        boolean ready = RouteService.OFF.equals(RouteService.state);
        for (App app : apps) {
            if (!app.label.toLowerCase(Locale.ROOT).contains(query) && !app.id.toLowerCase(Locale.ROOT).contains(query)) continue;
            LinearLayout item = row();
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setMinimumHeight(dp(51));
            CheckBox check = new CheckBox(this);
            check.setContentDescription(app.label);
            check.setButtonTintList(ColorStateList.valueOf(BLUE));
            // The initial checked state is set before the listener is attached further down, so
            // building the list does not rewrite preferences.
            check.setChecked(selected.contains(app.id));
            check.setEnabled(ready);
            boxes.add(check);
            item.addView(check);
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(app.info.activityInfo.applicationInfo.loadIcon(getPackageManager()));
            item.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(28)));
            LinearLayout labels = column();
            labels.setPadding(dp(9), 0, 0, 0);
            labels.addView(text(app.label, 15, NAVY, true));
            labels.addView(text(app.id, 11, MUTED, false));
            item.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // Tapping the label toggles the box only when it is enabled, so the selection cannot
            // change while the service is running.
            labels.setOnClickListener(ignored -> {
                if (check.isEnabled()) check.toggle();
            });
            check.setOnCheckedChangeListener((ignored, checked) -> {
                if (checked) selected.add(app.id); else selected.remove(app.id);
                // Each change is saved right away as a copy of selected, so the stored set does
                // not share the live set.
                Profile.preferences(this).edit().putStringSet("packages", new HashSet<>(selected)).apply();
                updateCount();
            });
            list.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            View line = new View(this);
            line.setBackgroundColor(LINE);
            list.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        }
        // Shows a placeholder instead of an empty card when no app matched the search.
        if (boxes.isEmpty()) add(list, text("Приложения не найдены.", 13, MUTED, false), 7);
        updateCount();
    }

    private void updateCount() {
        // Only selections that are still in apps are counted. For example, three saved packages
        // where one is no longer listed give "Выбрано 2 из N".
        int enabled = 0;
        for (App app : apps) if (selected.contains(app.id)) enabled++;
        count.setText("Выбрано " + enabled + " из " + apps.size());
    }

    /**
     * When the state is anything but OFF (connecting or online), the button sends STOP. During
     * STOPPING the button is disabled, so this path is not reached then.
     */
    private void toggle() {
        if (!RouteService.OFF.equals(RouteService.state)) {
            startService(new Intent(this, RouteService.class).setAction(RouteService.STOP));
            return;
        }
        hideKeyboard();
        try {
            Set<String> installed = new HashSet<>();
            for (App app : apps) if (selected.contains(app.id)) installed.add(app.id);
            // Any IllegalArgumentException raised in this block, including this one, has its
            // message shown as an error in the detail line.
            if (installed.isEmpty()) throw new IllegalArgumentException("Отметьте хотя бы одно приложение.");
            Profile requested = current(installed);
            // The profile is saved before consent is requested, so it is already stored when begin
            // runs from either path.
            requested.save(this);
            // prepare returns null when consent was already given, and the service starts at once.
            // Otherwise the system screen's answer arrives in onActivityResult.
            Intent prepare = VpnService.prepare(this);
            if (prepare != null) startActivityForResult(prepare, VPN_REQUEST);
            else begin();
        } catch (IllegalArgumentException invalid) {
            showDetail(invalid.getMessage(), true);
        } catch (Exception storage) {
            showDetail("Не удалось сохранить настройки VPN.", true);
        }
    }

    private Profile current(Set<String> installed) {
        return new Profile(host.getText().toString(), port.getText().toString(), user.getText().toString(), password.getText().toString(), installed);
    }

    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != VPN_REQUEST) return;
        if (result == RESULT_OK) begin();
        else showDetail("Вы не разрешили Android создать VPN.", true);
    }

    private void begin() {
        // A neutral progress note is shown; the next state broadcast passes through renderState
        // and replaces it.
        showDetail("Подключаемся…", false);
        startForegroundService(new Intent(this, RouteService.class).setAction(RouteService.START));
    }

    private void renderState() {
        String value = RouteService.state;
        boolean stopped = RouteService.OFF.equals(value);
        status.setText(value);
        status.setTextColor(RouteService.ONLINE.equals(value) ? 0xFF82F1D9 : 0xFFA9C3FF);
        // Connection fields are editable only while stopped, so they cannot change under a running
        // service.
        for (View view : new View[] {host, port, user, password}) view.setEnabled(stopped);
        for (CheckBox check : boxes) check.setEnabled(stopped);
        // The label follows the state: OFF gives "Включить VPN", CONNECTING gives the cancel text,
        // and any other state gives "Выключить VPN". Only STOPPING disables the button, and it is
        // dimmed to 60% opacity.
        toggle.setEnabled(!RouteService.STOPPING.equals(value));
        toggle.setAlpha(toggle.isEnabled() ? 1f : .6f);
        toggle.setText(stopped ? "Включить VPN" : RouteService.CONNECTING.equals(value) ? "Отменить подключение" : "Выключить VPN");
        // RouteService.detail is shown in the error colour only when stopped and not empty. While
        // running it shows in the muted colour.
        showDetail(RouteService.detail, stopped && !RouteService.detail.isEmpty());
    }

    private void showDetail(String text, boolean error) {
        detail.setText(text);
        detail.setTextColor(error ? 0xFFA12C49 : MUTED);
        // Empty text hides the line entirely instead of leaving a blank gap above the button.
        detail.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) getSystemService(InputMethodManager.class).hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    private LinearLayout card() {
        LinearLayout result = column();
        result.setBackground(shape(WHITE, 15, LINE));
        result.setPadding(dp(14), dp(12), dp(14), dp(13));
        return result;
    }

    private LinearLayout field(String labelText, EditText input) {
        LinearLayout result = column();
        TextView label = text(labelText, 12, MUTED, false);
        // A generated id lets setLabelFor link the caption to its input for accessibility
        // services.
        input.setId(View.generateViewId());
        label.setLabelFor(input.getId());
        result.addView(label);
        add(result, input, 4);
        return result;
    }

    private EditText input(String hint, int type, int maximum) {
        EditText result = new EditText(this);
        result.setSingleLine(true);
        result.setInputType(type);
        // LengthFilter caps both typed and pasted text at the given number of characters.
        result.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maximum) });
        result.setTextSize(14);
        result.setTextColor(NAVY);
        result.setHintTextColor(0xFF607298);
        result.setHint(hint);
        result.setBackground(shape(0xFFF7F9FD, 8, LINE));
        result.setPadding(dp(9), dp(6), dp(9), dp(6));
        result.setMinimumHeight(dp(43));
        return result;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView result = new TextView(this);
        result.setText(value);
        result.setTextSize(size);
        result.setTextColor(color);
        if (bold) result.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return result;
    }

    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        // A stroke of 0 means no border; every caller passes either 0 or a colour.
        if (stroke != 0) value.setStroke(dp(1), stroke);
        return value;
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(this);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private LinearLayout row() { return new LinearLayout(this); }

    private int dp(float value) {
        // Converts density-independent units to pixels and rounds. For example, dp(17) at density
        // 2.625 gives 44.625, which rounds to 45 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Children are full width, and the top margin is given in dp and converted here.
        layout.topMargin = dp(top);
        parent.addView(child, layout);
    }

    /**
     * One launchable package. The ResolveInfo is kept so showApps can load its icon again each
     * time the list is rebuilt.
     */
    private static final class App {
        final String id, label;
        final ResolveInfo info;
        App(String id, String label, ResolveInfo info) { this.id = id; this.label = label; this.info = info; }
    }
}
