/*
 * Prints what the offerwall shows when a plain host activity opens it, with its web traffic routed
 * to StubServer. The JVM proxy properties send HTTP to port() and HTTPS to tunnelPort().
 * Offerwall.Open then starts an intent, and Robolectric builds and sets up the activity that
 * intent resolves to. The main looper is idled until the list gets an adapter or a toast appears,
 * and the result is printed row by row or as the toast text.
 */
package com.torvavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The host app's part, with Robolectric as the Android host: mvn -B test -Dtest=HostExample */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void openOfferwall() throws Exception {
        StubServer stub = new StubServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + stub.port());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + stub.tunnelPort());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Offerwall.Open(host, "dev-1", "user-1");
        Intent started = shadowOf(host).getNextStartedActivity();
        // The activity class comes from resolving the started intent through the package manager,
        // so the class the manifest maps to that intent is the one built.
        Class<?> answering = Class.forName(host.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        Activity offerwall = Robolectric.buildActivity(answering.asSubclass(Activity.class), started).setup().get();

        ListView list = offerwall.findViewById(R.id.list);
        // Runs at most 250 rounds of looper idling plus a 20 ms sleep, about 5 s in all, so
        // background work can post its results; the wait ends early once an adapter is set or any
        // toast has shown.
        for (int i = 0; i < 250 && list.getAdapter() == null && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // With no adapter after the wait, the toast text is printed instead; it is null if the
        // wait simply ran out.
        if (list.getAdapter() == null)
            System.out.println("Offerwall says: " + ShadowToast.getTextOfLatestToast());
        else
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                // Newlines are replaced by spaces so each row prints on one line as "text |
                // button".
                System.out.println(((TextView) row.findViewById(R.id.txt)).getText().toString().replace('\n', ' ')
                        + " | " + ((TextView) row.findViewById(R.id.btn)).getText().toString().replace('\n', ' '));
            }
        stub.stop();
    }
}
