/*
 * Runs the camera screen: it reads its configuration from the launching intent, starts
 * recognition, and turns each recognition into tracked AR content, a full-screen video or a
 * browser page. searchResults is the hub: it reads the item's JSON from the last_p_data
 * preference, stores or updates EmotionLocal and Multicontent rows through DbHandler, wires click
 * actions on the AR contents and adds the item to DalteNixTracking. scan, cancel and clearTracking
 * are the shared reset steps used by lifecycle callbacks, the refresh button and the tracking-lost
 * timers. They coordinate through fields such as processing_recognition, last_ar_item,
 * last_permalink and restartTracking. Picker and capture results arrive in onActivityResult, which
 * hands uploads to AsynkTasksManager and then restarts recognition.
 */
package com.talrinia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltenix.CLog;
import com.daltenix.DalteNixActivity;
import com.daltenix.DalteNixCamera;
import com.daltenix.DalteNixCameraView;
import com.daltenix.DalteNixCloudRecognition;
import com.daltenix.DalteNixContent;
import com.daltenix.DalteNixContentBase;
import com.daltenix.DalteNixContentVideo;
import com.daltenix.DalteNixError;
import com.daltenix.DalteNixItem;
import com.daltenix.DalteNixItemAR;
import com.daltenix.DalteNixOnDeviceCollection;
import com.daltenix.DalteNixOnDeviceCollectionManager;
import com.daltenix.DalteNixResult;
import com.daltenix.CraftARSDK;
import com.daltenix.DalteNixSearchResponseHandler;
import com.daltenix.DalteNixTouchEventInterface;
import com.daltenix.DalteNixTracking;
import com.daltenix.ImageRecognition;
import com.daltenix.MyCRSConnect;
import com.talrinia.sdk.api.EmotionsAPI;
import com.talrinia.sdk.models.Emotion;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.ImageEmotion;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.AsynkTasksManager;
import com.talrinia.sdk.utils.CustomDialogs;
import com.talrinia.sdk.utils.DbHandler;
import com.talrinia.sdk.utils.ELog;
import com.talrinia.sdk.utils.SessionManagement;
import com.talrinia.sdk.utils.ShareHandler;
import com.talrinia.sdk.utils.UtilMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera activity that runs DalteNix cloud or on-device recognition, shows the recognized emotion's
 * AR video or link actions, and handles the pick and capture results started from here.
 */
