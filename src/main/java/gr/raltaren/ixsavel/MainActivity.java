/*
 * Runs the app's main screen: a drawer menu whose entries swap page fragments into one frame, a
 * title bar with a sliding back button, and a pre-warmed Flutter engine that talks to Dart over
 * method channels. onCreate warms the engine, works out the registration year, opens the database,
 * reads the stored identity and keys through checkLogin, starts Firebase messaging and then picks
 * the first page from the unlock state and the launch intent. loadPage swaps the fragment in after
 * 300 ms and refreshes data after 1000 ms; fragments call back into the activity for help screens,
 * phone calls, location sharing and billing. State is shared through static fields and through the
 * activity's private preferences, keyed per year as "activKey_<year>" and "turtledoveKey_<year>".
 * Back presses and permission results go to whichever fragment is tagged "MAIN".
 */
package gr.raltaren.ixsavel;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

public class MainActivity extends FragmentActivity {

    public static int VERSION = 231101;

    /**
     * True when an activation key for reg_year is stored; checkLogin sets it and
     * displayActivationError clears it. It decides whether the map or the registration page opens
     * first.
     */
    public boolean unlocked = false;
    /**
     * A value of "-" means no key. deepLinkRegKey is assigned only from the "key" query parameter
     * of a VIEW intent; being static, it otherwise keeps its earlier value, which is null at
     * first.
     */
    public static String UAID, activkey, turtledovekey, deepLinkRegKey;
    /**
     * IAP_year is always the current year plus one, while reg_year moves to the next year only
     * from August on, so the two differ before August and match after.
     */
    public static int reg_year, IAP_year;
    /**
     * Filled in asynchronously by the token listener in initFirebase, so it is null until that
     * listener runs, and updateData can pass null to DataUpdater if it runs first.
     */
    public static String FCMToken;

    /**
     * Created at most once, in updateData, and only for an in-app activation; completeIAB uses it
     * without a null check.
     */
    public static IAB iab;

    /**
     * Makes loadPage rebuild a page even when it is already selected; set when a fragment commit
     * threw IllegalStateException.
     */
    public boolean reloadPage;

    /**
     * Page indices passed to loadPage, matching its switch and the MenuAdapter3 title array.
     */
    public static int mapIdx = 1;
    public static int turtledoveIdx = 2;
    public static int newsIdx = 7;

    /**
     * Index of the page last requested from loadPage; -1 until the first load.
     */
    int selPage = -1;

    /**
     * Static so that a new instance of the activity can destroy the engine created by the previous
     * one.
     */
    static FlutterEngine flutterEngine;

    /**
     * Whether the left title-bar button acts as a back button; Dart toggles it through the
     * backButton channel.
     */
    static boolean isBack = false;

    static SQLiteDatabase db;

    /**
     * Request codes that Android passes back to onRequestPermissionsResult, where they select the
     * action to resume.
     */
    static int PERM_ACCESS_FINE_LOCATION = 123, PERM_CALL_PHONE = 124,PERM_CAMERA = 126, PERM_READ_CONTACTS = 127;
    /**
     * Trimmed number kept while CALL_PHONE permission is being requested, so the call can be
     * placed once it is granted.
     */
    String lastPhoneCall = "";

    /**
     * App-indexing client built at the end of onCreate and connected only between onStart and
     * onStop.
     */
    private GoogleApiClient client;

    /**
     * Handlers from the latest loadPage; the next loadPage cancels their pending posts, so a quick
     * second selection neither swaps in the older page nor runs a second refresh.
     */
    public Handler h300;
    public Handler h1000;



