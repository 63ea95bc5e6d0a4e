/*
 * Robolectric tests of the Offerwall activity against StubServer, whose ports the JVM proxy
 * properties point at: HTTP at port() and HTTPS at tunnelPort(). Each test opens the offerwall the
 * way a host app does, through open(). It then drives the main looper with shown() or toastAfter()
 * until rows or a toast appear. The checks cover the rows, the country stored in the "data"
 * preferences, taps, installs and the install check. A fresh stub starts before each test and the
 * current one is stopped after it, and tests that swap servers go through useStub() so the proxy
 * properties follow.
 */
package com.torvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavio.stubs.StubServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
    /**
     * Tests may replace this server, and stopStub() always stops whichever one is current.
     */
    private StubServer stub;
    /**
     * Kept so a test can drive the offerwall's lifecycle further, as the install test does with
     * destroy().
     */
    private ActivityController<Offerwall> launched;

    @Before
    public void startStub() throws Exception {
        useStub(new StubServer());
    }

    @After
    public void stopStub() throws Exception {
        stub.stop();
    }

    /**
     * System properties are JVM-wide, so each server's ports must be written here again; a later
     * change to one of them, as in lookUpFailureStillLoadsOffers, lasts only until the next
     * useStub().
     */
    private void useStub(StubServer server) {
        stub = server;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + stub.port());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + stub.tunnelPort());
    }

    /**
     * Opens the preferences file named "data" in mode 0 (private), where the tests read and seed
     * countryCode.
     */
    private SharedPreferences data() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
    }

    /**
     * Registers a package, with only its name set, in Robolectric's shadow package manager so
     * installed-app checks find it.
     */
    private void install(String pckg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pckg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Opens the offerwall as a host app does, through the started intent. */
    private Offerwall open(String developerID) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Offerwall.Open(host, developerID, "user-1");
        Intent started = shadowOf(host).getNextStartedActivity();
        // The intent is resolved rather than Offerwall being built directly, which proves that an
        // activity answers what Open() starts; if none does, the assertion message shows the
        // intent.
        ResolveInfo resolved = host.getPackageManager().resolveActivity(started, 0);
        assertNotNull("no activity answers " + started, resolved);
        assertEquals(Offerwall.class.getName(), resolved.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, so the dialog and
        // list exist when open() returns.
        launched = Robolectric.buildActivity(Offerwall.class, started).setup();
        return launched.get();
    }

    /** Runs the tasks until the list is filled or a toast shows; returns the toast or the rows' texts. */
    private String shown(Offerwall offerwall) throws InterruptedException {
        ListView list = offerwall.findViewById(R.id.list);
        // Any toast ends this wait early, so a test that expects a second toast must reset
        // ShadowToast first.
        for (int i = 0; i < 250 && list.getAdapter() == null && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Returns the latest toast, or null when the wait ran out with neither rows nor a toast.
        if (list.getAdapter() == null) return ShadowToast.getTextOfLatestToast();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The txt view holds name and message, and the btn view holds the reward and "Points",
            // so Star Runner reads "Star Runner\nFinish the tutorial | 30\nPoints".
            rows.add(((TextView) row.findViewById(R.id.txt)).getText() + " | " + ((TextView) row.findViewById(R.id.btn)).getText());
        }
        return String.join("\n", rows);
    }

    private String toastAfter(String text) throws InterruptedException {
        // Waits for one exact text, so an earlier, different toast does not end the wait.
        for (int i = 0; i < 250 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void hostOpensOfferwall() {
        Offerwall offerwall = open("dev-1");
        // Checked right after setup, before any idling, while the progress dialog is still up;
        // that is why this test never calls shown().
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading Offerwall...", shadowOf(dialog).getMessage().toString());
        assertNotNull(offerwall.findViewById(R.id.list));
    }

    @Test
    public void findsAndStoresCountry() throws Exception {
        String rows = shown(open("dev-1"));
        // The shipped range table answers the lookup with US, and the test expects that value
        // stored under countryCode.
        assertEquals("US", data().getString("countryCode", ""));
        assertTrue(rows, rows.startsWith("Star Runner\nFinish the tutorial | 30\nPoints"));
    }

    @Test
    public void savedCountryIsUsedWithoutLookUp() throws Exception {
        // commit() writes synchronously, so the value is in place before the offerwall opens;
        // getting the DE rows and keeping DE afterwards show that no lookup replaced it.
        data().edit().putString("countryCode", "DE").commit();
        assertEquals("Tile Tower\nInstall and open | 20\nPoints\nKitchen Timer\nSet one timer | 15\nPoints", shown(open("dev-1")));
        assertEquals("DE", data().getString("countryCode", ""));
    }

    @Test
    public void countryMissStillLoadsOffers() throws Exception {
        Path table = Files.createTempFile("ranges", ".tsv");
        Files.write(table, Arrays.asList("81.0.0.0/8\tDE"));
        stub.stop();
        useStub(new StubServer(table));
        assertEquals("No offers are available now.", shown(open("dev-1")));
        // A failed lookup stores no country, and the offer request still ends in the empty-list
        // toast.
        assertFalse(data().contains("countryCode"));
    }

    @Test
    public void lookUpFailureStillLoadsOffers() throws Exception {
        // Binding port 0 and then closing the socket yields a port that is closed again, so the
        // plain-HTTP lookup fails to connect while HTTPS still goes through the tunnel.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        open("dev-1");
        assertEquals("No offers are available now.", toastAfter("No offers are available now."));
    }

    @Test
    public void listsOffersByRewardLeavingOutInstalled() throws Exception {
        // StubServer leaves out only the offer whose package equals the one in the request, so
        // dropping Kitchen Timer here depends on the offerwall's own check of installed apps.
        install("com.example.kitchentimer");
        assertEquals("Star Runner\nFinish the tutorial | 30\nPoints\nTile Tower\nInstall and open | 20\nPoints\n"
                + "Word Quest\nReach level 5 | 10\nPoints", shown(open("dev-1")));
    }

    @Test
    public void offerLoadFailures() throws Exception {
        // "nobody" is not among the stub's developer records, so getOffers.php answers "1".
        assertEquals("Wrong Developer ID", shown(open("nobody")));
        // Clears the first toast, which would otherwise end the next shown() at once.
        ShadowToast.reset();
        // With a stored country no lookup runs, so once the stub is stopped the offer request
        // itself is the call that fails.
        data().edit().putString("countryCode", "US").commit();
        stub.stop();
        assertEquals("Error: Code 123", shown(open("dev-1")));
    }

    @Test
    public void rowsShowIcons() throws Exception {
        Offerwall offerwall = open("dev-1");
        shown(offerwall);
        ListView list = offerwall.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ImageView img = list.getAdapter().getView(i, null, list).findViewById(R.id.img);
            // This is read straight after shown() returns, so every row's icon must already be a
            // bitmap by then.
            assertEquals(48, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void tapOpensLinkUnlessInstalled() throws Exception {
        Offerwall offerwall = open("dev-1");
        shown(offerwall);
        ListView list = offerwall.findViewById(R.id.list);
        // Row 0 is Star Runner, the highest reward. The polling loop below idles until
        // getNextStartedActivity() returns the view intent.
        list.performItemClick(null, 0, 0);
        Intent view = null;
        for (int i = 0; i < 250 && view == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            view = shadowOf(offerwall).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://play.example/starrunner", view.getDataString());
        install("com.example.tiletower");
        // No idling comes before the assertion, so the "Already installed." toast must be shown
        // within performItemClick itself.
        list.performItemClick(null, 1, 1);
        assertEquals("Already installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void creditsInstallOnceAppIsOnDevice() throws Exception {
        Offerwall offerwall = open("dev-1");
        shown(offerwall);
        ((ListView) offerwall.findViewById(R.id.list)).performItemClick(null, 2, 2);
        // With nothing installed the rows run 30, 20, 15, 10, so row 2 is Kitchen Timer. This loop
        // waits for its link to open, which also consumes that intent.
        for (int i = 0; i < 250 && shadowOf(offerwall).getNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        install("com.example.kitchentimer");
        // Advances the main looper's clock by 2 s so that callbacks posted with a delay come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("App installed.", toastAfter("App installed."));
        // The final check is that destroy() leaves no mHandlerTask queued on mHandler.
        launched.destroy();
        assertFalse(offerwall.mHandler.hasCallbacks(offerwall.mHandlerTask));
    }
}
