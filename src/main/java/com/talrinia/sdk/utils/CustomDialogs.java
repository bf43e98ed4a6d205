/*
 * Builds and shows modal dialogs: a code-entry dialog and a chooser whose layout, button labels
 * and click actions all come from an integer action. Action 1 offers sign-up or login. Action 2
 * offers adding content or a code. Actions 3, 5 and 6 offer recording or picking a video. Action 4
 * offers a gallery photo, a camera picture or a frame from a video. Action 7 offers changing the
 * video or the code. Some buttons reopen the chooser with another action; they clear the current
 * dismiss listener first, so only the nested dialog's dismissal restarts scanning in
 * EmotionsARCamera. Shared preferences carry flags and the permalink between these dialogs.
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.R;
import com.talrinia.sdk.models.EmotionLocal;

/**
 * Static helpers only; each call creates a new Dialog on the given activity.
 */
public class CustomDialogs {

    /**
     * textView is passed through to the background task and may be null, as when the code dialog
     * is opened from action 7.
     */
    public static void createAskCodeDialog(final Activity activity, final int action, final TextView textView) {
        final SharedPreferences sp = EmotionsARCamera.getSharedPreferences(activity);

        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);

        dialog.setContentView(R.layout.custom_dialog_addcode);
        dialog.setCanceledOnTouchOutside(false);

        final EditText editTextCode = (EditText) dialog.findViewById(R.id.editTextCode);

        // Only action 1 sets a hint; any other value keeps the layout's own hint.
        switch (action) {
            case 1:
                editTextCode.setHint(activity.getResources().getString(R.string.add_code));
                break;
        }

        Button buttonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
        Button buttonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                String codeToSave = editTextCode.getText().toString();
                // Input is rejected when it is shorter than 2 characters or when isAlphaNumeric
                // rejects it. For example, "a" shows the toast and "ab1" is accepted. The dialog
                // stays open after a rejection.
                if (codeToSave.length() < 2 || !UtilMethods.isAlphaNumeric(codeToSave)) {
                    UtilMethods.showCustomToast("Only letters and numbers allowed and at least it must be 2 chars.", activity);
                } else {

                    // Permalink of the video being edited, read from preferences; it defaults to
                    // an empty string when unset.
                    String vidPerma = sp.getString("edit_code_vid_perma", "");

                    // Task type 17 receives the permalink, the new code and the target TextView.
                    // The dialog closes right after execute starts, without waiting for the
                    // result.
                    AsynkTasksManager asynkMngr = new AsynkTasksManager(activity, 17);
                    asynkMngr.setPermalink(vidPerma);
                    asynkMngr.setVideoCode(codeToSave);
                    asynkMngr.setTextViewCode(textView);
                    asynkMngr.execute();

                    dialog.dismiss();
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void createDialogChooseAction(final Activity activity, final SharedPreferences sp, final int action) {
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);

        dialog.setCanceledOnTouchOutside(false);

        // Actions 4 to 6 use the layout with an info tip; any other action uses the plain chooser.
        switch (action) {
            case 4:
            case 5:
            case 6:
                dialog.setContentView(R.layout.custom_dialog_select_way_with_info);
                break;
            default:
                dialog.setContentView(R.layout.custom_dialog_choose_way);
                break;
        }

        Button buttonLeft = (Button) dialog.findViewById(R.id.custom_dialog_action1);
        Button buttonRight = (Button) dialog.findViewById(R.id.custom_dialog_action2);
        final Button buttonThird = (Button) dialog.findViewById(R.id.custom_dialog_action3);
        TextView textTip = (TextView) dialog.findViewById(R.id.tip_dialog);

        // The font is read from assets on every call.
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "proxima.otf");

        buttonRight.setTypeface(typeface);
        buttonLeft.setTypeface(typeface);

        // The tip view is touched only for actions 4, 5 and 6, which load the info layout.
        if (action == 4)
            textTip.setTypeface(typeface);

        // Actions outside 1 to 7 keep the layout's default labels.
        switch (action) {
            case 1:
                buttonLeft.setText(activity.getResources().getString(R.string.signup));
                buttonRight.setText(activity.getResources().getString(R.string.login));
                buttonThird.setText(activity.getResources().getString(R.string.forgot_your_password));
                break;
            case 2:
                buttonLeft.setText(activity.getResources().getString(R.string.add_content));
                buttonRight.setText(activity.getResources().getString(R.string.add_code));
                break;
            case 3:
            case 5:
            case 6:
                if (action == 6)
                    textTip.setText("");

                if (action == 5)
                    textTip.setText("");

                buttonLeft.setText(activity.getResources().getString(R.string.record_new_video));
                buttonRight.setText(activity.getResources().getString(R.string.choose_video_gallery));
                break;
            case 4:
                buttonLeft.setText(activity.getResources().getString(R.string.choose_photo_gallery));
                buttonRight.setText(activity.getResources().getString(R.string.take_a_picture));
                textTip.setText("");
                break;
            case 7:
                buttonLeft.setText(activity.getResources().getString(R.string.change_video));
                buttonRight.setText(activity.getResources().getString(R.string.change_code));
                break;
        }

        buttonLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                switch (action) {
                    case 3:
                    case 5:
                    case 6:
                        if (action == 6)
                            sp.edit().putBoolean("picFromVid", true).commit();

                        // Updating the image path casts the activity to EmotionsARCamera, so it
                        // runs only for action 3 and only when the activity's class name contains
                        // Camera.
                        if (action == 3 && activity.getLocalClassName().contains("Camera"))
                            updateImagePath(activity);

                        UtilMethods.startRecordNewVideo(activity);
                        break;

                    case 7:
                        // Marks the following video choice as a replacement before the nested
                        // video chooser (action 3) opens.
                        sp.edit().putBoolean("change_media", true).commit();
                        // The nested chooser restarts scanning when it is dismissed.
                        dialog.setOnDismissListener(null);
                        createDialogChooseAction(activity, sp, 3);
                        break;

                    case 2:
                        // When not logged in, action 2 only dismisses, which skips the scan
                        // because of the action 2 rule.
                        if (sp.getBoolean("loggedIn", false)) {
                            createDialogChooseAction(activity, sp, 3);
                        }
                        break;
                    case 4:
                        // The two request codes tell the two photo choices apart in the result.
                        UtilMethods.createIntentForResult(activity, EmotionsARCamera.IMAGE_PICK_REQUEST_CODE);
                        break;
                }
                // Every left click dismisses the dialog, firing whichever dismiss listener is
                // still registered.
                dialog.dismiss();
            }
        });

        buttonRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (action) {
                    case 3:
                    case 5:
                    case 6:
                        if (action == 6)
                            sp.edit().putBoolean("picFromVid", true).commit();

                        if (action == 3 && activity.getLocalClassName().contains("Camera"))
                            updateImagePath(activity);

                        UtilMethods.startIntentPickFile(activity);
                        break;

                    case 7:
                        // Changing the code opens the code dialog with action 1 and no TextView to
                        // update.
                        createAskCodeDialog(activity, 1, null);
                        break;

                    // Assumes the activity is an EmotionsARCamera; the cast has no class-name
                    // check.
                    case 2:
                        ((EmotionsARCamera) activity).showInputDialog();
                        break;
                    case 4:
                        UtilMethods.createIntentForResult(activity, EmotionsARCamera.IMAGE_CAPTURE_REQUEST_CODE);
                        break;
                }
                dialog.dismiss();
            }
        });

        // The third button is set up only for action 1, or for action 4 when the locked_collection
        // flag is true. Otherwise it stays in the layout's default state.
        if (buttonThird != null) {
            if (action == 1 || (action == 4 && sp.getBoolean("locked_collection",
                    false))) {
                switch (action) {
                    case 4:
                        buttonThird.setText(activity.getResources().getString(R.string.choose_a_frame_from_video));
                        break;
                }
                buttonThird.setTypeface(typeface);

                buttonThird.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (action) {
                            case 1:
                                // For action 1 the third button only dismisses.
                                break;
                            case 4:
                                // Reopens as action 6, which marks the chosen video as a source
                                // for a picture. It restarts scanning when it is dismissed.
                                dialog.setOnDismissListener(null);
                                createDialogChooseAction(activity, sp, 6);
                                break;
                        }

                        dialog.dismiss();
                    }
                });
                buttonThird.setVisibility(View.VISIBLE);
            }
        }

        // Registered before show. Each dismissal from a camera activity restarts scanning, except
        // for action 2 and for a dialog that opened a nested chooser, whose dismissal triggers the
        // scan instead.
        setDismissAction(activity, dialog, action);

        // Shows the dialog only if it is not already showing.
        if (!dialog.isShowing())
            dialog.show();

    }

    /**
     * The class-name check guards the cast to EmotionsARCamera. Action 2 is excluded because its
     * choices either open another dialog or dismiss without scanning.
     */
    private static void setDismissAction(final Activity activity, final Dialog dialog, final int action) {

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activity.getLocalClassName().contains("Camera")) {
                    //Scan again after the dialog is dismissed.
                    if (action != 2) {
                        ((EmotionsARCamera) activity).scan();
                    }
                }
            }
        });
    }

    /**
     * Reloads the camera's current emotion from the database by permalink and stores its local
     * image path under pic_file_url. It requires an EmotionsARCamera activity and a matching
     * database record.
     */
    public static void updateImagePath(Activity activity) {
        EmotionLocal emLocal = ((EmotionsARCamera) activity).getCurrentEmotion();

        DbHandler dbHandler = new DbHandler(activity);
        // The stored record replaces the in-memory emotion, so the saved path is the one in the
        // database.
        emLocal = dbHandler.findEmotion(emLocal.getPermalink());

        SharedPreferences sp = EmotionsARCamera.getSharedPreferences(activity);
        sp.edit().putString("pic_file_url", emLocal.getImg_path_local()).commit();
    }
}
