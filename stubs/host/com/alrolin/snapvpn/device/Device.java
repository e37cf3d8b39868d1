// Stand-in for the phone: boots the app under Robolectric, opens one of its screens and plays a person's actions.
package com.alrolin.snapvpn.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import com.alrolin.snapvpn.MainActivity;
import com.alrolin.snapvpn.R;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.tapdaq.sdk.Tapdaq;
import com.weltadex.controller.ControllerStandIn;
import com.weltadex.dash.actclient.ActAPI;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens -Ddevice.activity (default the launcher), reads actions one a line from -Ddevice.script
 * (default -, stdin) and prints the screen after each: screen | tap ID-NAME-OR-TEXT [#N] |
 * type ID-NAME TEXT | back | answer ok|cancel | follow | network off|on | push KEY=VALUE|KEY="VALUE"... |
 * token | traffic BYTES | wait SECONDS | # comment
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    private static final String ANDROID_ID = "5a1ec0de0b5e55ed";
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final PrintStream out = System.out;

    private Application app;
    private final Deque<ActivityController<?>> screens = new ArrayDeque<>();
    private final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    private Map<String, Notification> notified = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private Intent lastStarted;
    private Intent awaitingResult;
    private Activity awaitingActivity;
    private int awaitingRequestCode;
    private int toastsSeen;
    private int startId;

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("device.script", args[0]);
        if (args.length > 1) System.setProperty("device.activity", args[1]);
        Result result = JUnitCore.runClasses(Device.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        if (Boolean.getBoolean("device.log")) ShadowLog.stream = out;
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ShadowAlarmManager.setAutoSchedule(true);
        network(true, false);
        ControllerStandIn controller = new ControllerStandIn();
        controller.start();
        ActAPI.actSetControlPlane(controller.url());
        out.println("controller stand-in at " + controller.url());
        String script = System.getProperty("device.script", "-");
        try (BufferedReader in = new BufferedReader(script.isEmpty() || script.equals("-")
                ? new InputStreamReader(System.in) : new FileReader(script))) {
            open(System.getProperty("device.activity", MainActivity.class.getName()));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                out.println("\n> " + line);
                try {
                    act(line);
                } catch (RuntimeException e) {
                    out.println("! " + e.getMessage());
                }
                settle();
                printScreen();
            }
        } finally {
            ActAPI.stopVPN();
            settle();
            services.values().forEach(ServiceController::destroy);
            controller.stop();
        }
    }

    private void act(String line) throws Exception {
        String[] word = line.split("\\s+", 2);
        String rest = word.length > 1 ? word[1] : "";
        switch (word[0]) {
            case "screen" -> { }
            case "tap" -> tap(rest);
            case "type" -> {
                String[] arg = rest.split("\\s+", 2);
                if (!(find(arg[0]) instanceof TextView field)) throw new IllegalArgumentException("no field " + arg[0]);
                field.setText(arg.length > 1 ? arg[1] : "");
            }
            case "back" -> {
                if (dialog() != null) dialog().onBackPressed();
                else if (current() != null) current().onBackPressed();
            }
            case "answer" -> answer(rest.equals("ok"));
            case "follow" -> follow();
            case "network" -> network(rest.equals("on"), true);
            case "push" -> {
                Intent message = new Intent(GcmListenerService.ACTION_RECEIVE)
                        .putExtra(GcmListenerService.EXTRA_FROM, app.getString(R.string.gcm_defaultSenderId));
                Matcher pair = Pattern.compile("([^\\s=]+)=(\"([^\"]*)\"|\\S*)").matcher(rest);
                while (pair.find()) message.putExtra(pair.group(1), pair.group(3) != null ? pair.group(3) : pair.group(2));
                deliver(message);
            }
            case "token" -> deliver(new Intent(InstanceIDListenerService.ACTION_TOKEN_REFRESH));
            case "traffic" -> ShadowAppTraffic.receive(Long.parseLong(rest));
            case "wait" -> waitFor((long) (Double.parseDouble(rest) * 1000));
            default -> throw new IllegalArgumentException("unknown action " + word[0]);
        }
    }

    /** The launcher opens by its launch intent; the mediation debug screen once the SDK has started. */
    private void open(String name) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Intent intent = launch != null && launch.getComponent().getClassName().equals(name)
                ? launch : new Intent().setClassName(app, name);
        if (name.startsWith("com.tapdaq.")) {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Tapdaq.getInstance().initialize(host, host.getString(R.string.tapdaq_application_id),
                    host.getString(R.string.tapdaq_client_key));
            settle();
        }
        screens.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
        settle();
        printScreen();
    }

    private Activity current() {
        return screens.isEmpty() ? null : screens.peek().get();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The touch goes to the view, or the nearest clickable view around it, or the list row that holds it. */
    private void tap(String what) {
        View view = find(what);
        if (view == null) throw new IllegalArgumentException("nothing to tap: " + what);
        View target = view;
        // Unlike a real touch, no position or touch events are involved: the view is found by id
        // or text and clicked directly, so a view covered by another one still takes the tap.
        while (!target.isClickable() && target.getParent() instanceof View parent && !(parent instanceof AdapterView)) {
            target = parent;
        }
        if (target.getParent() instanceof AdapterView<?> list && !target.hasOnClickListeners()) {
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            (target.isClickable() ? target : view).performClick();
        }
    }

    /**
     * A visible view by id name or text, else by the start of its text, the dialog's first; "#N":
     * the N-th. A row that is not on the screen shows once its list scrolls to it.
     */
    private View find(String what) {
        View found = match(what);
        List<View> views = new ArrayList<>();
        if (found == null && current() != null) walk(current().getWindow().getDecorView(), views::add);
        for (View v : views) {
            if (v instanceof AbsListView list) {
                int first = list.getFirstVisiblePosition();
                for (int i = 0; found == null && i < list.getCount(); i++) {
                    // A person would scroll; here the list jumps row by row with setSelection and
                    // the looper is idled before each new match, and the first visible row is put
                    // back if nothing matched.
                    list.setSelection(i);
                    shadowOf(Looper.getMainLooper()).idle();
                    found = match(what);
                }
                if (found == null) list.setSelection(first);
            }
        }
        return found;
    }

    private View match(String what) {
        Matcher m = Pattern.compile("(.*) #(\\d+)").matcher(what);
        int nth = m.matches() ? Integer.parseInt(m.group(2)) : 1;
        String key = m.matches() ? m.group(1) : what;
        List<View> views = new ArrayList<>();
        if (dialog() != null) walk(dialog().getWindow().getDecorView(), views::add);
        if (current() != null) walk(current().getWindow().getDecorView(), views::add);
        for (boolean exact : new boolean[] {true, false}) {
            List<View> found = new ArrayList<>();
            for (View v : views) {
                String text = v instanceof TextView t ? t.getText().toString() : null;
                if (exact ? key.equals(idName(v)) || key.equals(text) : text != null && text.startsWith(key)) found.add(v);
            }
            if (found.size() >= nth) return found.get(nth - 1);
        }
        return null;
    }

    /** The view and the visible views inside it. */
    private static void walk(View view, Consumer<View> each) {
        if (view.getVisibility() != View.VISIBLE) return;
        each.accept(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), each);
        }
    }

    /**
     * Answers the last activity started for a result; a permission request is granted or denied,
     * and a granted VPN consent holds, as on a phone: VpnService.prepare answers null from then on.
     */
    private void answer(boolean ok) {
        if (awaitingResult == null) throw new IllegalStateException("no activity waits for a result");
        Intent data = null;
        if (PERMISSIONS.equals(awaitingResult.getAction())) {
            String[] names = awaitingResult.getStringArrayExtra(PERMISSION_NAMES);
            int[] results = new int[names.length];
            Arrays.fill(results, ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (ok) shadowOf(app).grantPermissions(names); else shadowOf(app).denyPermissions(names);
            data = new Intent().putExtra(PERMISSION_NAMES, names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        }
        if (ok && awaitingRequestCode == ActAPI.ACT_VPN_PREPARED) ShadowVpnService.setPrepareResult(null);
        // The result goes straight to the activity that was current when the intent started; no
        // system screen is shown in between.
        shadowOf(awaitingActivity).receiveResult(awaitingResult, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        awaitingResult = null;
    }

    /** Opens the screen that the last intent started inside the app names. */
    private void follow() throws Exception {
        if (lastStarted == null) throw new IllegalStateException("no intent to follow");
        ComponentName to = lastStarted.getComponent();
        ResolveInfo info = to != null ? null : app.getPackageManager().resolveActivity(lastStarted, 0);
        if (info != null) to = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        if (to == null || !to.getPackageName().equals(app.getPackageName())) {
            throw new IllegalStateException("the intent leaves the app:" + describe(lastStarted));
        }
        ActivityController<?> below = screens.peek();
        if (below != null) below.pause();
        screens.push(Robolectric.buildActivity(Class.forName(to.getClassName()).asSubclass(Activity.class),
                lastStarted).setup());
        lastStarted = null;
        if (below != null) below.stop();
    }

    /** Wi-Fi connects or drops, leaving no active network; with a broadcast, the system tells the apps. */
    private void network(boolean on, boolean broadcast) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? info : null);
        // On a phone the system sends this broadcast; here the app's own context sends it, and
        // only for the network action, so the start-up Wi-Fi state set in session is never
        // broadcast.
        if (broadcast) app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
    }

    /** Push delivers by starting the app's service for the action. */
    private void deliver(Intent intent) {
        String service = serviceFor(intent.setPackage(app.getPackageName()));
        if (service == null) throw new IllegalStateException("no service takes " + intent.getAction());
        app.startService(intent.setClassName(app, service));
    }

    private String serviceFor(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent().getClassName();
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        return found.isEmpty() ? null : found.get(0).serviceInfo.name;
    }

    /** The clock moves in steps; alarms that fall due fire and what they start runs. */
    private void waitFor(long millis) throws Exception {
        // Unlike a phone, started services run only at the end of each step, which is at least one
        // second or a 600th of the wait; a 3600 s wait moves in 6000 ms steps.
        long step = Math.max(1000, millis / 600);
        for (long done = 0; done < millis; done += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - done)));
            runServices();
        }
    }

    /** Lets the main looper, the started services and the engine's threads catch up; finished screens close. */
    private void settle() throws Exception {
        // A fixed 25 rounds with 20 ms sleeps, about half a second, rather than waiting for work
        // to end, so work on other threads that takes longer shows up only after a later action.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            while (!screens.isEmpty() && current().isFinishing()) {
                screens.pop().pause().stop().destroy();
                events.add("screen closed");
                if (!screens.isEmpty()) screens.peek().restart().resume().topActivityResumed(true);
            }
            Thread.sleep(20);
        }
        Map<Intent, Integer> forResult = new HashMap<>();
        for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            if (r.requestCode >= 0) forResult.put(r.intent, r.requestCode);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            boolean awaits = forResult.containsKey(intent);
            events.add("intent started" + (awaits ? " for result:" : ":") + describe(intent));
            if (awaits) {
                awaitingResult = intent;
                awaitingActivity = current();
                awaitingRequestCode = forResult.get(intent);
            } else {
                lastStarted = intent;
            }
        }
    }

    /** Robolectric only records started services: the phone runs them, and ends those that stop. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) stopService(serviceFor(intent));
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = serviceFor(intent);
            if (name == null) {
                events.add("no service for" + describe(intent));
                continue;
            }
            ServiceController<?> service = services.get(name);
            if (service == null) {
                services.put(name, service = Robolectric.buildService((Class) Class.forName(name), intent).create());
            } else {
                service.withIntent(intent);
            }
            events.add("service started: " + simpleName(name));
            // One counter numbers the starts of all services, where Android numbers each service's
            // starts on their own.
            service.startCommand(0, ++startId);
            if (service.get() instanceof IntentService) {
                // onHandleIntent runs on the service's worker looper: wait until it is done
                shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            }
            if (shadowOf(service.get()).isStoppedBySelf()) stopService(name);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void stopService(String name) {
        ServiceController<?> service = name == null ? null : services.remove(name);
        if (service != null) {
            service.destroy();
            events.add("service stopped: " + simpleName(name));
        }
    }

    private void printScreen() {
        Activity activity = current();
        if (activity == null) {
            out.println("== home screen (no screen of the app is open)");
        } else {
            CharSequence title = activity.getTitle();
            if (activity instanceof AppCompatActivity a && a.getSupportActionBar() != null) {
                title = a.getSupportActionBar().getTitle();
            }
            out.println("== " + activity.getClass().getSimpleName() + " \"" + title + "\"");
            walk(activity.getWindow().getDecorView(), this::dump);
        }
        if (dialog() != null) {
            out.println("dialog:");
            walk(dialog().getWindow().getDecorView(), this::dump);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.println("toast: \"" + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text") + "\"");
        }
        Map<String, Notification> now = new HashMap<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(nm).getActiveNotifications()) {
            String key = (posted.getTag() == null ? "" : posted.getTag() + "/") + posted.getId();
            Notification n = posted.getNotification();
            now.put(key, n);
            if (notified.get(key) != n) {
                out.println("notification " + key + ": \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            }
        }
        notified.keySet().stream().filter(k -> !now.containsKey(k)).forEach(k -> out.println("notification " + k + " removed"));
        notified = now;
        Map<String, Integer> counts = new LinkedHashMap<>(); // the same event many times, as while waiting: once
        events.forEach(e -> counts.merge(e, 1, Integer::sum));
        counts.forEach((e, n) -> out.println(n > 1 ? e + " (" + n + " times)" : e));
        events.clear();
    }

    /** Visible views with the app's ids (leaves, or clickable groups), lists, and any with text. */
    private void dump(View view) {
        String id = idName(view);
        boolean own = id != null && app.getPackageName().equals(view.getResources().getResourcePackageName(view.getId()))
                && (!(view instanceof ViewGroup) || view.isClickable());
        CharSequence text = view instanceof TextView t ? t.getText() : "";
        if (own || text.length() > 0 || view instanceof AbsListView) {
            StringBuilder line = new StringBuilder("  ");
            if (id != null) line.append(id).append(' ');
            line.append(view.getClass().getSimpleName());
            if (text.length() > 0) line.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            if (view instanceof AbsListView list) line.append(" [").append(list.getCount()).append(" rows]");
            if (!view.isEnabled()) line.append(" [disabled]");
            if (view instanceof Checkable c && c.isChecked()) line.append(" [checked]");
            out.println(line);
        }
    }

    private static String simpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0) return null; // none, or generated
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Action, data, type, extras and component. */
    private static String describe(Intent intent) {
        StringBuilder b = new StringBuilder();
        if (intent.getAction() != null) b.append(" action=").append(intent.getAction());
        if (intent.getData() != null) b.append(" data=").append(intent.getData());
        if (intent.getType() != null) b.append(" type=").append(intent.getType());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? List.<String>of() : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            b.append(' ').append(key).append('=').append(value instanceof Intent i ? "{" + describe(i).trim() + "}"
                    : value instanceof Object[] array ? Arrays.toString(array) : String.valueOf(value).replace("\n", "\\n"));
        }
        if (intent.getComponent() != null) b.append(" component=").append(intent.getComponent().flattenToShortString());
        return b.length() > 0 ? b.toString() : " (empty intent)";
    }
}
