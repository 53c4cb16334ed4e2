package com.cyteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cyteto.stub.ShopApiServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against the stubs/ API server, which each test starts fresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected ShopApiServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // static fields outlive a test: the helper would point at the previous test's files
        clearStatic(SQLiteDBHelper.class, "instance");
        clearStatic(StampPutActivity.class, "mToast");
        clearStatic(StampTableActivity.class, "mToast");
        // jm_api_domain names this machine without a port (the app's Uri.Builder can't carry one)
        server = new ShopApiServer(80, new File("stubs/shop_api_seed.json"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void clearStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Lets the main looper run until the condition holds (AsyncTasks talk to the server meanwhile). */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A launch of MainActivity through to the screen it opens. */
    protected Intent launch() {
        return nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** First launch, customer form filled in and saved: the app is on its home screen. */
    protected HomeTopActivity launchAndRegister() throws Exception {
        grantPermissions();
        CustomerAttributeActivity form = open(launch());
        ((EditText) form.findViewById(R.id.customer_name)).setText("山田 太郎");
        form.findViewById(R.id.customer_attribute_save).performClick();
        return open(nextStarted(form));
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    protected static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void assertToast(Activity activity, int stringId) {
        assertEquals(activity.getString(stringId), latestToast());
    }

    /** Asks the stand-in server directly, as another client would. */
    protected JSONObject api(String path, String query) throws Exception {
        URL url = new URL("http://" + app.getString(R.string.jm_api_domain) + path + "?shop_id=1001&" + query);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** The first column of the query's first row, e.g. a count(*). */
    protected long count(String sql) {
        Cursor c = SQLiteDBHelper.getInstance(app).getReadableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    /** In the stand-in's place, a server that gives every request the same answer. */
    static HttpServer answering(String body) throws IOException {
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        fake.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        fake.start();
        return fake;
    }

    /** The points the stand-in holds for this device. */
    protected String serverPoints() throws Exception {
        return api("/api/app", "module=stamp_points&device_token=" + deviceToken()).getJSONObject("response")
                .getJSONArray("data").getJSONObject(0).getString("stamp_points");
    }

    protected String deviceToken() {
        android.database.Cursor c = SQLiteDBHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select device_token from tblAppManasysUser", null);
        c.moveToLast();
        String token = c.getString(0);
        c.close();
        return token;
    }
}
