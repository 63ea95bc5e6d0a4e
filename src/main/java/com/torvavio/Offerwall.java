/*
 * Runs an offer list screen. On create it shows a blocking progress dialog and resolves a country
 * code, cached in the "data" preferences or fetched once from a geolocation service. It then posts
 * device and developer details to fetch offers, drops offers whose package is already installed,
 * sorts the rest by reward descending and downloads their icons one at a time before filling the
 * list. Tapping an offer reports a click, opens its link and queues it; a handler task every two
 * seconds reports each queued package that is now installed. Open must be called first, since it
 * sets the static IDs every request sends.
 */
package com.torvavio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Offerwall extends Activity {

    /**
     * Static so Open can set them before the activity exists; every request reads them, so they
     * stay null if the screen is started without Open.
     */
    static String developerID, userID;
    public String deviceID, packageName;
    /**
     * Replaced by GetOffers; list rows, icon downloads and click tasks all index into it by
     * position.
     */
    public List<Offer> offers;
    /**
     * Offer positions waiting for an install check, added by ClickOnOffer after a successful click
     * and drained by CheckInstalledApps.
     */
    public List<Integer> appsToCheck;
    /**
     * One entry of the offers reply; icon stays null until DownloadImage stores the decoded
     * bitmap.
     */
    public class Offer {
        public Bitmap icon;
        public String iconURL;
        public String name;
        public String message;
        public int reward;
        public String pckg;
        public String id;
        public String link;
    }
    /**
     * Country field sent with the offers request; it stays empty when the lookup fails or reports
     * a non-success status.
     */
    public String location = "";

    Context ctx;
    ProgressDialog mProgressDialog;

    /**
     * Counters for the sequential icon chain: the total is set once from offers.size(), and
     * imagesDownloaded also serves as the index of the next icon to fetch.
     */
    int imagesCountToDownload = 0;
    int imagesDownloaded = 0;

    /**
     * Parallel arrays handed to CustomList, rebuilt by FillOfferwall in offers order.
     */
    Bitmap icons[];
    String texts[];
    String rewards[];

    /**
     * Stores the IDs in static fields and starts this activity through an implicit intent action,
     * so that action has to be declared for this activity in the manifest.
     */
    public static void Open(Context ctx, String developerID_, String userID_){
        userID = userID_;
        developerID = developerID_;
        Intent i = new Intent("com.torvavio.Offerwall");
        ctx.startActivity(i);
    }

    /**
     * Any package the PackageManager resolves counts as installed; only NameNotFoundException
     * yields false.
     */
    private boolean isPackageInstalled(String pckg) {
        PackageManager pm = getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(pckg, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Runs on the main thread from the repeating handler task and reports each queued offer whose
     * package has appeared.
     */
    void CheckInstalledApps()
    {
        if (appsToCheck.size() > 0) {
            // Passing through a HashSet drops duplicate positions, e.g. [3, 3, 5] becomes two
            // entries, so repeated clicks on one offer lead to one install report; the set does
            // not keep the original order.
            Set<Integer> set = new HashSet<>();
            set.addAll(appsToCheck);
            appsToCheck.clear();
            appsToCheck.addAll(set);
            for (int i = 0; i < appsToCheck.size(); i++) {
                if (isPackageInstalled(offers.get(appsToCheck.get(i)).pckg)) {
                    new Install().execute(offers.get(appsToCheck.get(i)).id, offers.get(appsToCheck.get(i)).pckg);
                    // remove(int) drops the entry at index i, and the post-decrement makes the
                    // loop revisit that index, which now holds the next element; e.g. with [3, 5]
                    // and 3 installed, i goes to -1, then 0, and 5 is checked.
                    appsToCheck.remove(i--);
                }
            }
        }
    }

    /**
     * The offer index travels as a string because the task takes String varargs; DownloadImage
     * parses it back.
     */
    public void Download(int i)
    {
        new DownloadImage().execute(offers.get(i).iconURL, "" + i);
    }

    /**
     * Only the first download starts here; each completion starts the next through
     * DownloadedImage, so icons load strictly one after another.
     */
    public void DownloadImages()
    {
        imagesCountToDownload = offers.size();
        if (imagesCountToDownload > 0) {
            Download(0);
        }
    }

    /**
     * Called on the main thread after each icon; e.g. with 3 offers it calls Download(1), then
     * Download(2), and when imagesDownloaded reaches 3 it closes the dialog and shows the list.
     */
    public void DownloadedImage()
    {
        imagesDownloaded++;
        if (imagesDownloaded < imagesCountToDownload)
            Download(imagesDownloaded);
        else {
            mProgressDialog.dismiss();
            FillOfferwall();
        }
    }

    /**
     * Builds the adapter arrays in offers order, so a tapped row position is also the index of its
     * offer.
     */
    public void FillOfferwall()
    {
        icons = new Bitmap[offers.size()];
        texts = new String[offers.size()];
        rewards = new String[offers.size()];
        for (int i = 0; i < offers.size(); i++)
        {
            icons[i] = offers.get(i).icon;
            // Markup later rendered by Html.fromHtml in CustomList: bold name above small message
            // text.
            texts[i] = "<b>" + offers.get(i).name + "</b><br /><small>" + offers.get(i).message + "</small>";
            rewards[i] = "<b>" + offers.get(i).reward + "</b><br /><small>Points</small>";
        }

        CustomList adapter = new
                CustomList(Offerwall.this, texts, icons, rewards);
        list = findViewById(R.id.list);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Installation is checked again at tap time, since the app may have been installed
                // after the list loaded.
                if (!isPackageInstalled(offers.get(position).pckg))
                {
                    // justClicked blocks further taps until the repeating task clears it, at most
                    // about one interval later.
                    if (!justClicked) {
                        justClicked = true;
                        new ClickOnOffer().execute("" + position);
                    }
                }
                else
                    Toast.makeText(ctx, "Already installed.", Toast.LENGTH_SHORT).show();

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading Offerwall...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(false);
        // The dialog cannot be cancelled by the user, so it stays up until one of the network
        // paths dismisses it.
        mProgressDialog.show();

        // ANDROID_ID is the device identifier posted with every request.
        deviceID = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        packageName = getApplicationContext().getPackageName();

        SharedPreferences MyPreference = ctx.getSharedPreferences("data", MODE_PRIVATE);
        String cc = MyPreference.getString("countryCode", "");
        // The location lookup runs only while no code is stored; later launches reuse the cached
        // code and go straight to GetOffers.
        if (cc.isEmpty()) {
            new GetLocation().execute();
        }
        else {
            location = MyPreference.getString("countryCode", "");
            new GetOffers().execute();
        }


        // The tasks started above deliver results later on the main thread, after onCreate
        // returns, so this layout is in place when FillOfferwall looks up the list.
        setContentView(R.layout.offerwall);

        if (appsToCheck == null) {
            appsToCheck = new ArrayList<>();
        }

        // Runs the check immediately and then every INTERVAL ms until onDestroy removes the
        // callback.
        startRepeatingTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending callback ends the self-rescheduling loop so it no longer runs
        // against a closed activity.
        stopRepeatingTask();
    }

    /**
     * Fetches a JSON country lookup and, when its status is success, caches countryCode; every
     * parsed or unparsable reply still moves on to GetOffers.
     */
    class GetLocation extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            String result = "";
            HttpURLConnection conn = null;
            try {

                URL url = new URL("http://ip-api.com/json");
                conn = (HttpURLConnection) url.openConnection();

                InputStream in = conn.getInputStream();
                // Bytes are read one at a time and cast to char, so only single-byte characters
                // arrive unchanged.
                int data = in.read();
                while (data != -1) {
                    result = result + (char) data;
                    data = in.read();
                }
                in.close();
                conn.disconnect();
            } catch (MalformedURLException e) {
                mProgressDialog.dismiss();
                // On failure the returned text is a message, not JSON, so onPostExecute takes the
                // JSONException branch, shows code 423 and still requests offers.
                result = "Something went wrong. If error remains, please contact us with details.";
            } catch (IOException e) {
                mProgressDialog.dismiss();
                result = "Please check your internet connection. If error remains, please contact us with details.";
            } finally {
                if (conn != null) conn.disconnect();
            }
            return result;
        }

        protected void onPostExecute(String result) {
            // A body of exactly "0" or "1" ends the flow with a no-offers toast instead of being
            // parsed.
            if (!result.equals("0") && !result.equals("1"))
                try {
                    JSONObject locationJSON = new JSONObject(result);
                    if (locationJSON.getString("status").equals("success"))
                    {
                        location = locationJSON.getString("countryCode");
                        SharedPreferences MyPreference = ctx.getSharedPreferences("data", MODE_PRIVATE);
                        SharedPreferences.Editor editor = MyPreference.edit();
                        editor.putString("countryCode", location);
                        // commit writes synchronously, so the code is stored before this task
                        // starts GetOffers.
                        editor.commit();

                        new GetOffers().execute();
                    }
                    else
                    {
                        new GetOffers().execute();
                    }
                }
                catch (JSONException e) {
                    mProgressDialog.dismiss();
                    Toast.makeText(ctx, "Error: Code 423", Toast.LENGTH_LONG).show();
                    new GetOffers().execute();
                }
            else
                {
                mProgressDialog.dismiss();
                Toast.makeText(ctx, "No offers are available now.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts form fields to the offers endpoint and turns the JSON array reply into the sorted
     * offers list.
     */
    class GetOffers extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            String result = "";
            HttpURLConnection conn = null;
            try {

                URL url = new URL("https://api.example/torvavio/getOffers.php");
                // location is empty when no country was resolved, which sends an empty country
                // field.
                String post = "&hash=HASH_PLACEHOLDER&deviceID=" + deviceID  + "&appID=" + developerID + "&package=" + packageName + "&country=" + location;
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(post.getBytes());
                os.flush();
                os.close();
                // This reply is decoded as UTF-8, unlike the other requests, which cast raw bytes
                // to chars.
                InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
                int data = in.read();
                while (data != -1) {
                    result = result + (char) data;
                    data = in.read();
                }
                in.close();
                conn.disconnect();
            } catch (MalformedURLException e) {
                mProgressDialog.dismiss();
                result = "Something went wrong. If error remains, please contact us with details.";
            } catch (IOException e) {
                mProgressDialog.dismiss();
                result = "Please check your internet connection. If error remains, please contact us with details.";
            } finally {
                if (conn != null) conn.disconnect();
            }
            return result;
        }

        protected void onPostExecute(String result) {
            if (!result.equals("0") && !result.equals("1"))
                try {
                    JSONArray offersJSONArray = new JSONArray(result);

                    offers = new ArrayList<>();
                    for(int i = 0; i < offersJSONArray.length(); i++){
                        JSONObject jObject = offersJSONArray.getJSONObject(i);
                        // Offers for apps already on the device are skipped, so every position in
                        // offers refers to an app not installed when the list was built.
                        if (!isPackageInstalled(jObject.getString("package"))) {
                            Offer off = new Offer();
                            off.id = jObject.getString("oid");
                            off.iconURL = jObject.getString("icon");
                            off.name = jObject.getString("name");
                            off.pckg = jObject.getString("package");
                            // A missing key makes getString or getInt throw, sending the whole
                            // reply to the code 123 branch.
                            off.reward = jObject.getInt("reward");
                            off.message = jObject.getString("message");
                            off.link = jObject.getString("link");
                            offers.add(off);
                        }
                    }

                    // Bubble sort by reward, highest first, using size-1 passes; ties keep their
                    // order because only a strictly lower reward swaps. E.g. [10, 50, 30] becomes
                    // [50, 10, 30] and then [50, 30, 10] within the first pass, as 10 moves right
                    // past both.
                    for (int pass = 1; pass < offers.size(); pass++) {
                        for (int i = 0; i < offers.size() - 1; i++) {
                            if (offers.get(i).reward < offers.get(i + 1).reward) {
                                Offer temp = offers.get(i);
                                offers.set(i, offers.get(i + 1));
                                offers.set(i + 1, temp);
                            }
                        }
                    }

                    // Icons are fetched only when some offer remains; otherwise a toast is shown
                    // and the dialog dismissed.
                    if (offers.size() > 0)
                        DownloadImages();
                    else if (result.equals("0")) {
                        Toast.makeText(ctx, "No offers are available now.", Toast.LENGTH_LONG).show();
                        mProgressDialog.dismiss();
                    }
                    else if (result.equals("1")) {
                        Toast.makeText(ctx, "Wrong Developer ID", Toast.LENGTH_LONG).show();
                        mProgressDialog.dismiss();
                    }
                    else {
                        Toast.makeText(ctx, "No offers are available now.", Toast.LENGTH_LONG).show();
                        mProgressDialog.dismiss();
                    }
                }
                catch (JSONException e) {
                    mProgressDialog.dismiss();
                    Toast.makeText(ctx, "Error: Code 123", Toast.LENGTH_LONG).show();
                }
            else
            {
                mProgressDialog.dismiss();
                // The outer check routes "1" and "0" here: "1" means the developer ID was
                // rejected, and "0" means there are no offers.
                Toast.makeText(ctx, result.equals("1") ? "Wrong Developer ID" : "No offers are available now.", Toast.LENGTH_LONG).show();
            }
        }
    }

    ListView list;

    /**
     * Downloads and decodes one icon and stores it by index. A failed download yields a null
     * bitmap, but onPostExecute still calls DownloadedImage, so the chain always continues.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        int imageID = 0;
        @Override
        protected Bitmap doInBackground(String... args) {

            String imageURL = args[0];
            // The index is kept in the task so onPostExecute knows which offer receives the
            // bitmap.
            imageID = Integer.parseInt(args[1]);

            Bitmap bitmap = null;
            try {
                // Download Image from URL
                InputStream input = new URL(imageURL).openStream();
                // Decode Bitmap
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (Exception e) {
                mProgressDialog.dismiss();
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            offers.get(imageID).icon = result;
            DownloadedImage();
        }
    }

    /**
     * Reports an installed offer to the install endpoint and toasts the status from its JSON
     * reply: 2 and 5 have their own messages, and any other value is shown as an error code.
     */
    class Install extends AsyncTask<String, String, String> {
        String pckg = "";
        @Override
        protected String doInBackground(String... args) {
            String result = "";
            pckg = args[1];
            HttpURLConnection conn = null;
            try {

                URL url = new URL("https://api.example/torvavio/install.php");
                // Carries the user ID set by Open, along with the offer ID passed as the first
                // argument.
                String post = "&hash=HASH_PLACEHOLDER&appID=" + developerID  + "&deviceID=" + deviceID + "&package=" + packageName + "&userID=" + userID + "&offerID=" + args[0];
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(post.getBytes());
                os.flush();
                os.close();
                InputStream in = conn.getInputStream();
                int data = in.read();
                while (data != -1) {
                    result = result + (char) data;
                    data = in.read();
                }
                in.close();
                conn.disconnect();
            } catch (MalformedURLException e) {
                mProgressDialog.dismiss();
                result = "Something went wrong. If error remains, please contact us with details.";
            } catch (IOException e) {
                mProgressDialog.dismiss();
                result = "Please check your internet connection. If error remains, please contact us with details.";
            } finally {
                if (conn != null) conn.disconnect();
            }
            return result;
        }

        protected void onPostExecute(String result) {
            // Prior to this comment block, doInBackground() has finished and result was returned
            try {
                // A network failure returns plain text, which fails to parse here and shows code
                // 124.
                JSONObject jObject = new JSONObject(result);
                int status = jObject.getInt("status");

                if (status == 2) {
                    Toast.makeText(ctx, "App installed.", Toast.LENGTH_SHORT).show();
                } else if (status == 5) {
                    Toast.makeText(ctx, "App has been already installed.", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(ctx, "Something went wrong. Error code :" + status, Toast.LENGTH_SHORT).show();
                }

            }
            catch (JSONException e) {
                mProgressDialog.dismiss();
                Toast.makeText(ctx, "ERROR: CODE 124", Toast.LENGTH_LONG).show();
            }
        }
    }

    boolean justClicked = false;
    /**
     * Records a click for one offer; when the reply status is 2 and the offer names a package, it
     * queues the position for install checks and opens the offer link.
     */
    class ClickOnOffer extends AsyncTask<String, String, String> {
        String pckg = "";
        String link = "";
        int position = 0;
        @Override
        protected String doInBackground(String... args) {
            String result = "";
            // Package and link are copied into fields so onPostExecute can use them after the
            // request.
            position = Integer.parseInt(args[0]);
            pckg = offers.get(position).pckg;
            link = offers.get(position).link;
            HttpURLConnection conn = null;
            try {

                URL url = new URL("https://api.example/torvavio/click.php");
                String post = "&hash=HASH_PLACEHOLDER&appID=" + developerID  + "&deviceID=" + deviceID + "&package=" + packageName + "&userID=" + userID + "&offerID=" + offers.get(position).id;
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(post.getBytes());
                os.flush();
                os.close();
                InputStream in = conn.getInputStream();
                int data = in.read();
                while (data != -1) {
                    result = result + (char) data;
                    data = in.read();
                }
                in.close();
                conn.disconnect();
            } catch (MalformedURLException e) {
                mProgressDialog.dismiss();
                result = "Something went wrong. If error remains, please contact us with details.";
            } catch (IOException e) {
                mProgressDialog.dismiss();
                result = "Please check your internet connection. If error remains, please contact us with details.";
            } finally {
                if (conn != null) conn.disconnect();
            }
            return result;
        }

        protected void onPostExecute(String result) {
            // Prior to this comment block, doInBackground() has finished and result was returned
            try {
                JSONObject jObject = new JSONObject(result);
                int status = jObject.getInt("status");

                if (status == 2)
                {
                    if (!pckg.isEmpty()) {
                        // Queued so the repeating check can report the install once the package
                        // appears on the device.
                        appsToCheck.add(position);
                        // ACTION_VIEW with the offer link hands the user to whatever app handles
                        // that URI.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(browserIntent);
                    }
                }
                else {
                    mProgressDialog.dismiss();
                    Toast.makeText(ctx, "ERROR: CODE + 20" + status, Toast.LENGTH_SHORT).show();
                }

            }
            catch (JSONException e) {
                mProgressDialog.dismiss();
                Toast.makeText(ctx, "ERROR: CODE 122", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Milliseconds between install checks, which is also the longest a tap stays blocked by
     * justClicked.
     */
    private static final int INTERVAL = 2000;
    /**
     * Created on the main thread, so the task and CheckInstalledApps run on it.
     */
    Handler mHandler = new Handler();

    /**
     * Each run checks installs, re-enables taps and schedules itself again.
     */
    Runnable mHandlerTask = new Runnable()
    {
        @Override
        public void run() {
            CheckInstalledApps();
            // Clearing the flag lets the next tap through, so repeated taps within one interval
            // send only one click.
            justClicked = false;
            mHandler.postDelayed(mHandlerTask, INTERVAL);
        }
    };

    void startRepeatingTask()
    {
        // The first run happens synchronously inside onCreate; later runs come from postDelayed.
        mHandlerTask.run();
    }

    void stopRepeatingTask()
    {
        mHandler.removeCallbacks(mHandlerTask);
    }
}