    /**
     * Needs flutterEngine, so warmUpFlutter must run first; a null key throws here.
     */
    public void setTurtleDoveKey(String key) {
        // "==" works as a sentinel that resends the stored key without replacing it, so
        // setTurtleDoveKey("==") pushes the current turtledovekey to Dart again.
        if (!key.equals("=="))
            turtledovekey = key;

        // Nothing is sent while the key is "-". Otherwise the key itself is the method name of the
        // call, and no arguments are passed.
        if (!turtledovekey.equals("-")) {
            MethodChannel turtleDoveKeyChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "ixsavel.gr/turtleDoveKey");
            turtleDoveKeyChannel.invokeMethod(turtledovekey, null);
        }
    }

    /**
     * Creates a fresh engine, starts the default Dart entrypoint, registers the back-button
     * handler and caches the engine under "ixsavel_engine_id" so Flutter views can reuse it. It
     * must run before setTurtleDoveKey, which reads the static engine.
     */
    public void warmUpFlutter() {
        // Instantiate a FlutterEngine; the one an earlier instance of the activity made is destroyed.
        if (flutterEngine != null) flutterEngine.destroy();
        flutterEngine = new FlutterEngine(this);

        // Start executing Dart code to pre-warm the FlutterEngine.
        flutterEngine.getDartExecutor().executeDartEntrypoint(
                DartExecutor.DartEntrypoint.createDefault()
        );

        // Dart calls the method "on" to show the back button; any other method name hides it. The
        // handler never answers through result.
        MethodChannel backButtonChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "ixsavel.gr/backButton");
        backButtonChannel.setMethodCallHandler(
                (call, result) -> {
                    // Note: this method is invoked on the main thread.
                    switchBackButton(call.method.equals("on"));
                }
        );


        // Cache the FlutterEngine to be used by FlutterActivity or FlutterFragment.
        FlutterEngineCache.getInstance().put("ixsavel_engine_id", flutterEngine);

        // Sends a pop-route message to the Dart side.
        flutterEngine.getNavigationChannel().popRoute();
    }


    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View v = activity.getCurrentFocus();
        // With nothing focused there is no window token to use, so the keyboard is left as it is.
        if (v != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * Reads a raw resource line by line and joins the lines with no separator, so a file holding
     * "a", then "b" on the next line, gives "ab". If an IOException occurs, the text read up to
     * that point is returned.
     */
    public static String LoadText(int resourceID, Context activOrCtx){
        InputStream iS = activOrCtx.getResources().openRawResource(resourceID);
        // No charset is given, so the platform default decodes the bytes.
        BufferedReader bR = new BufferedReader(new InputStreamReader( iS ));
        String line;
        String result="";
        try {
            while (( line = bR.readLine()) != null ) { result += line; }
            iS.close();
            bR.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Slides the left button a quarter of its width to the right when on, and back to 0 when off;
     * a button 96 px wide moves 24 px. onDrawerSlide uses the same offset while the drawer moves.
     */
    public void switchBackButton(Boolean on) {
        isBack = on;
        View v = findViewById(R.id.leftbutton);
        int pos =  (on)?v.getWidth()/4 : 0;
        v.animate().translationX(pos).start();
    }


    /**
     * Returns the new fragment before it is attached, because the swap is posted 300 ms later.
     * This lets a caller set fields on the fragment first, as sendLocation does. Returns null when
     * that page is already shown and no reload is pending.
     */
    protected Fragment loadPage(int pageIdx) {
        // Picking the page that is already shown only closes the drawer.
        if (selPage == pageIdx && !reloadPage) {
            DrawerLayout d = findViewById(R.id.drawer_layout);
            d.closeDrawer(Gravity.START, true);
            return null;
        }
        // Cancels the swap and refresh still pending from an earlier call, so only the latest
        // choice takes effect.
        if (h300 != null) h300.removeCallbacksAndMessages(null);
        if (h1000 != null) h1000.removeCallbacksAndMessages(null);

        // Each new page starts at its root, so the back button is reset.
        switchBackButton(false);

        ParentFragment page;
        switch (pageIdx) {
            case 0:  page = registerFragmentWithFallBack(); break;
            case 1:  page = new RestrAreasFragment(); break;
            case 2:  page = new TurtledoveFragment(); break;
            case 3:  page = new DoglistFragment(); break;
            case 4:  page = new MapPOIsFragment(); break;
            case 5:  page = new RedButtonFragment(); break;
            case 6:  page = new LogbookFragment(); break;
            case 7:  page = new AnnouncFragment(); break;
            case 8:  page = new RythmFragment(); break;
            case 9:  page = new NewsFragment(); break;
            case 10: page = new InfoFragment(); break;
            default: page = new EmptyFragment(); break;
        }

        // Set before the fragment is added, so it can already call back into the activity while it
        // starts up.
        page.activity = this;

        // swap in the new page after a short delay
        h300 = new Handler();
        // The handler posts to the looper of the thread that created it, which here is the main
        // thread, as fragment transactions need.
        h300.postDelayed(new Runnable(){
            public void run(){
                try {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    // Detaches the current page before it is replaced under the same tag, so
                    // lookups by "MAIN" find only the new page.
                    if (fm.findFragmentByTag("MAIN") != null) ft.detach(fm.findFragmentByTag("MAIN"));
                    ft.replace(R.id.main_frame, page, "MAIN");
                    ft.commit();

                    reloadPage = false;
                }catch (IllegalStateException e) {
                    reloadPage = true;
                    Log.e("Ixsavel Exception", "IllegalStateException on loadPage");
                }
            }
        }, 300);

        // load data after the page has been swapped in
        h1000 = new Handler();
        // Data is refreshed after the swap; updateData does nothing unless DataUpdater.loaded has
        // been reset.
        h1000.postDelayed(new Runnable(){
            public void run(){
                updateData();
            }
        }, 1000);


        // Set right away, not when the swap runs, so choosing the same page again within the 300
        // ms is ignored.
        selPage = pageIdx;
        // The content frame is set fully transparent while the page change is pending.
        findViewById(R.id.main_frame).setAlpha(0);

        ((TextView)findViewById(R.id.action_bar_title)).setText(MenuAdapter3.titles[pageIdx].replace("\n", " "));

        // The drawer closes on every real page change.
        DrawerLayout d = findViewById(R.id.drawer_layout);
        d.closeDrawer(Gravity.START, true);

        return page;
    }

    private ParentFragment registerFragmentWithFallBack() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // The flag is written before RegisterFragment is returned and RegisterFragment clears it once
        // it is up, so it stays only after a crash; then every later visit gets RegisterFragment_noscan.
        if (sharedPref.contains("registrationFragmentCrashed"))
            return new RegisterFragment_noscan();
        // commit() writes synchronously, so the flag is already on disk before RegisterFragment
        // runs and could crash; apply() would not promise that.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("registrationFragmentCrashed", "1");
        editor.commit();
        return new RegisterFragment();
    }


    /**
     * Opens HelpActivity for the given ID unless "display_help_<id>" is "ok" in the
     * "gr.raltaren.ixsavel" preferences file. That is a different store from the getPreferences
     * store used elsewhere in this class.
     */
    public void displayHelp(int helpID) {
        SharedPreferences sharedPref = this.getSharedPreferences("gr.raltaren.ixsavel", Context.MODE_PRIVATE);
        if (sharedPref.getString("display_help_" + helpID, "-").equals("ok"))
            return;
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("HELP_ID", helpID);
        startActivity(intent);
    }


    /**
     * Locks the app, deletes this year's activation key, returns to the registration page, rebinds
     * the menu list and shows msg without its first six characters. For example, "abcdefNo key"
     * shows "No key". A message shorter than six characters throws.
     */
    public void displayActivationError(String msg) {
        unlocked = false;

        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("activKey_"+reg_year);
        editor.commit();

        loadPage(0);
        RecyclerView mMenuView = findViewById(R.id.menu_view);
        mMenuView.getAdapter().notifyDataSetChanged();

        new AlertDialog.Builder(this, R.style.IxsavelAlert)
                .setTitle("Πρόβλημα κατά την ενεργοποίηση.")
                .setMessage(msg.substring(6))
                .setPositiveButton(
                        "ΟΚ",
                        new DialogInterface.OnClickListener() {
                            // Empty listener: the button only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
    }


    /**
     * Shows msg without its first seven characters. Dismissing the dialog in any way, whether by
     * the button, back or a tap outside, then opens the app's store page through a market: URI.
     */
    public void displayUpdateWarning(String msg) {
        new AlertDialog.Builder(this, R.style.IxsavelAlert)
                .setTitle("Βρέθηκε νέα έκδοση.")
                .setMessage(msg.substring(7))
                .setPositiveButton(
                        "ΟΚ",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=gr.raltaren.ixsavel"));
                                startActivity(intent);
                            }
                }).show();
    }



    /**
     * Loads the identity and keys into the static fields and sets unlocked. Call it again after
     * keys change so that the next updateData picks them up.
     */
    public void checkLogin() {
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);

        UAID = sharedPref.getString("UAID", "?");
        // The default "?" and any stored ID shorter than 10 characters are replaced by a random
        // UUID of 36 characters. That UUID is then stored, so it is created only once.
        if (UAID.length()<10) {
            UAID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("UAID", UAID);
            editor.commit();
        }

        // Keys are looked up under the registration year, so a key stored for an earlier year no
        // longer unlocks the app after the year rolls over.
        activkey =       sharedPref.getString("activKey_"+reg_year, "-");
        setTurtleDoveKey(sharedPref.getString("turtledoveKey_"+reg_year, "-"));

        // the user has a 2022 activation key but no 2022 turtledove key
        String activkey22 = sharedPref.getString("activKey_"+2022, "-");
        String turtledovekey22 = sharedPref.getString("turtledoveKey_"+2022, "-");
        // This block runs only when a 2022 activation key exists that starts with neither "R" nor
        // "inapp_", and no 2022 turtledove key is stored.
        if (turtledovekey22.equals("-") && !activkey22.equals("-") && !activkey22.startsWith("R") && !activkey22.startsWith("inapp_")) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("turtledoveKey_" + 2022, turtledovekey22);

            if (activkey == activkey22 ) {
                setTurtleDoveKey( activkey);
                editor.putString("turtledoveKey_" + reg_year, turtledovekey);
            }
            editor.commit();
        }

        // unlocked follows only whether an activation key for reg_year exists.
        unlocked = !activkey.equals("-");
        // Resetting the flag lets the next updateData contact DataUpdater again with the keys just
        // read.
        DataUpdater.loaded = false;
    }


    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Κυνηγετικά νέα και ανακοινώσεις";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("ixsavel_news", name, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }



    /**
     * Runs only while DataUpdater.loaded is false. The flag is set before the check starts, so the
     * refresh that each loadPage schedules does not start a second one until checkLogin or
     * onCreate resets it.
     */
    public void updateData() {
        if (!DataUpdater.loaded) {
            DataUpdater.loaded = true;
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            // Reread from preferences so that a key stored since checkLogin, for example by a
            // registration, is used.
            activkey = sharedPref.getString("activKey_"+reg_year, "-");

            new DataUpdater(this, activkey, UAID, FCMToken).check();

            // Only in-app purchases need billing, set up once (a new one would complete the
            // registration again); iab stays null otherwise.
            if (activkey.equals("inapp_Purchase") && iab == null){
                iab = new IAB();
                iab.init(this);
            }

        }
    }


    /**
     * The token arrives asynchronously; the listener stores it in FCMToken and then calls
     * callHTTP.setToken. Topic subscriptions and the notification channel are set up on each
     * onCreate.
     */
    protected void initFirebase() {
        FirebaseApp.initializeApp(this);

        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.getToken().addOnSuccessListener(token -> {
            FCMToken = token;
            Log.e("FCMToken",token);
            callHTTP.setToken();
        });

        messaging.subscribeToTopic("allDevices");
        messaging.subscribeToTopic("AndroidDevices");
        Log.e("FCMTopic","Subscribed to topic allDevices");
        createNotificationChannel();
    }



    /**
     * Order matters: the engine must exist before checkLogin sends the turtledove key, and the
     * keys and unlock state must be read before the start page is chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must exist before warmUpFlutter and checkLogin, which touch views and the
        // engine.
        setContentView(R.layout.activity_main);
        warmUpFlutter();
        reloadPage = false;

        reg_year = Calendar.getInstance().get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so July (6) keeps the current year and August (7) onward
        // gives the next one.
        if (Calendar.getInstance().get(Calendar.MONTH)>6) reg_year++;

        IAP_year = Calendar.getInstance().get(Calendar.YEAR)+1;

        db mydb = new db(this);
        db = mydb.getReadableDatabase();

        DataUpdater.loaded = false;

        checkLogin();

        initFirebase();



        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // A transparent scrim leaves the content behind the open drawer undimmed.
        drawer.setScrimColor(getResources().getColor(android.R.color.transparent));

        ImageButton imageButtonBack = findViewById(R.id.leftbutton);
        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button does nothing until back mode has been switched on.
                if (isBack) {
                    backPressed();

                }
            }
        });

        ImageButton imageButton = findViewById(R.id.rightbutton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawerLayout)findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
            }
        });


        // slide the back button and fade the titles along with the drawer
        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override public void onDrawerStateChanged(int newState) {}
            @Override public void onDrawerOpened(View drawerView) {}
            @Override public void onDrawerClosed(View drawerView) {}
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                View v = findViewById(R.id.leftbutton);
                // slideOffset grows from 0 (closed) to 1 (open), so the back button slides home as
                // the drawer opens. Integer division comes first: a width of 98 gives 24, and 24 *
                // 0.5 = 12 px at half open.
                float xpos = (isBack)? v.getWidth()/4 * (1-slideOffset) :  0 ;
                v.setTranslationX(xpos);

                // The page title fades out while the app title fades in, in step with the drawer.
                findViewById(R.id.action_bar_title).setAlpha(1-slideOffset);
                findViewById(R.id.action_bar_ixsavel).setAlpha(slideOffset);
            }});

        View mSlidingView = findViewById(R.id.nav_view);
        DisplayMetrics metrics = new DisplayMetrics();

        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The drawer is stretched to the full screen width in pixels.
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mSlidingView.getLayoutParams();
        params.width = metrics.widthPixels;
        mSlidingView.setLayoutParams(params);

        RecyclerView mMenuView = findViewById(R.id.menu_view);
        MenuAdapter3 adapter = new MenuAdapter3(this);

        // A one-column grid, so menu entries stack like a list.
        GridLayoutManager lLayout = new GridLayoutManager(this, 1);
        mMenuView.setLayoutManager(lLayout);

        mMenuView.setAdapter(adapter);

        // deep link: read the registration key from the "key" query parameter
        Intent intent = getIntent();
        String action = intent.getAction();

        // Objects.equals also handles an intent with no action.
        if (Objects.equals(action, Intent.ACTION_VIEW)) {
            Uri data = intent.getData();
            // A VIEW intent without data or without a "key" parameter leaves no key.
            if (data != null) deepLinkRegKey = data.getQueryParameter("key");
        }

        // Default startup page: registration page or map
        int pageIdx2Load = (unlocked) ? mapIdx : 0;
        // Start-page priority: an unlocked user gets the map, a locked user with a turtledove key
        // gets the turtledove page, and everyone else gets registration. A news_id extra then
        // overrides that, and a VIEW deep link overrides everything, so a locked user opened from
        // a link lands on page 0.
        if (!unlocked && !turtledovekey.equals("-")) pageIdx2Load = turtledoveIdx;

        //allow deep link to news
        String news_id = getIntent().getStringExtra("news_id");
        if( news_id != null) pageIdx2Load = newsIdx;

        // a deep link opens the registration page
        if (Objects.equals(action, Intent.ACTION_VIEW)) pageIdx2Load = 0;

        loadPage(pageIdx2Load);




        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        super.onCreate(savedInstanceState);
    }



    /**
     * Lets the current MAIN fragment handle back and returns true when it did. The result is false
     * for any other fragment type, or when there is no fragment.
     */
    public boolean backPressed() {
        boolean completed = false;
        Fragment f = getSupportFragmentManager().findFragmentByTag("MAIN");
        if (f instanceof MapPOIsFragment) completed = ((MapPOIsFragment) f).backPressed();
        if (f instanceof LogbookFragment) completed = ((LogbookFragment) f).backPressed();
        if (f instanceof RedButtonFragment) completed = ((RedButtonFragment) f).backPressed();
        if (f instanceof RegisterFragment) completed = ((RegisterFragment) f).backPressed();
        if (f instanceof RegisterFragment_noscan) completed = ((RegisterFragment_noscan) f).backPressed();
        if (f instanceof NewsFragment) completed = ((NewsFragment) f).backPressed();
        if (f instanceof DoglistFragment) completed = ((DoglistFragment) f).backPressed();
        return completed;
    }


    /**
     * Normally this only closes the drawer, because selPage is already shown. It rebuilds the page
     * when a commit failed and set reloadPage.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadPage(selPage);
    }

    @Override
    public void onBackPressed() {
        // A fragment gets the first chance at back. Next, an open drawer falls to the default
        // handling; otherwise the drawer opens, so back at a page's root shows the menu.
        if (backPressed())  return;
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            super.onBackPressed();
        }else {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        }
    }



    public Action getIndexApiAction() {
        Thing object = new Thing.Builder().setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]")).build();
        return new Action.Builder(Action.TYPE_VIEW).setObject(object).setActionStatus(Action.STATUS_TYPE_COMPLETED).build();
    }

    /**
     * The client is connected before indexing starts; onStop ends indexing in reverse order,
     * before disconnecting.
     */
    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    /**
     * Shows serviceName and mobilePhone, and dials phoneNo (trimmed) on confirmation. Without
     * CALL_PHONE permission, the number is kept and permission is requested; the call is then
     * placed in onRequestPermissionsResult.
     */
    public void callPhone(String serviceName, String mobilePhone, String phoneNo) {
        new AlertDialog.Builder(this, R.style.IxsavelAlert)
                .setTitle(serviceName)
                .setMessage(mobilePhone)
                .setPositiveButton(
                        "ΚΛΗΣΗ",
                        (dialog, which) -> {
                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                lastPhoneCall = phoneNo.trim();
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, PERM_CALL_PHONE);
                            }else {
                                String uri = "tel:" + phoneNo.trim() ;
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse(uri));
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(
                        "ΑΚΥΡΟ",
                        (dialog, which) -> {
                        }).show();
    }


    // call back after permission request
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which a cancelled request gives, is ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) return;
        Fragment f = getSupportFragmentManager().findFragmentByTag("MAIN");

        // Enables the my-location layer on whichever of the three map pages is current; other
        // pages are left as they are.
        if (requestCode == PERM_ACCESS_FINE_LOCATION && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (f instanceof RestrAreasFragment) ((RestrAreasFragment)f).mMap.setMyLocationEnabled(true);
            if (f instanceof MapPOIsFragment) ((MapPOIsFragment)f).mMap.setMyLocationEnabled(true);
            if (f instanceof LogbookFragment) ((LogbookFragment)f).mMap.setMyLocationEnabled(true);
        }

        if (requestCode == PERM_CALL_PHONE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String uri = "tel:" + lastPhoneCall;
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(uri));
            // Permission is checked again right before the call is placed.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                startActivity(intent);
        }

        // The scanner is set up and started only on RegisterFragment.
        if (requestCode == PERM_CAMERA && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (f instanceof RegisterFragment) {
                ((RegisterFragment)f).initScanner();
                ((RegisterFragment)f).startScanner();
            }

        }

    }


    /**
     * Offers SMS, e-mail, e-mail to a fixed address and a fourth, caller-dependent item. The
     * fourth label stays blank unless the caller is "restrAreas", or "poi" with the app unlocked.
     */
    public void sendLocation(LatLng ll, String caller) {
        CharSequence[] items =   {"με SMS", "μέσω e-Mail", "στο contact@mail.example",""};
        if (Objects.equals(caller, "restrAreas")) items[3] = "στα Σημεία μου";
        if (Objects.equals(caller, "poi") && unlocked) items[3] = "στις Ρυθμίσεις Κυνηγιού";

        new AlertDialog.Builder(this)
                .setTitle("Αποστολή Τοποθεσίας")
                .setItems(items, (dialog, which) -> {
                    String msg = "http://maps.google.com/?q=" + ll.latitude + "," + ll.longitude;

                    if (which == 0) {
                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                        smsIntent.putExtra("sms_body", msg);
                        startActivity(smsIntent);
                    }
                    // Item 1 leaves the recipient empty, and item 2 fills in the fixed address;
                    // the link is URI-encoded in the body.
                    if (which == 1 || which == 2) {
                        String sendmail = (which==2)?  "contact@mail.example" : "";
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+sendmail+"?body=" + Uri.encode(msg)));
                        try {
                            startActivity(Intent.createChooser(intent, "Send email..."));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Saves the point with a title holding today's date in dd/MM/yyyy form.
                    if (which == 3 && Objects.equals(caller, "restrAreas")) {
                        String SDF_FORMAT = "dd/MM/yyyy";
                        DateFormat sdf = new SimpleDateFormat(SDF_FORMAT);
                        String title = "Νέα Τοποθεσία (" + sdf.format(new Date()) + ")";
                        poi_data.addMyPOI(this,0, "3", title, ll.latitude, ll.longitude);
                        Toast.makeText(this, "Η τοποθεσία αποθηκεύτηκε στα σημεία μου με τίτλο: "+title, Toast.LENGTH_LONG).show();
                    }
                    if (which == 3 && Objects.equals(caller, "poi")) {
                        // Because loadPage returns the fragment before it is attached, the camera
                        // position set here is in place when the map builds. When the map page is
                        // already shown, loadPage returns null and the camera is not moved.
                        Fragment f = loadPage(mapIdx);
                        if (f instanceof RestrAreasFragment) {
                            ((RestrAreasFragment)f).initCameraPosition = CameraUpdateFactory.newLatLngZoom(ll,13.0f);
                        }
                    }

                })
                .setNegativeButton(
                        "ΑΚΥΡΟ",
                        (dialog, which) -> {
                        }).show();

    }

    /**
     * When the purchase check passes, it completes registration on the current register page with
     * "inapp_Purchase" for IAP_year. Otherwise it drops a cached in-app key for IAP_year. Before
     * August, when the two years differ, it also stores the in-app key for reg_year if the second
     * check passes.
     */
    public void completeIAB() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("MAIN");
        if (iab.isPurchased(true)) {
            if (f instanceof RegisterFragment) {
                ((RegisterFragment) f).scannedCode = "inapp_Purchase";
                ((RegisterFragment) f).cnfYear = "" + IAP_year;
                ((RegisterFragment) f).registrationCompleted();
            }
            if (f instanceof RegisterFragment_noscan) {
                ((RegisterFragment_noscan) f).scannedCode = "inapp_Purchase";
                ((RegisterFragment_noscan) f).cnfYear = "" + IAP_year;
                ((RegisterFragment_noscan) f).registrationCompleted();
            }
        } else {
            SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
            String activkey = sharedPref.getString("activKey_"+IAP_year, "-");
            if (activkey.equals("inapp_Purchase")) { // drop the cached in-app activation
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove("activKey_" + IAP_year);
                // apply() writes asynchronously; nothing in this method reads the key back.
                editor.apply();
            }

            if (IAP_year != reg_year && iab.isPurchased(false)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("activKey_" + reg_year, "inapp_Purchase");
                editor.apply();
            }
        }
    }

    /**
     * The Flutter engine is not destroyed here; the next warmUpFlutter destroys it.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Forwards the finished purchase to whichever register page is current, if any.
     */
    public void completeIABPurchase() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("MAIN");
        if (f instanceof RegisterFragment)  ((RegisterFragment)f).completeIABPurchase();
        if (f instanceof RegisterFragment_noscan) ((RegisterFragment_noscan)f).completeIABPurchase();
    }


}
