/*
 * Builds the simulated device state a job runs against, all in the constructor, from the JSON
 * input. The constructor sets up the account and its tokens, then starts the local cloud server
 * and routes the JVM's HTTP traffic to it through proxy properties. It also grants permissions,
 * applies system properties, the network, secure settings, prefs and SIM subscriptions, and resets
 * singleton state that would otherwise survive from an earlier job. Jobs then call provider() to
 * register seeded providers, sync() or offMain() to run app code, rows() or the providers' dumps
 * to read results, and stop() to shut things down.
 */
package com.miui.micloudsync.start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import app.appkey.AppKeyServiceManager;

import cloudstub.CloudServer;

import com.xiaomi.accountsdk.activate.ActivateManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import keystub.AndroidKeyStoreProvider;
import keystub.KeyChainService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystemProperties;

import providerstub.SqliteProvider;

/**
 * Plays Android and the vendor's services for one job: the signed-in account and its token, the
 * SIMs, settings and key-chain service, the stand-in providers and cloud server seeded from the
 * job's input, and the sync manager that binds a sync service and runs it.
 *
 * <p>The app holds every permission its manifest asks for, except those the input denies.
 *
 * <p>Input (every part optional): {"account":{"name","token","userData":{key:value}}, "e2ee":bool,
 * "denied":[permission],
 * "sysprops":{name:value}, "network":"wifi" (an unmetered Wi-Fi network; else the default one),
 * "sims":[{"slot","subId","iccid","number","ticket"}], "secure":{name:value},
 * "prefs":{file:{key:value}}, "providers":{authority:{table:[row]}},
 * "server":{"records":{"app/space":[record]}, "files":[{"fileId","type","data" (base64)}],
 * "fileLimit":bytes}, "extras":{key:value}}
 */
public final class Host {
    /**
     * The same type names both the account and its authenticator, so token lookups for the account
     * resolve through that authenticator.
     */
    public static final String ACCOUNT_TYPE = "com.xiaomi";

    /**
     * Robolectric's application for this test, shared by every call that needs a context.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final JSONObject input;
    public final Account account;
    public final CloudServer server;
    /**
     * Every provider built through provider() is kept here, so stop() can shut each one down.
     */
    private final List<SqliteProvider> providers = new ArrayList<>();