public class EmotionsARCamera extends DalteNixActivity implements DalteNixSearchResponseHandler,
        ImageRecognition.SetCollectionListener,
        View.OnClickListener,
        Emotion.Listener,
        com.daltenix.DalteNixOnDeviceCollectionManager.AddCollectionListener {


    /**
     * TAG and tag hold the same text; both serve as log tags in this class.
     */
    public static final String TAG = "com.cb.emotions";
    /**
     * Intent extra keys read in onPostCreate. RECOGNITION_URL, SECURITY_TOKEN, TUTORIAL_CLASS,
     * SHOW_TARGET_TOAST, ONDEVICE_COLLECTION and APP_ID are read only when both COLLECTION_ID and
     * SECURITY_TOKEN are present. LINK_VIDEO and the button flags are read whenever extras exist.
     */
    public static final String ONDEVICE_COLLECTION = "com.talrinia.sdk.ONDEVICE_COLLECTION";
    public static final String APP_ID = "com.talrinia.sdk.APP_ID";
    public final static String LINK_VIDEO = "com.talrinia.sdk.LINK_VIDEO";
    /**
     * Used when no RECOGNITION_URL extra is given; server_url and the task base URLs are taken
     * from the text before its apiMobile segment.
     */
    static final String DEFAULT_RECOGNITION_URL = "https://emotions-api.example/apiMobile/v0/recognizeImage";
    // EXTRAS FOR VALUES
    public static final String RECOGNITION_URL = "com.talrinia.sdk.URL";
    public static final String SECURITY_TOKEN = "com.talrinia.sdk.SECURITY_TOKEN";
    public static final String TUTORIAL_CLASS = "com.talrinia.sdk.TUTORIAL_CLASS";
    public static final String SHOW_MENU_BUTTON = "com.talrinia.sdk.SHOW_MENU_BUTTON";
    public static final String SHOW_TUTORIAL_BUTTON = "com.talrinia.sdk.SHOW_TUTORIAL_BUTTON";
    public static final String SHOW_SELL_BUTTON = "com.talrinia.sdk.SHOW_SELL_BUTTON";
    public static final String COLLECTION_ID = "com.talrinia.sdk.COLLECTION_ID";
    public static final String SHOW_TARGET_TOAST = "com.talrinia.sdk.SHOW_TARGET_TOAST";
    //NO EXTRAS
    public static final boolean GOD_MODE = true;
    /**
     * Request codes matched in onActivityResult; a result with any other code only restarts
     * recognition.
     */
    public final static int VIDEO_PICK_REQUEST_CODE = 1052;
    public final static int IMAGE_PICK_REQUEST_CODE = 1051;
    public final static int IMAGE_PICK_UPLOADSAFE_REQUEST_CODE = 1054;
    public final static int IMAGE_CAPTURE_REQUEST_CODE = 1055;
    public final static int IMAGE_PICK_RECOGNIZE_REQUEST_CODE = 1053;
    public final static int IMAGE_PICK_MULTIPLE = 1062;
    public static final boolean SAVE_LOCAL = false;
    /**
     * searchResults deletes an old emotion only when more than this many are stored. With exactly
     * 100 rows no deletion happens, so the add that follows makes 101.
     */
    public static final int MAX_EMOTIONS_LOCAL = 100;
    public static final int MAX_UPLOAD_PIC_SIZE = 4;
    public static final int MAX_UPLOAD_VID_SIZE = 50;
    /**
     * ADD_CUSTOM_VIDEO and REQUEST_SELECT_VIDEO share the value 1, so onActivityResult cannot tell
     * them apart. Both go to recordVideoRequest, as does REQUEST_SELECT_VIDEO_OLD_API with 2.
     */
    public static int ADD_CUSTOM_VIDEO = 1;
    public static int REQUEST_SELECT_VIDEO = 1;
    public static int REQUEST_FULL_SCREEN = 10;
    public static int REQUEST_SELECT_VIDEO_OLD_API = 2;
    /**
     * Button states: scan sets mButtonState to STATE_SCANNING, and cancel and restart set it back
     * to STATE_START.
     */
    private static final int STATE_START = 0;
    private static final int STATE_SCANNING = 1;
    private static final int STATE_DONE = 2;
    public static final String tag = "com.cb.emotions";
    public static int VIDEO_CAPTURE_REQUEST_CODE = 1059;
    Typeface typeface = null;
    Activity activity;
    DalteNixCameraView cameraView;
    public String pathToVideoFile;
    String link_video = "";
    /**
     * Time in milliseconds of the latest trackingStarted callback.
     */
    public long last_recognition = 0L;
    public String MY_COLLECTION_TOKEN = "";
    public EmotionLocal currentEmotion;
    /**
     * Set on the first accepted recognition and reset to 0 when full-screen or browser-link mode
     * launches; the elapsed time it yields is only logged.
     */
    long app_start_time = 0L;
    /**
     * True when the ONDEVICE_COLLECTION extra asks for the bundled on-device collection. It turns
     * embed-custom search on and changes how clearTracking handles tracker items.
     */
    public boolean ondevice_collection = false;
    SharedPreferences sp;
    DalteNixCloudRecognition mCloudRecognition;
    CraftARSDK mCraftARSDK;
    private int mButtonState = STATE_START;
    Animation animationPadding = null;
    public DbHandler dbHandler = null;
    /**
     * JSON of the latest processed recognition; showToast reads owner, secure_code and eMotionId
     * from it.
     */
    private JSONObject currentData = null;
    /**
     * AR item currently added to the tracker; searchResults compares by reference to decide
     * whether a result brings a new item.
     */
    public DalteNixItemAR last_ar_item = null;
    /**
     * Video content of the current AR item, kept so it can be paused and stopped and its position
     * read when tracking is lost.
     */
    DalteNixContentVideo last_video_ref;
    DalteNixTracking mCatchoomTracking;
    private String recognitionURL = DEFAULT_RECOGNITION_URL;
    private String securityToken = "";
    private String tutorialClassName = "";
    private ImageView hideToast, viewedButton, tutorialButton;
    private RelativeLayout toast;
    private LinearLayout toastCode;
    private LinearLayout toastSendCode;
    private LinearLayout toastOwner;
    private LinearLayout toastChangeVideo;
    private LinearLayout toastAnotherCode;
    private EditText toastEditText;
    private TextView toastChangeVideoText;
    private TextView toastAnotherCodeText;
    /**
     * Base server URL for AsynkTasksManager calls; onPostCreate replaces it with the part of the
     * recognition URL before apiMobile when the required extras exist.
     */
    public String server_url = "http://192.168.2.102:3000/";
    DalteNixOnDeviceCollection ondeviceCollection;
    DalteNixCamera mCamera;
    /**
     * Re-entry guard for searchResults. It is set when a non-empty result is accepted and cleared
     * at the end of processing, on a null emotion, or by clearTracking.
     */
    boolean processing_recognition = false;
    long last_added = 0L;
    private boolean trackingEnabled = false;
    private boolean trackingLock = true;
    private LinkedList<Emotion> emotions = new LinkedList<Emotion>();
    /**
     * Blocks a second full-screen or browser-link launch for the same recognition; scan, onResume
     * and onActivityResult clear it.
     */
    boolean full_screen_launched = false;
    private boolean addMediaToMultiContent = false;
    private String multiEmotionPerma = "";

    public boolean scanning = false;
    /**
     * When true, onDestroy ends the whole process after the activity is destroyed.
     */
    boolean destroyActivity = false;
    boolean appIsTracking = false;
    /**
     * Stops showInputDialog from opening a second dialog; the dismiss listener clears it.
     */
    boolean showing_show_input_dialog = false;
    /**
     * Permalink of the last processed recognition. searchResults returns early on an equal value.
     * The refresh button and the toast send action set it to null so the same emotion passes
     * again.
     */
    public String last_permalink = "";
    DalteNixTracking.TrackingEventsHandler tracking_handler;
    String last_code = "";
    /**
     * Set by trackingLost and cleared by trackingStarted; the delayed runnables act only while it
     * is still true, that is, when the item was not found again in time.
     */
    private boolean restartTracking = true;
    /**
     * Number of trackingLost calls since the last 3-second cleanup timer was scheduled; only a
     * call that finds it at 0 schedules a new timer.
     */
    private int restartingCount = 0;
    /**
     * Video path and permalink of the latest recognition with a video, used by the 500 ms timer in
     * trackingLost to open full screen.
     */
    private String lastVideoPermalink = "";
    private String lastVideoPath = "";

    /**
     * Only logs; the finder is not restarted from here.
     */
    @Override
    public void searchFailed(DalteNixError error, int searchType) {
        ELog.d(tag, "search failed! " + error.getErrorMessage());
    }

    @Override
    public void collectionAdded(DalteNixOnDeviceCollection collection) {
        // Keeps the collection and, if the tracker already exists, adds its items and starts
        // tracking; otherwise loadCollection does it once the preview starts.
        ondeviceCollection = collection;
        Log.d(tag, "Collection ready for use. " + collection.getName());
        if (mCatchoomTracking != null) {
            loadCollection();
        }
    }

    /**
     * ondeviceCollection stays null, so a later loadCollection logs that and starts tracking with
     * no on-device items.
     */
    @Override
    public void addCollectionFailed(DalteNixError error) {
        Toast.makeText(getApplicationContext(), "AddCollection failed: " + error.getErrorMessage(), Toast.LENGTH_SHORT).show();
        Log.d(tag, "Error adding local collection: " + error.getErrorMessage());
    }

    @Override
    public void addCollectionProgress(float progress) {
        Log.d(tag, "addCollectionProgress "+progress);

    }


    /**
     * Runs the setup in this order: preferences, database, user id, extras, views and listeners,
     * then recognition. The extras must be parsed before scan runs, because the first scan builds
     * the recognition connection from recognitionURL and securityToken. The toast views must be
     * found before the showToast or hideToast call at the end, since both dereference them.
     */
    @Override
    public void onPostCreate() {

        //Lock orientation on portrait and keep the screen on
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //Setup logs


        Boolean shouldShowLogs = BuildConfig.DEBUG;
        // Library log levels follow the build type: all on in debug builds, all off otherwise.
        CLog.showVerboseLogs = shouldShowLogs.booleanValue();
        CLog.showDebugLogs = shouldShowLogs.booleanValue();
        CLog.showInfoLogs = shouldShowLogs.booleanValue();
        CLog.showWarningLogs = shouldShowLogs.booleanValue();
        CLog.showErrorLogs = shouldShowLogs.booleanValue();

        activity = this;
        sp = getSharedPreferences(activity);

        // Counts openings. The first creation only sets appOpened; each later one increments
        // timesOpened from a default of 1, so the second opening stores 2 and the third 3.
        if (sp.getBoolean("appOpened", false) == false) {
            sp.edit().putBoolean("appOpened", true).commit();
        } else {
            sp.edit().putInt("timesOpened", sp.getInt("timesOpened", 1) + 1).commit();
        }

//We prepare the DbHandler
        dbHandler = new DbHandler(this);
//We prepare typeface
        typeface = Typeface.createFromAsset(getAssets(), "proxima.otf");

//We register user if necessary
        registerNewUser(sp, activity);


        UtilMethods.checkAppDirExists();
//We reset 'view more' default parameters
        clearDefaults();

//We initialize the animation for the camera frame
        initializeAnimations();
        View mainLayout = (View) getLayoutInflater().inflate(R.layout.camera, null);
        setContentView(mainLayout);

// We keep the screen on
        mainLayout.setKeepScreenOn(true);

//We initialize the state
        mButtonState = STATE_START;

        // A target code from an earlier session is cleared on every creation, so only a code
        // entered now is used.
        sp.edit().putString("target_code", "").commit();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            link_video = extras.getString(LINK_VIDEO, "");
            // Both the collection id and the security token are required. When either is missing,
            // only an error is logged, and recognitionURL, securityToken and the other options
            // keep their defaults.
            if (extras.getString(COLLECTION_ID) == null) {
                Log.e("EmotionsARCamera", "There is no collection_id configured, please add it as extra when starting EmotionsARCamera");
            } else {
                if (extras.getString(SECURITY_TOKEN) == null) {
                    Log.e("EmotionsARCamera", "There is no security_token configured, please add it as extra when starting EmotionsARCamera");
                } else {
                    // point_collection is read back in onPreviewStarted to select the cloud
                    // collection. locked_collection makes onActivityResult choose the other upload
                    // task for picked or captured images.
                    sp.edit().putString("point_collection", extras.getString(COLLECTION_ID)).commit();
                    sp.edit().putBoolean("locked_collection", true).commit();
                    // Unfinished multi-upload state from an earlier run is reset here.
                    sp.edit().putString("currentCreationPerma", "").commit();
                    sp.edit().putBoolean("multi_upload", false).commit();
                    sp.edit().putBoolean("imageUploaded", false).commit();

                    if (extras.getString(RECOGNITION_URL, null) != null) {
                        recognitionURL = extras.getString(RECOGNITION_URL);
                    } else {
                        recognitionURL = DEFAULT_RECOGNITION_URL;
                    }
                    server_url = recognitionURL.split("apiMobile", 2)[0];
                    securityToken = extras.getString(SECURITY_TOKEN);
                    tutorialClassName = extras.getString(TUTORIAL_CLASS, "");
                    // Stored in preferences because the end of this setup and searchResults read
                    // the flag from there rather than from the extras.
                    sp.edit().putBoolean("SHOW_TARGET_TOAST", extras.getBoolean(SHOW_TARGET_TOAST, false)).commit();
                    ondevice_collection = extras.getBoolean(ONDEVICE_COLLECTION, false);
                    MY_COLLECTION_TOKEN = extras.getString(APP_ID, "");
                    Log.d(TAG, "show target is: " + sp.getBoolean("SHOW_TARGET_TOAST", false));


                }
            }
        } else {
            Log.e("EmotionsARCamera", "There are no extras configured, please add them when starting EmotionsARCamera");
        }

        // The target-code banner stays hidden unless SHOW_TARGET_TOAST is set; then it starts
        // collapsed, showing only its prompt text.
        final RelativeLayout layout_target = (RelativeLayout) findViewById(R.id.layout_target);
        layout_target.setVisibility(View.GONE);

        if (sp.getBoolean("SHOW_TARGET_TOAST", false)) {
            final ImageView view_close_toast = (ImageView) findViewById(R.id.button_close_toast);
            view_close_toast.setVisibility(View.GONE);
            Log.d(TAG, "he entrado en show target toast " + sp.getBoolean("SHOW_TARGET_TOAST", false));
            final TextView text_target = (TextView) findViewById(R.id.set_target);
            text_target.setVisibility(View.VISIBLE);
            layout_target.setVisibility(View.VISIBLE);
            final EditText set_code = (EditText) findViewById(R.id.set_code);
            set_code.setVisibility(View.GONE);
            final Button button_ok = (Button) findViewById(R.id.button_target);
            button_ok.setVisibility(View.GONE);

            // Tapping the banner expands it into the code field, OK button and close icon. The OK
            // listener is set again on each tap, replacing the previous one.
            layout_target.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    set_code.setVisibility(View.VISIBLE);
                    button_ok.setVisibility(View.VISIBLE);
                    text_target.setVisibility(View.GONE);
                    view_close_toast.setVisibility(View.VISIBLE);
                    button_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A non-empty code is sent with the security token and the base URL;
                            // an empty one clears target_code and collapses the banner.
                            if (set_code.getText().toString().length() > 0) {
                                AsynkTasksManager manager = new AsynkTasksManager(activity, 31);
                                manager.setTarget_code(set_code.getText().toString());
                                manager.setShowProgressDialog(true);
                                manager.setSecurityToken(securityToken);
                                manager.setServerURL(recognitionURL.split("apiMobile", 2)[0]);
                                manager.execute();

                            } else {
                                sp.edit().putString("target_code", "").commit();
                                hide_target_toast();
                            }

                        }
                    });

                }
            });

            // Closing clears both the stored and the typed code before collapsing the banner.
            view_close_toast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sp.edit().putString("target_code", "").commit();
                    set_code.setText("");
                    hide_target_toast();
                }
            });


        }
        //We prepare the scanning
        scan();

//We resume a pending video upload
        if (sp.getBoolean("uploadVideo", false)) {
            // A video upload flagged in preferences is resumed with request code 0, an empty path
            // and no result data.
            UtilMethods.recordVideoRequest(EmotionsARCamera.this.activity, 0, "", null);
        }

        // A code left in lastCodeToShow is shown once and then cleared.
        if (sp.getString("lastCodeToShow", "").isEmpty() == false) {
            showCode(sp.getString("lastCodeToShow", ""));
            sp.edit().putString("lastCodeToShow", "").commit();
        }
