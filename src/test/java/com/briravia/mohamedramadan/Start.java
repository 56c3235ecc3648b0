/*
 * Keeps one ServiceController per service class in running, so repeated starts reach the same
 * instance as on a device, and counts start ids across all services. Services the app starts
 * itself are only recorded by Robolectric. until() takes them from the shadow application, starts
 * them here and idles the main looper so broadcasts reach the receiver registered in the
 * constructor. Callers start a service first, then wait with until() or settle().
 */
package com.briravia.mohamedramadan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * README's start: Android's part under Robolectric, and no more. It creates AudioCacheService,
 * sends it the commands in -Dstart ("DOWNLOAD url", "DELETE url", "CANCEL url" through the bound
 * service, "SAVE_CACHE file", "LOAD_CACHE file", "MARKET 42135|42136"), starts each service the app
 * asks for with the app's own intent, lets broadcasts arrive, and prints what the app broadcasts
 * and the store link it opens. The tests use it as their Android too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Only intents with one of these actions and CATEGORY_DEFAULT are recorded in received.
     */
    static final String[] BROADCASTS = {AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DOWNLOADED,
            AudioCacheService.ACTION_STATUS_CHANGE, AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_DELETED,
            AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED,
            AudioCacheService.ACTION_CANCELLED};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class. The first start creates the entry and it is kept, so later intents
     * go to the same created service.
     */
    final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    final List<Intent> received = new ArrayList<>();
    /**
     * Set only by the start test, so other tests record broadcasts without printing.
     */
    boolean print;
    /**
     * Shared across all services, so each startCommand gets a new id.
     */
    int startId;

    public Start() {
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) filter.addAction(action);
        // The shown services add CATEGORY_DEFAULT to each broadcast, and an intent with a category
        // matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (print) System.out.println(describe(intent));
            }
        }, filter);
    }

    AudioCacheService service() {
        // Returns the same instance on every call after the first creates it.
        return (AudioCacheService) start(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_START));
    }

    // Sends intent to its service as Android does: one instance per service, created on first use.
    @SuppressWarnings({"unchecked", "rawtypes"})
    Service start(Intent intent) {
        try {
            // The intent must name its component class explicitly; an implicit intent has no
            // component and fails here.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController controller = running.get(type);
            // create() runs onCreate only on the first start of each class.
            if (controller == null) running.put(type, controller = Robolectric.buildService(type, intent).create());
            // Each command reaches onStartCommand with the next id, and the returned object is the
            // service instance.
            return (Service) controller.withIntent(intent).startCommand(0, ++startId).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Runs the services the app started and delivers broadcasts until done is true, for 10 s at most.
    boolean until(BooleanSupplier done) {
        // Rounds repeat on the wall clock with a 20 ms sleep between them, so worker threads make
        // progress while the test waits.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) start(intent);
            // Idling runs main-thread work posted from worker threads, such as broadcast delivery
            // and AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    // Until a second passes in which the app broadcasts nothing.
    void settle() {
        // One-element arrays let the lambda keep the last count and the time it changed across
        // calls.
        final int[] seen = {-1};
        final long[] since = {0};
        until(() -> {
            // Counts every broadcast the app sent, not only the ones recorded in received.
            int count = shadowOf(app).getBroadcastIntents().size();
            if (count != seen[0]) {
                seen[0] = count;
                since[0] = System.currentTimeMillis();
            }
            // The first call sees a count other than -1 and stamps the time, so settle lasts at
            // least a second. Each new broadcast restarts that second, up to until()'s 10 s limit.
            return System.currentTimeMillis() - since[0] > 1000;
        });
    }

    static String describe(Intent intent) {
        // Strips the package prefix from the action and from each extra key, so printed lines stay
        // short.
        StringBuilder text = new StringBuilder(intent.getAction().replace("com.briravia.mohamedramadan.", ""));
        if (intent.getExtras() != null) for (String key : intent.getExtras().keySet()) {
            text.append(' ').append(key.replace("com.briravia.mohamedramadan.extra.", ""))
                    .append('=').append(intent.getExtras().get(key));
        }
        return text.toString();
    }

    @Test
    public void start() {
        // Words are read in pairs, command then value, so an odd last word is ignored. An unset
        // property splits into one empty word and runs no command.
        String[] words = System.getProperty("start", "").trim().split("\\s+");
        print = true;
        AudioCacheService service = service();
        for (int i = 0; i + 1 < words.length; i += 2) {
            String command = words[i], value = words[i + 1];
            System.out.println("> " + command + " " + value);
            // The action is the package action prefix followed by the command word.
            Intent intent = new Intent(app, AudioCacheService.class).setAction("com.briravia.mohamedramadan.AudioCache.action." + command);
            if (command.equals("MARKET")) {
                // Any value other than 42135 runs Market42136.
                if (value.equals("42135")) new Market42135().runIntent(app);
                else new Market42136().runIntent(app);
                Intent opened = shadowOf(app).getNextStartedActivity();
                System.out.println("opened " + (opened != null ? opened.getData() : "nothing"));
            } else if (command.equals("CANCEL")) {
                ((ServiceBinder) service.onBind(intent)).getService().cancelDownload(value);
            } else if (command.endsWith("_CACHE")) {
                // SAVE_CACHE and LOAD_CACHE carry the value as EXTRA_FILENAME; every other command
                // carries it as EXTRA_FROM_URI.
                start(intent.putExtra(AudioCacheService.EXTRA_FILENAME, value));
            } else {
                start(intent.putExtra(AudioCacheService.EXTRA_FROM_URI, value));
            }
            // Waits for a quiet second before the next command, so the output of commands does not
            // interleave.
            settle();
        }
    }
}