    public Host(JSONObject input) throws Exception {
        this.input = input;
        System.setProperty("micloudsync.preview", "true");
        AndroidKeyStoreProvider.install();

        JSONObject acc = input.optJSONObject("account");
        // Without an "account" object, or without its "name", the account is named 10001.
        String name = acc == null ? "10001" : acc.optString("name", "10001");
        // The token holds two comma-separated parts, which the split below passes to the server.
        // The default supplies both parts.
        String token = acc == null ? "service-token,app-secret" : acc.optString("token", "service-token,app-secret");
        account = new Account(name, ACCOUNT_TYPE);
        AccountManager am = AccountManager.get(app);
        // The account must exist before user data and tokens are set on it below.
        shadowOf(am).addAccount(account);
        // Tokens are also asked for through the account type's authenticator.
        shadowOf(am).addAuthenticator(ACCOUNT_TYPE);
        JSONObject userData = acc == null ? null : acc.optJSONObject("userData");
        // The iterator is null when userData is absent, which the loop condition treats as no
        // entries. Values are read with getString, so numbers are stored as their text.
        for (Iterator<String> it = userData == null ? null : userData.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            am.setUserData(account, key, userData.getString(key));
        }
        // The same token is stored under both token types, so either lookup returns it.
        for (String type : new String[] {"brivator", "micfile"}) {
            am.setAuthToken(account, type, token);
        }

        // The server starts with parts[0] and parts[1], so a token without a comma throws
        // ArrayIndexOutOfBoundsException here. For example, "abc" splits into a single part.
        String[] parts = token.split(",");
        server = CloudServer.start(parts[0], parts[1]);
        // Pointing the JVM's HTTP proxy at the local server sends the app's traffic there. The
        // empty nonProxyHosts clears Java's default localhost exclusions, so even loopback hosts
        // go through the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("http.nonProxyHosts", "");
        // Without "server" or its "records", the server starts with no records.
        JSONObject records = input.optJSONObject("server") == null ? null
                : input.optJSONObject("server").optJSONObject("records");
        if (records != null) {
            for (Iterator<String> it = records.keys(); it.hasNext(); ) {
                String key = it.next();
                // Only the first two parts of the key are used, so "a/b/c" files records under a
                // and b. A key without a slash throws when appSpace[1] is read.
                String[] appSpace = key.split("/");
                JSONArray list = records.getJSONArray(key);
                for (int i = 0; i < list.length(); i++) {
                    server.records().put(appSpace[0], appSpace[1], list.getJSONObject(i));
                }
            }
        }

        List<String> denied = new ArrayList<>();
        JSONArray deniedJson = input.optJSONArray("denied");
        for (int i = 0; deniedJson != null && i < deniedJson.length(); i++) {
            denied.add(deniedJson.getString(i));
        }
        // Each permission the manifest requests is granted unless "denied" names it. Denied names
        // the manifest never requests have no effect.
        for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (!denied.contains(permission)) {
                shadowOf(app).grantPermissions(permission);
            }
        }
        JSONObject sysprops = input.optJSONObject("sysprops");
        if (sysprops != null) {
            for (Iterator<String> it = sysprops.keys(); it.hasNext(); ) {
                String key = it.next();
                // Each named property is overridden with its value read as text.
                ShadowSystemProperties.override(key, sysprops.getString(key));
            }
        }

        // Any other value, or none, leaves the default network's capabilities unchanged.
        if ("wifi".equals(input.optString("network"))) {
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            // The capabilities are attached to the currently active network, so code that inspects
            // the active network sees Wi-Fi and not metered.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        }
        JSONObject serverInput = input.optJSONObject("server");
        JSONArray files = serverInput == null ? null : serverInput.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            // File data arrives base64-encoded in the input and is stored decoded, under its id
            // and type.
            server.files().put(file.getString("fileId"), file.getString("type"),
                    Base64.decode(file.getString("data"), Base64.DEFAULT));
        }
        if (serverInput != null && serverInput.has("fileLimit")) {
            // The limit is set only when given, so otherwise the server keeps its own.
            server.files().setSizeLimit(serverInput.getLong("fileLimit"));
        }