//We prepare toast layout
        toast = (RelativeLayout) findViewById(R.id.toast);
        // These views must be assigned before showToast, hideToast or hideKeyboard run, since all
        // three dereference them.
        toastEditText = (EditText) findViewById(R.id.toastEditText);
        toastCode = (LinearLayout) findViewById(R.id.toastCode);
        toastSendCode = (LinearLayout) findViewById(R.id.toastSendCode);
        toastOwner = (LinearLayout) findViewById(R.id.toastOwner);
        toastChangeVideo = (LinearLayout) findViewById(R.id.toastChangeVideo);
        toastChangeVideoText = (TextView) findViewById(R.id.toastChangeVideoText);
        toastAnotherCode = (LinearLayout) findViewById(R.id.toastAnotherCode);
        toastAnotherCodeText = (TextView) findViewById(R.id.toastAnotherCodeText);
        hideToast = (ImageView) findViewById(R.id.hideToast);
        hideToast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideToast();
            }
        });

        viewedButton = (ImageView) findViewById(R.id.viewedButton);
        viewedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the viewed list only when the database holds viewed emotions; otherwise a
                // toast says the table is empty.
                DbHandler db = new DbHandler(EmotionsARCamera.this);
                ArrayList<ImageEmotion> emotions = db.getAllViewed(EmotionsARCamera.this);
                if (emotions.isEmpty()) {
                    Toast.makeText(EmotionsARCamera.this, getString(R.string.table_empty_viewed), Toast.LENGTH_LONG).show();
                } else {
                    Intent i = new Intent(EmotionsARCamera.this, EmotionsViewed.class);
                    startActivity(i);
                }
            }
        });

        // Each optional button is hidden when there are no extras or its flag is false.
        Boolean showButton = false;
        if (extras != null) {
            showButton = extras.getBoolean(SHOW_MENU_BUTTON, false);
        }
        if (showButton) {
            viewedButton.setVisibility(View.VISIBLE);
        } else {
            viewedButton.setVisibility(View.GONE);
        }


        tutorialButton = (ImageView) findViewById(R.id.tutorialButton);
        tutorialButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View arg0) {
                // The tutorial activity is loaded by class name from the TUTORIAL_CLASS extra; an
                // unknown name prints a stack trace and nothing opens.
                try {
                    if (tutorialClassName != null && tutorialClassName.isEmpty() == false) {
                        Class<?> tutorialClass = Class.forName(tutorialClassName);
                        Intent i = new Intent(EmotionsARCamera.this, tutorialClass);

                        startActivity(i);
                    }

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

        });


        ImageView refresh_button = (ImageView) findViewById(R.id.refresh_button);
        refresh_button.setOnClickListener(new View.OnClickListener() {
            // last_refresh starts when the listener is created, so taps within 2 seconds of setup
            // or of the previous refresh are ignored. For example, a tap 1.5 s after the last
            // refresh does nothing.
            long last_refresh = System.currentTimeMillis();

            @Override
            public void onClick(View v) {
                if (Math.abs(last_refresh - System.currentTimeMillis()) > 2 * 1000) {
                    last_refresh = System.currentTimeMillis();
                    // Nulling last_permalink lets the same emotion pass the duplicate check in
                    // searchResults again. Exceptions from clearing or restarting the finder are
                    // ignored so the scan still runs.
                    last_permalink = null;
                    currentEmotion = null;
                    appIsTracking = false;
                    try {
                        clearTracking();
                    } catch (Exception e) {
                    }
                    scan();
                    try {
                        mCraftARSDK.startFinder();
                    } catch (Exception e) {
                    }
                    Toast.makeText(activity, "Refreshing scanner", Toast.LENGTH_LONG).show();
                }
            }
        });

        showButton = false;
        if (extras != null) {
            showButton = extras.getBoolean(SHOW_TUTORIAL_BUTTON, false);
        }
        // The tutorial button is hidden whenever no tutorial class was given, even if the extra
        // asks to show it.
        if (tutorialClassName.isEmpty()) {
            showButton = false;
        }

        if (showButton) {
            tutorialButton.setVisibility(View.VISIBLE);
        } else {
            tutorialButton.setVisibility(View.GONE);
        }
        ImageView load_folder_button = (ImageView) findViewById(R.id.load_folder);
        load_folder_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Specify folder ID");

// Set up the input
                final EditText input = new EditText(activity);
// Plain text input

                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);

// Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String m_Text = input.getText().toString();
                        // The folder ID is saved as curr_folder in the same preferences object
                        // handed to the task.
                        sp.edit().putString("curr_folder", m_Text).commit();

                        AsynkTasksManager manager = new AsynkTasksManager(activity, 25);
                        manager.setParams(sp.getString("accountEmail", "enterprise@emotions.example"), null, null, sp);
                        manager.setShowProgressDialog(true);
                        manager.setGotoListEmotions(false);
                        manager.setServerURL(server_url);
                        manager.execute();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();

            }
        });
        // The folder button is wired up but kept hidden.
        load_folder_button.setVisibility(View.GONE);

        ImageView sell_button = (ImageView) findViewById(R.id.sell_button);
        showButton = false;
        if (extras != null) {
            showButton = extras.getBoolean(SHOW_SELL_BUTTON, false);
        }
        if (showButton == false) {
            sell_button.setVisibility(View.GONE);
        } else {
            sell_button.setVisibility(View.VISIBLE);
            sell_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // last_code is saved when a code is sent from the toast; until then the sell
                    // action is refused with a prompt to scan first.
                    last_code = sp.getString("last_code", "");
                    if (last_code.isEmpty() || last_code.length() <= 0) {
                        UtilMethods.showCustomToast("Please scan an image first", activity);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Are you sure you want to sell this picture?");
                        TextView information = new TextView(activity);
                        information.setText(last_code);
                        information.setGravity(Gravity.CENTER);
                        information.setTextSize(29);
                        builder.setView(information);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                AsynkTasksManager manager = new AsynkTasksManager(activity, 40);
                                manager.setParams(sp.getString("accountEmail", "enterprise@emotions.example"), null, null, sp);
                                manager.setShowProgressDialog(true);
                                manager.setGotoListEmotions(false);
                                manager.setServerURL(server_url);
                                manager.execute();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                    }
                }
            });
        }