        ContentResolver resolver = app.getContentResolver();
        JSONObject secure = input.optJSONObject("secure");
        if (secure != null) {
            for (Iterator<String> it = secure.keys(); it.hasNext(); ) {
                String key = it.next();
                Settings.Secure.putString(resolver, key, secure.getString(key));
            }
        }
        // A new process starts unbound from the key-chain service, with no app key fetched.
        AppKeyServiceManager appKeys = AppKeyServiceManager.getInstance();
        // getInstance may hand back an object that still holds these flags from an earlier job.
        // Clearing them here, and the service, key and cache below, makes the next key request
        // start over. Each field name must match the class exactly, or getDeclaredField throws
        // NoSuchFieldException.
        for (String field : new String[] {"bound", "expired"}) {
            java.lang.reflect.Field f = AppKeyServiceManager.class.getDeclaredField(field);
            f.setAccessible(true);
            f.setBoolean(appKeys, false);
        }
        for (String field : new String[] {"service", "latestAppKey"}) {
            java.lang.reflect.Field f = AppKeyServiceManager.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(appKeys, null);
        }
        appKeys.clearCache();
        // As on Android, unbinding does not call onServiceDisconnected (Robolectric's default does).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The vendor OS always runs its key-chain service; E2EE itself is a secure setting.
        Intent bind = new Intent("com.cloud.action.BRIVATOR_KEYCHAIN").setPackage("com.miui.cloudservice");
        // Any bind with this action and package connects to the local KeyChainService binder
        // instead of failing to resolve.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.miui.cloudservice", "KeyChainService"), new KeyChainService());
        // Only a true "e2ee" writes this setting, with the value 0; otherwise it stays unset.
        if (input.optBoolean("e2ee")) {
            Settings.Secure.putInt(resolver, "hyper_cloud_e2ee_status_brivator", 0);
        }
        JSONObject prefs = input.optJSONObject("prefs");
        if (prefs != null) {
            for (Iterator<String> it = prefs.keys(); it.hasNext(); ) {
                String file = it.next();
                // Mode 0 is MODE_PRIVATE. Each key of "prefs" names a preferences file.
                SharedPreferences.Editor editor = app.getSharedPreferences(file, 0).edit();
                JSONObject values = prefs.getJSONObject(file);
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = values.get(key);
                    if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Number) {
                        editor.putLong(key, ((Number) value).longValue());
                    } else {
                        editor.putString(key, value.toString());
                    }
                }
                // commit writes synchronously, so the values are stored before the constructor
                // returns and app code reads them.
                editor.commit();
            }
        }

        ActivateManager.clear();
        JSONArray sims = input.optJSONArray("sims");
        List<SubscriptionInfo> infos = new ArrayList<>();
        for (int i = 0; sims != null && i < sims.length(); i++) {
            JSONObject sim = sims.getJSONObject(i);
            // slot defaults to the SIM's index in the list, and subId to slot + 1. For example, a
            // second entry with no fields gets slot 1 and subId 2.
            int slot = sim.optInt("slot", i);
            infos.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                    .setId(sim.optInt("subId", slot + 1)).setSimSlotIndex(slot)
                    .setIccId(sim.optString("iccid")).setNumber(sim.optString("number"))
                    .buildSubscriptionInfo());
            // Only SIMs with a ticket are activated, using the SIM's number. A SIM without
            // "number" passes an empty string.
            if (sim.has("ticket")) {
                ActivateManager.activate(slot, sim.optString("number"), sim.getString("ticket"));
            }
        }
        // The list replaces the active subscriptions even when it is empty, so a job without
        // "sims" runs with none.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(infos);
        // The modem count is two however many SIMs are listed, so code that walks the slots may
        // find slots with no subscription.
        shadowOf(app.getSystemService(TelephonyManager.class)).setActiveModemCount(2);
    }

    /**
     * A null or empty path gives an empty input, so every optional part takes its default.
     * Otherwise the file is read as UTF-8 JSON.
     */
    public static JSONObject readInput(String path) throws Exception {
        if (path == null || path.isEmpty()) {
            return new JSONObject();
        }
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** Registers a stand-in provider for the authority and loads the input's rows into it. */
    public <T extends SqliteProvider> T provider(Class<T> type, String authority) throws Exception {
        // The ProviderInfo carries the authority the provider is created under. Seeding happens
        // only after create.
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        T provider = Robolectric.buildContentProvider(type).create(info).get();
        providers.add(provider);
        JSONObject tables = input.optJSONObject("providers") == null ? null
                : input.optJSONObject("providers").optJSONObject(authority);
        if (tables != null) {
            for (Iterator<String> it = tables.keys(); it.hasNext(); ) {
                String table = it.next();
                JSONArray rows = tables.getJSONArray(table);
                for (int i = 0; i < rows.length(); i++) {
                    provider.insert(Uri.parse("content://" + authority + "/" + table), values(rows.getJSONObject(i)));
                }
            }
        }
        return provider;
    }

    /**
     * Converts one JSON row to ContentValues. JSON null becomes SQL NULL, integers become long,
     * other numbers become double, and booleans become 1 or 0; everything else, including nested
     * objects, is stored as text. For example, {"a":true,"b":2.5} gives a=1 and b=2.5.
     */
    static ContentValues values(JSONObject row) throws Exception {
        ContentValues values = new ContentValues();
        for (Iterator<String> it = row.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = row.get(key);
            // JSONObject.NULL must be checked first, or its toString would store the text "null".
            if (value == JSONObject.NULL) {
                values.putNull(key);
            } else if (value instanceof Integer || value instanceof Long) {
                values.put(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value ? 1 : 0);
            } else {
                values.put(key, value.toString());
            }
        }
        return values;
    }

    /** The input's sync extras, as strings. */
    public Bundle extras() throws Exception {
        // Only booleans keep their type; every other value becomes a string. For example, {"n":3}
        // gives n="3", so an adapter reading getInt("n") gets 0.
        Bundle extras = new Bundle();
        JSONObject json = input.optJSONObject("extras");
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = json.get(key);
                if (value instanceof Boolean) {
                    extras.putBoolean(key, (Boolean) value);
                } else {
                    extras.putString(key, value.toString());
                }
            }
        }
        return extras;
    }

    /**
     * Binds the sync service and runs one sync through its binder as Android's SyncManager does,
     * idling the main looper until the adapter reports back.
     */
    public SyncResult sync(Class<? extends Service> serviceClass, String authority) throws Exception {
        // The services keep their adapter in a static field; a new process would start without one.
        for (java.lang.reflect.Field field : serviceClass.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())
                    && android.content.AbstractThreadedSyncAdapter.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // create() runs the service's onCreate. The service is never started, bound through
        // bindService, or destroyed here.
        Service service = Robolectric.buildService(serviceClass).create().get();
        // The SyncAdapter action is the one used when binding sync services. The returned binder
        // is then driven directly.
        IBinder binder = service.onBind(new Intent("android.content.SyncAdapter"));
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<SyncResult> result = new AtomicReference<>();
        // onFinished is the only signal waited on; heartbeats are ignored.
        ISyncContext syncContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result.set(syncResult);
                done.countDown();
            }
        };
        // The calling uid is set to the system's, so the adapter's binder sees the call as coming
        // from the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // startSync can return before the sync is done. The adapter reports through syncContext,
        // which releases the latch.
        ISyncAdapter.Stub.asInterface(binder).startSync(syncContext, authority, account, extras());
        long deadline = System.currentTimeMillis() + 120_000;
        // Waits in 10 ms slices, idling the main looper between them so work the sync posts to the
        // main thread still runs. After 120 seconds it gives up with IllegalStateException.
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("sync did not finish");
            }
        }
        // Returns whatever SyncResult the adapter passed to onFinished.
        return result.get();
    }

    /** "col1,col2;" for each row the uri answers, in _id order, for comparing in tests. */
    public String rows(String uri, String columns) {
        StringBuilder out = new StringBuilder();
        // Column names are split on commas with no trimming, and rows are sorted by _id, so the
        // queried table needs that column. For example, "a,b" over rows (1,x) and (2,null) gives
        // "1,x;2,null;".
        try (Cursor c = app.getContentResolver().query(Uri.parse(uri), columns.split(","),
                null, null, "_id")) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    out.append(i == 0 ? "" : ",").append(c.getString(i));
                }
                out.append(';');
            }
        }
        return out.toString();
    }

    /** Runs work off the main thread, as sync code must, idling the main looper meanwhile. */
    public <T> T offMain(java.util.concurrent.Callable<T> work) throws Exception {
        // The FutureTask captures the result or exception of work. get rethrows a failure wrapped
        // in ExecutionException.
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(work);
        new Thread(task).start();
        // Polls every 5 ms with no deadline, idling the main looper so anything the work posts
        // there and waits on can proceed. Work that never finishes blocks here.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    public void stop() {
        // Only providers built through provider() are shut down; the server is stopped first.
        server.stop();
        for (SqliteProvider provider : providers) {
            provider.shutdown();
        }
    }
}