//We initialize DalteNix cloud recognition
        initializeCloudRecog();
        // The code toast starts visible or hidden according to the SHOW_TARGET_TOAST flag stored
        // above.
        if (sp.getBoolean("SHOW_TARGET_TOAST", false)) {
            showToast();
        } else {
            hideToast();
        }


    }

    /**
     * Builds the frame pulse: margins go from 0 to -25 px over 500 ms and back, repeating without
     * end. At interpolated time 0.5 each margin is -12, because the cast truncates -12.5. The
     * frame view and its layout params are looked up on every animation step.
     */
    public void initializeAnimations() {
        //We prepare the animation for the camera rectangle
        Animation anim = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ImageView mCameraRec = (ImageView) findViewById(R.id.cameraEncuadre);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCameraRec.getLayoutParams();
                final int pad = (int) (-25 * interpolatedTime);
                params.setMargins(pad, pad, pad, pad);
                mCameraRec.setLayoutParams(params);
            }

        };
        anim.setDuration(500);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        animationPadding = anim;
    }

    /**
     * Starts or restarts recognition: it restarts the frame animation, creates the SDK and
     * connection on first use, and starts the finder. Errors are only logged or ignored, so
     * scanning reports whether the SDK exists, not whether the finder started. Clearing
     * full_screen_launched lets the next recognition open full screen or a browser link again.
     */
    public void scan() {
        full_screen_launched = false;
//We start the scanner
        try {
            setAnimation();

            if (mCraftARSDK == null) {
                initializeCloudRecog();
            }
        } catch (Exception e) {
            ELog.d(tag, "Exception raised on scan()");
        }
        try {
            mCraftARSDK.startFinder();
        } catch (Exception e) {

        }
        scanning = (mCraftARSDK != null);
        mButtonState = STATE_SCANNING;

    }

    public void stopFinder() {

//We stop the scanner
        if (mCraftARSDK != null) {
            try {
                mCraftARSDK.stopFinder();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Marks scanning as stopped and resets the button state. It does not stop the finder itself
     * and recreates the cloud recognition only when it is missing.
     */
    public void cancel() {
        scanning = false;
        if (mCloudRecognition == null) {
            initializeCloudRecog();
        }
        mButtonState = STATE_START;
    }

    /**
     * Returns the frame to its pulsing, non-green look; trackingStarted clears the animation and
     * swaps in the green image.
     */
    public void setAnimation() {
        try {
            ImageView mCameraRec = (ImageView) findViewById(R.id.cameraEncuadre);
            if (animationPadding == null)
                initializeAnimations();
            mCameraRec.startAnimation(animationPadding);
            mCameraRec.setImageResource(R.drawable.camera_recuadro);
        } catch (Exception e) {
            ELog.d(tag, "Error starting animation on setAnimation");
        }
    }

    @Override
    public void onStateChange(boolean beingTracked) {
        ELog.d("RECOGNITION", "ONSTATE CHANGE CALLED State: " + beingTracked);


    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Stops any AR video first. The returned file path is kept for onActivityResult, which passes
     * it to recordVideoRequest.
     */
    public void recordNewVideo() {
        clearTracking();
        pathToVideoFile = UtilMethods.startRecordNewVideo(activity);
    }

    public void chooseDeviceFile() {
        clearTracking();
        UtilMethods.startIntentPickFile(activity);
    }

    /**
     * Results are routed by request code only when the result is RESULT_OK, and uploads run
     * through AsynkTasksManager with the account email from preferences. Whatever the code or
     * result, the method ends by reinitialising recognition, clearing tracking and scanning again,
     * so recognition restarts after any activity that returns here, including full-screen video.
     */
    @Override
            /**
             * Bitmap operations manager.
             * Here we manage the following operations
             *          Create emotion from existing image/video
             *          Create emotion recording a new video
             *          Attach image emotion to existing image
             *          Attach image emotion to new video recorded.
             */

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ELog.d("EMOTIONSAPP", "We receive the intent");
        activity = this;
        // This local sp shadows the field inside this method.
        SharedPreferences sp = getSharedPreferences(activity);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == VIDEO_CAPTURE_REQUEST_CODE) {
                //We are in capture of a new video
                UtilMethods.uploadVideoToServer(activity, sp.getString("lastVideoUrl", ""));
            } else if (requestCode == IMAGE_PICK_REQUEST_CODE) {
                String itemUrl = UtilMethods.getUrlFromData(data, activity);

                // The upload task depends on locked_collection, which onPostCreate sets when both
                // required extras are present.
                int taskToDo = 3;
                if (sp.getBoolean("locked_collection", false)) {
                    taskToDo = 11;
                }
                AsynkTasksManager manager = new AsynkTasksManager(activity, taskToDo);
                manager.setParams(sp.getString("accountEmail", ""), null, null, sp);
                manager.setFileUrl(itemUrl);
                manager.setIntentRequest(requestCode);
                manager.execute();

            } else if ((requestCode == VIDEO_PICK_REQUEST_CODE) || (requestCode == REQUEST_SELECT_VIDEO) || (requestCode == REQUEST_SELECT_VIDEO_OLD_API) || (requestCode == ADD_CUSTOM_VIDEO)) {
                UtilMethods.recordVideoRequest(activity, requestCode, pathToVideoFile, data);
            } else if (requestCode == IMAGE_PICK_RECOGNIZE_REQUEST_CODE) {

                //We are in pick image to recognize
                String itemUrl = UtilMethods.getUrlFromData(data, activity);
                AsynkTasksManager manager = new AsynkTasksManager(activity, 5);
                manager.setParams(sp.getString("accountEmail", ""), null, null, sp);
                manager.setFileUrl(itemUrl);
                manager.execute();

            } else if (requestCode == IMAGE_PICK_UPLOADSAFE_REQUEST_CODE) {

                //We are in pick image to upload
                String itemUrl = UtilMethods.getUrlFromData(data, activity);
                AsynkTasksManager manager = new AsynkTasksManager(activity, 11);
                manager.setParams(sp.getString("accountEmail", ""), null, null, sp);
                manager.setFileUrl(itemUrl);
                manager.execute();

            } else if (requestCode == IMAGE_CAPTURE_REQUEST_CODE) {
                //We are in image capture request
                String itemUrl = UtilMethods.getUrlFromData(data, activity);
                // When the result carries no URL, the path stored under lastVideoUrl is used
                // instead.
                if (itemUrl == null || itemUrl.isEmpty()) {
                    itemUrl = sp.getString("lastVideoUrl", "");
                }
                int taskToDo = 3;
                if (sp.getBoolean("locked_collection", false)) {
                    taskToDo = 11;
                }

                AsynkTasksManager manager = new AsynkTasksManager(activity, taskToDo);
                manager.setParams(sp.getString("accountEmail", ""), null, null, sp);
                manager.setFileUrl(itemUrl);
                manager.setIntentRequest(requestCode);

                manager.execute();
            }
        }

        // Runs after every result; a failure here is logged so that the scan below is still
        // attempted.
        try {
            full_screen_launched = false;
            initializeCloudRecog();
            clearTracking();
        } catch (Exception e) {
            ELog.d(tag, "Error initializing when coming back from full screen");
        }
        try {
            scan();
        } catch (Exception e) {
            ELog.d(tag, "Error scanning when coming back from full screen");
        }
        appIsTracking = false;
    }

    /**
     * Handles each recognition. It reads the item's JSON and stores or updates the local emotion,
     * then wires actions on the AR contents. It then tracks the item, opens full-screen video or
     * opens a browser link. Only the first result supplies the AR item.
     */
    @Override
    public void searchResults(ArrayList<DalteNixResult> results, long arg1, int arg2) {
        ELog.d(tag, "Search results called!");
        // An accepted result stops the finder. An empty result, or one arriving while another is
        // processed, goes to the else branch, which restarts the finder if it is idle.
        if (results.size() > 0 && !processing_recognition) {
            processing_recognition = true;

            if (app_start_time == 0L) {
                app_start_time = System.currentTimeMillis();
            }
            dbHandler = new DbHandler(this);
            // The item's fields come from last_p_data in the EmotionAndroid preferences, not from
            // the result objects; a missing preference falls back to an empty JSON object.
            SharedPreferences sp = getSharedPreferences("EmotionAndroid", 0);
            mCraftARSDK.stopFinder();

            cancel();
            String permalink = "";
            String imageUrl = "";
            String videoUrl = "";
            String multicontentCode = "no-code";
            // Defaults that remain if parsing stops early: saveLocal "1" still saves to the
            // database, and the multicontent code stays no-code.
            String saveLocal = "1";
            String vid_permalink = "";
            int multicontent = 0;
            JSONObject json = null;
            Emotion emotion = null;
            boolean full_screen = false;

            boolean browser_link = false;
            String browser_link_url = "";
//We try to obtain json data with every parameter
            try {
                ELog.d(tag, "Results size is: " + results.size());
                boolean use_json = true;
                if (use_json) {
                    try {
                        json = new JSONObject(sp.getString("last_p_data", "{}"));
                        emotion = new Emotion(json);
                        currentData = json;

                        if (json.isNull("eMotionId")) {
                            permalink = "";
                        } else {
                            permalink = json.getString("eMotionId");
                        }
                        // A repeat of the last permalink returns at once. processing_recognition
                        // stays true until clearTracking resets it, so later results are ignored
                        // meanwhile.
                        if (last_permalink != null && last_permalink.equals(permalink)) {
                            //We don't want to load the same
                            return;
                        }
                        last_permalink = permalink;

                        if (json.isNull("image")) {
                            imageUrl = "";
                        } else {
                            imageUrl = json.getString("image");
                        }
                        if (json.isNull("video")) {
                            videoUrl = "";
                        } else {

                            videoUrl = json.getString("video");


                        }
                        ELog.d(tag, "Get local save ");
                        // getString throws when video_wrap_mode is absent. That jumps to the empty
                        // catch below and leaves local_save, secure_code, multicontent and
                        // multi_permalink at their defaults, while emotion is already set.
                        json.getString("video_wrap_mode");
                        if (json.isNull("local_save")) {
                            saveLocal = "";
                        } else {
                            saveLocal = json.getString("local_save");
                        }


                        ELog.d(tag, "Image will be saved in local: " + saveLocal);
                        if (json.isNull("secure_code")) {
                            multicontentCode = "";
                        } else {
                            multicontentCode = json.getString("secure_code");
                        }

                        if (json.isNull("multicontent")) {
                            multicontent = 0;
                        } else {
                            // multicontent arrives as text; a non-numeric value throws here, with
                            // the same effect as a missing key.
                            multicontent = Integer.parseInt(json.getString("multicontent"));
                        }
                        emotion.setMulticontent(false);
                        if (multicontent == 1) {
                            emotion.setMulticontent(true);
                        }
                        if (json.isNull("multi_permalink")) {
                            vid_permalink = "";
                        } else {
                            vid_permalink = json.getString("multi_permalink");
                        }
                        ELog.d("RECOGNITION", "Emotion recognized info: Perma: " + permalink + " ||imgurl: " + imageUrl + " || vidurl: " + videoUrl + "|| Secure_code: " + multicontentCode);
                    } catch (Exception e) {
                    }

                }

            } catch (Exception e) {
                ELog.d("RECOGNITION", "Error parsing json. " + e.getMessage());
            }

            if (json != null) {
                full_screen = false;
                try {
                    String extrainfo = "";
                    if (json.isNull("extrainfo")) {
                        extrainfo = "";
                    } else {
                        extrainfo = json.getString("extrainfo");
                    }

                    // For giftcard and enterprise emotions, a logged-in user with a connection
                    // triggers a background task with the account email.
                    if (extrainfo.equals("giftcard") || extrainfo.equals("enterprise")) {
                        if (UtilMethods.checkInternetConnection(this) && !sp.getString("accountEmail", "").isEmpty() && sp.getBoolean("loggedIn", false)) {
                            AsynkTasksManager manager = new AsynkTasksManager(activity, 25);
                            manager.setParams(sp.getString("accountEmail", ""), null, null, sp);
                            manager.setShowProgressDialog(false);
                            manager.execute();
                            manager.setGotoListEmotions(false);
                        }
                    }
                    // Only fullscreen and browserlink change the mode; any other value, including
                    // empty, keeps the item tracked in AR.
                    switch (extrainfo) {
                        case "fullscreen":
                            //We are in fulls screen mode
                            full_screen = true;
                            break;
                        case "browserlink":
                            //We are in browser-link type
                            ELog.d("RECOGNITION", "It is browserlink type");
                            browser_link = true;
                            if (json.isNull("browser_link_url")) {
                                browser_link_url = "";
                            } else {
                                browser_link_url = json.getString("browser_link_url");
                            }
                            break;
                        default:
                            full_screen = false;
                            browser_link = false;
                            break;
                    }

                } catch (Exception e) {

                }

            }

            // A null emotion means the JSON could not be parsed. The guard is released, but the
            // finder stopped above is not restarted here.
            if (emotion == null) {
                processing_recognition = false;
            } else {
                // Removes that exception text when it appears inside the video URL.
                if (videoUrl.contains("java.lang.IllegalStateException")) {
                    videoUrl = videoUrl.replace("java.lang.IllegalStateException", "");
                }
                ELog.d("RECOGNITION", "Emotion is not null. ");
                // Looks up the stored emotion by permalink; null means it has not been stored.
                EmotionLocal emotionLocal = dbHandler.findEmotion(permalink);
                ELog.d(tag, "emotion permalink: " + permalink);
                sp.edit().putString("current_emotion_id", permalink).commit();
                ArrayList<String> vidPaths = new ArrayList<String>();
                boolean thereIsVid = true;

//We check if there is actual vid url
                if (videoUrl == null || videoUrl.isEmpty()) {
                    thereIsVid = false;
                    // Full screen mode has no video to open, so the emotion is tracked instead.
                    full_screen = false;
                }

                ELog.d("RECOGNITION", "Step 1 ");


//We check the emotion
                if (emotionLocal == null) {
                    // With more than MAX_EMOTIONS_LOCAL rows, an old emotion is deleted before the
                    // new one is added.
                    if (dbHandler.getAllEmotions().size() > MAX_EMOTIONS_LOCAL) {
                        dbHandler.deleteOldEmotion(activity);
                    }
                    emotionLocal = new EmotionLocal(permalink);
                    emotionLocal.setImg_path_server(imageUrl);
                    emotionLocal.setVid_path_server(videoUrl);
                    ELog.d(tag, "Multicontent is: " + multicontent);
                    if (multicontent == 1) {
                        emotionLocal.setIsMulticontent(1);

                    }
                    //We save it
                    if (saveLocal.equals("1")) {
                        // The row is stored only when local_save is 1, then re-read so
                        // emotionLocal is the stored row; otherwise it stays an in-memory object.
                        dbHandler.addEmotion(emotionLocal);
                        emotionLocal = dbHandler.findEmotion(permalink);
                        Log.e("com.cb.emotions", "ADDED EMOTION TO DATABASE");
                    }
                }
                ELog.d("RECOGNITION", "Step 2 ");
                setCurrentEmotion(emotionLocal);
                final String finalPermalink = permalink;
                ELog.d("RECOGNITION", "Step 3 ");

                if (emotion.getMultivideo() == 1) {
                    emotionLocal.setIsMultivideo(1);
                    dbHandler.updateEmotion(emotionLocal);
                }

// Update changed server media path
                if (emotion.isSaveLocal().equals("1")) {
//We checked the new images/media from server
                    if (emotionLocal.getImg_path_server() == null || imageUrl.equals(emotionLocal.getImg_path_server()) == false) {
                        // The new image path comes from the Emotion model rather than from
                        // imageUrl.
                        emotionLocal.setImg_path_server(emotion.getmImageUrl());
                        emotionLocal.setImageDownloaded(0);
                        dbHandler.updateEmotion(emotionLocal);
                        ELog.d(tag, "New server image path saved");
                    }

                    if (emotionLocal.getVid_path_server() == null || videoUrl.equals(emotionLocal.getVid_path_server()) == false) {
                        emotionLocal.setVid_path_server(videoUrl);
                        emotionLocal.setVideoDownloaded(0);
                        dbHandler.updateEmotion(emotionLocal);
                        ELog.d(tag, "New server video path saved");
                    }

                    emotionLocal.saveFileInLocal(EmotionsARCamera.this);
                }

                ELog.d("RECOGNITION", "Step 4 ");

//We mark the emotion as viewed
                emotionLocal.setViewed(1);
                dbHandler.updateEmotion(emotionLocal);

                // vidPaths gets the row's server video path. lastVideoPath and lastVideoPermalink
                // keep it for the full-screen timer in trackingLost.
                if (thereIsVid) {
                    if (vidPaths.size() == 0) {
                        vidPaths.add(emotionLocal.getVid_path_server());
                    }

                    ELog.e(tag, "Checking if we have permalink added.");
                    ELog.e(tag, "Emotion info: " + emotionLocal.to_s());
                    ELog.e(tag, "Video location: " + vidPaths.get(0));

                    lastVideoPath = vidPaths.get(0);
                    lastVideoPermalink = finalPermalink;
                }
//We set the data if there are actions
                ELog.d("RECOGNITION", "Step 5 ");
                // Only the first result's item is used; a null item skips the AR setup, while the
                // emotion has already been saved.
                DalteNixItem item = results.get(0).getItem();

                if (item != null) {
                    ELog.e("RECOGNITION", "Json is:" + item.getJson());

                    ELog.d("RECOGNITION", "TRYING TO ADD ITEM");
                    // The recognized item is expected to be a DalteNixItemAR.
                    DalteNixItemAR myARItem = (DalteNixItemAR) item;

                    List<DalteNixContentBase> contents = myARItem.getContents();
                    for (DalteNixContentBase arItem : contents) {
                        try {
                            DalteNixContent content_ar = (DalteNixContent) arItem;

                            // Content type 1 is a video, type 3 a hyperlink
                            if (content_ar.mType == 1) {
                                ELog.d("RECOGNITION", "Setting item onclick listener");

                                // The previous AR video is stopped before the reference moves to
                                // this content, so two do not play at once.
                                if (last_video_ref != null) {
                                    //We stop the previous video
                                    last_video_ref.pause();
                                    last_video_ref.stop();
                                }

                                last_video_ref = (DalteNixContentVideo) content_ar;
                                // The content's URI is replaced with the URL from the JSON.
                                // Tapping it opens the first path in vidPaths full screen at
                                // position 0.
                                last_video_ref.mVideoUri = videoUrl;
                                content_ar.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {
                                    @Override
                                    public void onClick(DalteNixContent dalteNixContent) {
                                        // Without a video URL there is nothing to open full screen.
                                        if (vidPaths.isEmpty()) {
                                            return;
                                        }
                                        clearTracking();
                                        launchFullscreen(vidPaths.get(0), finalPermalink, 0);
                                        ELog.d(tag, "Intent prepared");
                                    }
                                });

                                // Wrap mode 1 is scale fill, 2 otherwise
                                if (emotion.getWrapMode().contains("scale_fill")) {
                                    content_ar.setWrapMode(1);
                                } else {
                                    content_ar.setWrapMode(2);
                                }
                                ELog.d("RECOGNITION", "Wrap mode changed");


                            } else {
                                if (content_ar.mType == 3) {
                                    ELog.d("RECOGNITION", "Hyperlink: " + content_ar.mHyperlinkUrl);
                                    ELog.d("RECOGNITION", "Mtype: " + content_ar.mType);
                                    ELog.d("RECOGNITION", "MID: " + content_ar.mId);
                                    final String destination = content_ar.mHyperlinkUrl;

                                    // Hyperlinks carry an action prefix that is removed before
                                    // use. POST= notifies the server, EMAIL= opens mail, CALL=
                                    // opens the dialer and WEBINFO= opens the browser. VIDEO=
                                    // plays link_video from the intent extras. Any other text
                                    // leaves the content without a listener. replace removes every
                                    // occurrence, so CALL=123 gives 123.
                                    if (destination.startsWith("POST=")) {
                                        //Here we are calling a post
                                        content_ar.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {
                                            @Override
                                            public void onClick(DalteNixContent dalteNixContent) {
                                                notify_button_click(destination.replace("POST=", ""));
                                            }
                                        });


                                    } else {
                                        if (destination.startsWith("EMAIL=")) {
                                            //Here we are calling an email
                                            content_ar.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {
                                                @Override
                                                public void onClick(DalteNixContent dalteNixContent) {

                                                    action_send_email(destination.replace("EMAIL=", ""));
                                                }
                                            });

                                        } else {
                                            if (destination.startsWith("CALL=")) {
                                                //Here we are calling a phone
                                                content_ar.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {
                                                    @Override
                                                    public void onClick(DalteNixContent dalteNixContent) {
                                                        action_perform_call(destination.replace("CALL=", ""));
                                                    }
                                                });


                                            } else {
                                                if (destination.startsWith("WEBINFO=")) {
                                                    //Here we are opening a web page
                                                    content_ar.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {
                                                        @Override
                                                        public void onClick(DalteNixContent dalteNixContent) {
                                                            action_open_url(destination.replace("WEBINFO=", ""));
                                                        }
                                                    });


                                                } else {
                                                    if (destination.startsWith("VIDEO=")) {
                                                        //Here we are calling to open the url media
                                                        content_ar.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {
                                                            @Override
                                                            public void onClick(DalteNixContent dalteNixContent) {
                                                                clearTracking();
                                                                Log.d("com.cb.emotions", "ESTAMOS EN VIDEO");
                                                                Log.d("com.cb.emotions", link_video);
                                                                Intent fullscreen_video = new Intent(getBaseContext(), FullScreenVideo.class);
                                                                fullscreen_video.putExtra("vidUrl", link_video);
                                                                startActivity(fullscreen_video);
                                                            }
                                                        });


                                                    }

                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A content that fails, for example on a cast, is skipped, and the
                            // remaining contents are still set up.
                            e.printStackTrace();
                        }
                    }

                    last_added = System.currentTimeMillis();
                    try {
                        // A different item replaces the previous one. clearTracking removes it and
                        // also stops the video and resets processing_recognition before the new
                        // item is added.
                        if (last_ar_item != null && last_ar_item != myARItem) {
                            clearTracking();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // We add the item in case its not the same than the previous
                        if ((last_ar_item == null || myARItem != last_ar_item) && !full_screen && !browser_link) {
                            DalteNixError error = mCatchoomTracking.addItem(myARItem);
                            if (error != null) {
                                Log.e("RECOGNITION", error.getErrorMessage());
                            } else {
                                ELog.d("RECOGNITION", "STARTING TRACKING");
                                last_ar_item = myARItem;
                                mCatchoomTracking.startTracking();

                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ELog.d("RECOGNITION", "Step 6 ");
                // Multicontent rows are found by video permalink, then by code and permalink, and
                // created only if both lookups fail. A created row is re-read by video permalink.
                if (emotion.isMulticontent()) {
                    emotionLocal.setIsMulticontent(1);
                    dbHandler.updateEmotion(emotionLocal);
                    //We check the multicontent is different to previous received
                    Multicontent multi = dbHandler.findMulticontentbyPermaVid(vid_permalink);
                    if (multi == null) {
                        multi = dbHandler.findMulticontent(emotionLocal.getMulticontentCode(), emotionLocal.getPermalink());
                        if (multi == null) {
                            multi = new Multicontent();
                            multi.setCode(multicontentCode);
                            multi.setPermalink(permalink);
                            multi.setVid_permalink(vid_permalink);
                            dbHandler.addMulticontent(multi);
                            multi = dbHandler.findMulticontentbyPermaVid(vid_permalink);
                        }
                    }
                    // The row is refreshed with this recognition's video permalink, image, video
                    // and viewed flag; an empty code keeps the stored one.
                    multi.setVidPermalink(vid_permalink);
                    if (!multicontentCode.isEmpty()) {
                        multi.setCode(multicontentCode);
                    }
                    multi.setImageServerUrl(imageUrl);
                    multi.setViewed(1);
                    multi.saveRecognition();
                    multi.setVid_path_server(videoUrl);
                    dbHandler.updateMulticontent(multi);
                    if (sp.getBoolean("SHOW_TARGET_TOAST", false)) {
                        showToast();
                    } else {
                        hideToast();
                    }
                }
                ELog.d(tag, "Saving recognition");
                emotionLocal.saveRecognition();

                emotionLocal.setViewed(1);
                dbHandler.updateEmotion(emotionLocal);


                long time_elapsed = Math.abs(app_start_time - System.currentTimeMillis());
                // full_screen can only be true here when there is a video, since it is reset
                // otherwise, so vidPaths holds one entry.
                if (full_screen && !full_screen_launched) {
                    full_screen_launched = true;
                    clearTracking();
                    app_start_time = 0L;
                    Intent fullscreen_video = new Intent(getBaseContext(), FullScreenVideo.class);
                    fullscreen_video.putExtra("vidUrl", vidPaths.get(0));
                    fullscreen_video.putExtra("permalink", permalink);
                    this.startActivity(fullscreen_video);
                    ELog.d(tag, "Launched full screen mode");
                }
                ELog.d(tag, "Time elapsed is: " + time_elapsed);

//FOR THE BROWSER LINK MODE

                ELog.d(tag, "Browser_link is: " + browser_link);
                ELog.d(tag, "full_screen_launched is: " + full_screen_launched);

                if (browser_link && !full_screen_launched) {
                    ELog.d(tag, "We are in browser-link mode");
                    //We open the browser page

                    full_screen_launched = true;

                    app_start_time = 0L;

                    if (!browser_link_url.startsWith("https://") && !browser_link_url.startsWith("http://")) {
                        browser_link_url = "http://" + browser_link_url;
                    }
                    ELog.d(tag, "Browser-link url is: " + browser_link_url);
                    action_open_url(browser_link_url);
                    ELog.d(tag, "Launched browser-link mode");
                    clearTracking();
                }
                ELog.d("RECOGNITION", "Step 7 ");

                // Releases the guard so the next result can be processed.
                processing_recognition = false;
            }

        } else {
            // Empty results only keep the finder running.
            try {
                if (!mCraftARSDK.isFinding()) {
                    mCraftARSDK.startFinder();
                }
            } catch (Exception e) {

            }
        }

    }


    /**
     * Opens full-screen video at a start position, at most once until trackingLost clears
     * fullscreen_mode_launched; an empty path only logs an error. The position travels in the
     * mVidefoSeekTo extra.
     */
    private void launchFullscreen(String videoPath, String permalink, int position) {

        if (videoPath == null || videoPath.isEmpty()) {
            Log.e("com.cb.emotions", "Can't launch fullscreen mode. URL: " + videoPath);
        } else {
            if (!sp.getBoolean("fullscreen_mode_launched", false)) {
                Log.d(TAG, "Launching fullscreen...");
                Intent fullscreen_video = new Intent(getBaseContext(), FullScreenVideo.class);
                fullscreen_video.putExtra("mVidefoSeekTo", position);
                fullscreen_video.putExtra("vidUrl", videoPath);
                fullscreen_video.putExtra("permalink", permalink);
                this.startActivity(fullscreen_video);
                sp.edit().putBoolean("fullscreen_mode_launched", true).commit();
            }

        }
    }

    /**
     * Resets recognition and tracking: it stops and releases the current video, releases the
     * re-entry guard and, in cloud mode, removes the tracked items. In on-device mode the tracker
     * items are kept, and only last_ar_item and last_permalink are reset. In cloud mode
     * last_ar_item is already null at the final check, so last_permalink is not cleared there.
     */
    public void clearTracking() {
        processing_recognition = false;
        try {
            if (last_video_ref != null) {
                ELog.d("RECOGNITION", "Pausing previous video");
                last_video_ref.pause();
                last_video_ref.stop();
                last_video_ref.onDestroyedForOrientationChange();
                last_video_ref = null;
                ELog.d("RECOGNITION", "Paused previous video");
            }
        } catch (Exception e) {
            ELog.d("RECOGNITION", "Error pausing previous video");
        }


        try {
            if (!ondevice_collection) {
                if (mCatchoomTracking != null) {
                    mCatchoomTracking.stopTracking();
                    if (last_ar_item != null) {
                        mCatchoomTracking.removeItem(last_ar_item);
                        last_ar_item = null;
                    }
                    mCatchoomTracking.removeAllItems();
                } else {
                    last_ar_item = null;

                }
            }
        } catch (Exception e) {
        }
        if (last_ar_item != null) {
            last_ar_item = null;
            last_permalink = "";
        }
    }

    /**
     * Rewrites in place the first contents entry under item.content whose type contains video, so
     * its video_url points to the local file. Multicontent emotions take the path from their
     * Multicontent row, and a missing row writes an empty path. A missing key is caught and
     * logged.
     */
    public void changeVideoToLocalUrl(JSONObject json, EmotionLocal emotionLocal) {
        String vidPath = "";
        if (emotionLocal.getIsMulticontent() == 1) {
            String multiCode = emotionLocal.getMulticontentCode();
            Multicontent multi = dbHandler.findMulticontent(multiCode, emotionLocal.getPermalink());
            if (multi != null) {
                vidPath = multi.getVid_path_local();
            }
        } else {
            vidPath = emotionLocal.getVid_path_local();
        }

        try {
            JSONObject item, content, entry;
            JSONArray contents;
            item = (JSONObject) json.get("item");
            content = (JSONObject) item.get("content");
            contents = (JSONArray) content.get("contents");
            boolean found = false;
            for (int i = 0; i < contents.length() && !found; i++) {
                entry = (JSONObject) contents.get(i);
                if (entry.getString("type").contains("video")) {
                    ELog.d(tag, "Video path changed");
                    entry.put("video_url", vidPath);
                    contents.put(i, entry);
                    content.put("contents", contents);
                    item.put("content", content);
                    json.put("item", item);
                    found = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ELog.d(tag, "Error changing video url to local");
        }
    }


    /**
     * Opens the add-code dialog at most once at a time and marks scanning stopped while it is
     * open. OK sends the typed code for the current creation permalink and hands the dialog to the
     * task. Cancel or an outside tap dismisses it, and dismissal restarts scanning.
     */
    public void showInputDialog() {
        if (showing_show_input_dialog == false) {
            cancel();
            showing_show_input_dialog = true;
            final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
            dialog.setContentView(R.layout.custom_dialog_addcode);
            dialog.setCanceledOnTouchOutside(true);
            final EditText editTextCode = (EditText) dialog.findViewById(R.id.editTextCode);
            MyFocusChangeListener ofcListener = new MyFocusChangeListener();
            editTextCode.setOnFocusChangeListener(ofcListener);

            Button button2 = (Button) dialog.findViewById(R.id.dialogButtonCancel);

            Button button1 = (Button) dialog.findViewById(R.id.dialogButtonOK);
            button1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String codeToSave = editTextCode.getText().toString();
                    AsynkTasksManager asynkMngr = new AsynkTasksManager(activity, 14);
                    asynkMngr.setPermalink(sp.getString("currentCreationPerma", ""));

                    asynkMngr.setDialog(dialog);
                    asynkMngr.setServerURL(recognitionURL.split("apiMobile", 2)[0]);
                    asynkMngr.setSecurityToken(securityToken);
                    asynkMngr.setVideoCode(codeToSave);
                    asynkMngr.execute();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editTextCode.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });

            button2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    scan();
                    showing_show_input_dialog = false;
                }
            });

            dialog.show();
        }

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // Only multiEmotionPerma survives recreation, under the key permalink.
        savedInstanceState.putString("permalink", multiEmotionPerma);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        try {
            multiEmotionPerma = savedInstanceState.getString("permalink", "");
        } catch (Exception e) {
            ELog.d("com.cb.emotions", "Exception on restoreInstanceState");
        }
    }

    private void restart() {
        mButtonState = STATE_START;
    }

    /**
     * Creates the SDK once per activity. Each call builds the cloud connection from recognitionURL
     * and securityToken, starts camera capture, sets the search controller and installs the
     * tracking handler. Because the connection reads those fields at this point, the extras must
     * already be parsed. In on-device mode it also looks up or adds the bundled collection.
     */
    public void initializeCloudRecog() {
        // Get instance of CraftARSDK class
        if (mCraftARSDK == null) {
            mCraftARSDK = CraftARSDK.Instance();
            mCraftARSDK.init(this); // Passing 'this' Activity as parameter
        }
        // Get instance of DalteNixCloudRecognition class
        mCloudRecognition = DalteNixCloudRecognition.Instance();

        MyCRSConnect myCrsConnect = new MyCRSConnect(this);
        myCrsConnect.setSearchUrl(recognitionURL);
        myCrsConnect.setConnectUrl(recognitionURL);
        myCrsConnect.setSecurityToken(securityToken);

        // Set connection parameters
        mCloudRecognition.setCRSConnect(myCrsConnect);
        mCloudRecognition.setDalteNixSearchResponseHandler(this);

        // Embedded custom search is turned on only for the on-device collection.
        if (ondevice_collection) {
            mCloudRecognition.setEmbedCustom(true);
        } else {
            mCloudRecognition.setEmbedCustom(false);
        }
        // Start camera preview
        mCraftARSDK.startCapture(this);
        // Set SearchController
        mCraftARSDK.setSearchController(mCloudRecognition.getSearchController());


        // Initialize tracking
        mCatchoomTracking = DalteNixTracking.Instance();


        // Define a listener to listen when an item is tracked successfully
        final ImageView mCameraRec = (ImageView) activity.findViewById(R.id.cameraEncuadre);
        // Keeps the frame and restartTracking in step with tracking: a found item turns the frame
        // green, and a lost item restarts scanning and arms two timers.
        tracking_handler = new DalteNixTracking.TrackingEventsHandler() {
            public void trackingStarted(DalteNixItemAR item) {
                // If an item is tracked, we stop the frame animation and turn it green
                if (mCameraRec != null) {
                    ELog.d(tag, "Called tracking started");
                    mCameraRec.clearAnimation();
                    mCameraRec.setImageDrawable(getResources().getDrawable(R.drawable.camera_recuadro_green));
                    appIsTracking = true;
                    last_recognition = System.currentTimeMillis();
                    // Both pending runnables act only while restartTracking is true, so clearing
                    // it here cancels their work.
                    restartTracking = false;
                }
            }

            ;

            public void trackingLost(DalteNixItemAR item) {
                // When the item is lost we pause the video and restart the scanner
                ELog.d(tag, "CALLED TRACKINGLOST");

                // Allows launchFullscreen to open again for this loss.
                sp.edit().putBoolean("fullscreen_mode_launched", false).commit();
                // The playback position is captured before scan so full screen can resume there;
                // with no video it stays 0.
                int position = 0;
                if (last_video_ref != null) {
                    last_video_ref.pause();
                    position = last_video_ref.getPositionMS();
                }
                final int mSeekTo = position;
                Log.d(TAG, "last_video_ref.positionMS: " + mSeekTo);

                try {
                    setAnimation();

                } catch (Exception e) {

                }
                scan();
                appIsTracking = false;
                restartTracking = true;


                //We start the timer to launch full screen mode, on the UI thread
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // If no trackingStarted arrives within 500 ms, tracking is cleared
                                // and the last video opens full screen at the saved position; a
                                // loss at 12000 ms resumes at 12000 ms. An empty lastVideoPath
                                // only logs.
                                if (restartTracking) {
                                    clearTracking();
                                    launchFullscreen(lastVideoPath, lastVideoPermalink, mSeekTo);
                                    restartTracking = false;
                                }
                            }
                        },
                        500
                );

                // Only the first loss in a burst schedules the 3-second cleanup; later losses just
                // raise restartingCount until that timer sets it back to 0. If the 500 ms timer
                // has already run, restartTracking is false, so this timer only resets the count.
                if (restartingCount == 0) {
                    // We clear the tracking in case the item was not found again
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (restartTracking) {
                                        clearTracking();
                                        restartTracking = false;
                                        Log.d(TAG, "Tracking cleaned!");
                                    }
                                    restartingCount = 0;
                                }
                            },
                            3000
                    );

                }
                restartingCount++;

            }

            ;

            public void trackingTimeoutOver() {
                // Recognition timeout reached and no item was tracked
            }
            ;
        };
        mCatchoomTracking.setTrackingEventsHandler(tracking_handler);

        if (ondevice_collection) {
            DalteNixOnDeviceCollectionManager collectionManager = DalteNixOnDeviceCollectionManager.Instance();
            // A collection already known under MY_COLLECTION_TOKEN is reused. Otherwise the
            // bundled asset is added, and collectionAdded or addCollectionFailed reports back.
            ondeviceCollection = collectionManager.get(MY_COLLECTION_TOKEN);
            if (ondeviceCollection != null) {
                //The collection has been added. You can start searching in the collection.
                Log.d(getClass().getSimpleName(), "Collection already added, starting launchers activity!");
            } else {
                // Add collection. The local collection is deployed from bundletest.zip in the assets folder.
                Log.d(getClass().getSimpleName(), "Collection NOT added, adding collection");
                collectionManager.addCollection("bundletest.zip", this);
            }

        }

    }

    /**
     * Adds every AR item of the on-device collection to the tracker, logging items it rejects and
     * skipping non-AR items. It then starts tracking even if nothing was added.
     */
    private void loadCollection() {
        if (ondeviceCollection != null) {
            for (String itemUUID : ondeviceCollection.listItems()) {
                DalteNixItem item = ondeviceCollection.getItem(itemUUID);
                if (item.isAR()) {
                    DalteNixItemAR itemAR = (DalteNixItemAR) item;
                    DalteNixError error = mCatchoomTracking.addItem(itemAR);
                    if (error != null) {
                        //Here the item failed to track
                        Log.d("com.cb.emotions", error.getErrorMessage());
                    }
                }
            }
        } else {
            Log.d("com.cb.emotions", "ONDEVICE_COLLECTION IS NULL");
        }
        //We start tracking
        mCatchoomTracking.startTracking();

    }

    /**
     * Once the preview runs, the cloud collection named by point_collection is set, and
     * collectionReady then starts the finder. In on-device mode the collection is also loaded into
     * the tracker.
     */
    @Override
    public void onPreviewStarted(int width, int height) {
        if (sp == null) {
            sp = UtilMethods.getSharedPreferences(this);
        }
        if (mCloudRecognition == null) {
            initializeCloudRecog();
        }
        String token = sp.getString("point_collection", "");
        mCloudRecognition.setCollection(token, this);
//We add the ondevice collection if is requested
        if (ondevice_collection) {
            if (ondeviceCollection == null) {
                ondeviceCollection = DalteNixOnDeviceCollectionManager.Instance().get(MY_COLLECTION_TOKEN);
            }
            loadCollection();
        }
    }

    /**
     * Back clears the upload state, lets the superclass handle it and then finishes the activity;
     * errors from either step are only logged.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed AR Camera");
        backPressedAction();
        try{
            super.onBackPressed();
            Log.d(TAG, "super.onBackPressed");
        }catch(Exception e){
            Log.d(TAG, e+"activity.onBackPressed Excepction");
        }
        try{
            activity.finish();
            Log.d(TAG, "onBackPressed - Activity Finish");
        }catch(Exception ex){
            Log.d(TAG, ex+"activity.finish - Excepction");
        }
    }
    /**
     * The back key is consumed here and runs the same steps as onBackPressed; other keys go to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            Log.d(TAG, "onKeyDown: BACK_KEY pressed");
            backPressedAction();
            try{
                super.onKeyDown(keyCode, event);
                Log.d(TAG, "super.onKeyDown");
            }catch(Exception e){
                Log.d(TAG, e+"activity.onKeyDown Excepction");
            }
            try{
                activity.finish();
                Log.d(TAG, "onKeyDown - Activity Finish");
            }catch(Exception ex){
                Log.d(TAG, ex+"activity.finish - Excepction");
            }
            return true; // consumed
        }
        return  super.onKeyDown( keyCode,  event);
    }

    /**
     * Clears picFromVid and, when a multi upload was in progress, its creation permalink and
     * flags, so the next camera session starts without them.
     */
    private void backPressedAction(){
        if(scanning == true){
            cancel();
        }
        SharedPreferences sp = getSharedPreferences("EmotionAndroid", Context.MODE_PRIVATE);

        sp.edit().putBoolean("picFromVid", false).commit();
        if (sp.getBoolean("multi_upload", false)) {
            sp.edit().putString("currentCreationPerma", "").commit();
            sp.edit().putBoolean("multi_upload", false).commit();
            sp.edit().putBoolean("imageUploaded", false).commit();
        }
    }

    /**
     * With destroyActivity true, the process ends after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if(scanning == true){
            cancel();
        }
        super.onDestroy();
        if(activity != null){
            if(activity.getBaseContext() != null){
                if(destroyActivity == true){
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Shares the local image when it was downloaded, otherwise the server URL; currentEmotion must
     * already be set by a recognition.
     */
    public void shareImage() {

        if (currentEmotion.getImageDownloaded() == 1) {
            ShareHandler.share(3, currentEmotion.getImg_path_local(), activity);
        } else {
            ShareHandler.share(4, currentEmotion.getImg_path_server(), activity);
        }
    }

    public void setCurrentEmotion(EmotionLocal emotion) {
        currentEmotion = emotion;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Each step runs only while mCloudRecognition is null. A successful initializeCloudRecog sets
     * it, so scan and clearTracking run here only if initialisation failed before that assignment.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mCloudRecognition == null) {
                initializeCloudRecog();
            }
        } catch (Exception e) {
        }
        try {
            if (mCloudRecognition == null) {
                scan();
            }
        } catch (Exception e) {
        }
        try {
            if (mCloudRecognition == null) {
                clearTracking();
            }
        } catch (Exception e) {
        }
        appIsTracking = false;
        full_screen_launched = false;
    }

    /**
     * Returning from the stopped state rebuilds the activity, so onPostCreate runs its whole setup
     * again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        recreate();
    }

    /**
     * Leaving the screen stops the AR video and tracking; errors are logged and not rethrown.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            clearTracking();
            if (scanning) {
                cancel();
            }
        } catch (Exception e) {
            ELog.d(tag, "Exception at opause." + e.getMessage());
        }
    }

    @Override
    protected void onStop() {
        if (scanning) {
            cancel();
        }
        try {
            clearTracking();
        } catch (Exception e) {
        }
        super.onStop();
    }

    public void showCode(String code) {
        UtilMethods.showCustomToast("Your code is: " + code, this);
    }

    public void showLastCode(String code) {
        showCode(code);
    }

    /**
     * Creates a device id once: the first 10 characters of a random UUID, which are 8 hex digits,
     * a hyphen and one more hex digit. The device description is stored as DEVICE-MODEL (PRODUCT)
     * from Build.
     */
    public static void registerNewUser(SharedPreferences sp, Activity activity) {
        if (sp.getString("udid", "").isEmpty()) {
            String udid = UUID.randomUUID().toString().substring(0, 10);
            sp.edit().putString("udid", udid).commit();
            if (sp.getString("", "").isEmpty()) {
                //We store a description of the device
                String device = "";
                device = device + Build.DEVICE;
                device = device + "-" + Build.MODEL + " (" + Build.PRODUCT + ")";
                sp.edit().putString(SessionManagement.DEVICE, device).commit();
            }
        }
    }

    public void setCurrentCode(String code) {
        showCode(code);
    }

    public static SharedPreferences getSharedPreferences(Activity activity) {
        return UtilMethods.getSharedPreferences(activity);
    }

    public static Typeface getTypeface(Activity activity) {
        return UtilMethods.getTypeface(activity);
    }

    public static void downloadNonLocalFiles(Activity activity) {
        UtilMethods.downloadNonLocalFiles(activity);
    }

    /**
     * Resets change_media, which the owner's change-video action in showToast sets to true.
     */
    public void clearDefaults() {
        sp.edit().putBoolean("change_media", false).commit();
    }

    public EmotionLocal getCurrentEmotion() {
        return currentEmotion;
    }

    /**
     * Shows the code toast in one of two forms. A logged-in owner of the current emotion gets
     * change-video and another-code actions. Everyone else gets the code field, with a hint chosen
     * by whether the emotion already has a secure code. The send action is wired in both cases.
     */
    public void showToast() {
        toast.setVisibility(View.VISIBLE);
        try {
            //The owner of the emotion can change its video or enter another code
            if (currentData != null && currentData.has("owner") && currentData.getInt("owner") == 1 && !sp.getString("accountEmail", "").isEmpty() && sp.getBoolean("loggedIn", false)) {
                ELog.d("EmotionsARCamera", "Is owner");
                toastCode.setVisibility(View.GONE);
                toastOwner.setVisibility(View.VISIBLE);
                toastChangeVideoText.setText(activity.getString(R.string.change_video));
                toastAnotherCodeText.setText(activity.getString(R.string.enter_another_code));
                toastChangeVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Changing the video needs a current multicontent. Its video permalink is
                        // stored as current_video_code before the action dialog opens, and
                        // tracking is cleared on the UI thread.
                        if (currentEmotion != null) {
                            Multicontent multi = currentEmotion.getCurrentMulticontent(activity);
                            if (multi != null) {
                                sp.edit().putString("current_video_code", multi.getVidPermalink()).commit();
                                sp.edit().putBoolean("change_media", true).commit();
                                CustomDialogs.createDialogChooseAction(activity, sp, 3);
                                hideToast();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            clearTracking();
                                        } catch (Exception e) {
                                            ELog.d("EmotionsARCamera", "Error clearing tracking: " + e.getLocalizedMessage());
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                toastAnotherCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toastOwner.setVisibility(View.GONE);
                        toastCode.setVisibility(View.VISIBLE);
                        toastEditText.setText("");
                        toastEditText.setHint(activity.getString(R.string.enter_another_code));
                    }
                });
            } else {
                toastOwner.setVisibility(View.GONE);
                toastCode.setVisibility(View.VISIBLE);
                String secureCode = "";
                if (currentData != null) {
                    secureCode = currentData.optString("secure_code");
                }
                ELog.d("EmotionsARCamera", "Secure code: " + secureCode);
                // optString turns a JSON null into the text "null", so that value counts as having
                // no code.
                if (secureCode != null && !secureCode.isEmpty() && !secureCode.equals("null")) {
                    toastEditText.setText("");
                    toastEditText.setHint(activity.getString(R.string.enter_another_code));
                } else {
                    toastEditText.setText("");
                    toastEditText.setHint(activity.getString(R.string.have_a_code));
                }
            }
            toastSendCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sending resets last_permalink so the same emotion can be processed again,
                    // and keeps the code as last_code for the sell button.
                    last_permalink = null;
                    hideToast();
                    String code = toastEditText.getText().toString();
                    last_code = code;
                    if (code.length() > 0) {
                        sp.edit().putString("last_code", code).commit();
                        try {
                            String curr_perma = "no_perma";
                            if (currentData != null) {
                                // A recognition without eMotionId throws here and the task is not
                                // started; with no recognition at all, the placeholder no_perma is
                                // sent.
                                curr_perma = currentData.getString("eMotionId");
                            }
                            AsynkTasksManager asynkMngr = new AsynkTasksManager(activity, 14);
                            asynkMngr.setPermalink(curr_perma);
                            asynkMngr.setVideoCode(code);
                            asynkMngr.setServerURL(recognitionURL.split("apiMobile", 2)[0]);
                            asynkMngr.setSecurityToken(securityToken);
                            asynkMngr.execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        sp.edit().putString("target_code", "").commit();
                        sp.edit().putString("last_code", "").commit();
                    }
                }
            });
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(toastEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public void hideToast() {
        toast.setVisibility(View.GONE);
        hideKeyboard();
    }

    public void hideKeyboard() {
        toastEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(toastEditText.getWindowToken(), 0);
    }

    @Override
    public void collectionReady() {
        mCraftARSDK.startFinder();
    }

    @Override
    public void setCollectionFailed(DalteNixError error) {
        ELog.d(tag, "search failed! " + error.getErrorMessage());
    }

    @Override
    public void onCameraOpenFailed() {
        ELog.e(tag, "EmotionsARCamera. CameraOpenFailed");
    }

    /**
     * Reports which action button was tapped for the current emotion; currentEmotion must be set,
     * and only a successful reply shows a toast.
     */
    public void notify_button_click(String action) {
        RequestParams params = new RequestParams();
        params.put("email", "");
        params.put("emotion_id", currentEmotion.getPermalink());
        params.put("perform_action", action);
        EmotionsAPI.post("notify_action_button", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Toast.makeText(activity, getResources().getString(R.string.button_pressed), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void action_send_email(String address) {
        // Opens a chooser of mail apps with the address filled in and a fixed subject.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "emotionsAR");
        startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    public void action_perform_call(String number) {
        Uri call = Uri.parse("tel:" + number);
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        Intent surf = new Intent(Intent.ACTION_DIAL, call);
        startActivity(surf);
    }

    /**
     * Opens the URL with an app that handles ACTION_VIEW. searchResults adds a scheme to browser
     * links first, while hyperlink actions pass the text after their prefix unchanged.
     */
    public void action_open_url(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Collapses the target banner back to its prompt text and hides the keyboard; it does not
     * clear the stored target_code.
     */
    public void hide_target_toast() {
        EditText set_code = (EditText) findViewById(R.id.set_code);
        set_code.setVisibility(View.GONE);
        Log.d(TAG, "He entrado en hide target toast");
        Button button_ok = (Button) findViewById(R.id.button_target);
        button_ok.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.set_target)).setVisibility(View.VISIBLE);
        ImageView view_close_toast = (ImageView) findViewById(R.id.button_close_toast);
        view_close_toast.setVisibility(View.GONE);
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(set_code.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    public String getCurrentSecurityToken() {
        return securityToken;
    }

    // Hides the keyboard when the code field loses the focus
    private class MyFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v.getId() == R.id.editTextCode && !hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }
}
