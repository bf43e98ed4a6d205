/*
 * Binds a list of ImageEmotion items to rows that show a thumbnail and action icons, treating each
 * item as either an EmotionLocal or a Multicontent. Every listener captures its row's position
 * when the row is built and reads the item from that index. Tapping the thumbnail opens
 * FullScreenVideo for a result. Share downloads the server image. Delete removes the record from
 * the database, hides the row, drops the item from the list and refreshes the adapter. The list
 * given to the constructor is also the list handed to ArrayAdapter, so removals here change what
 * the superclass counts and returns.
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrinia.sdk.FullScreenVideo;
import com.talrinia.sdk.R;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.ImageEmotion;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.file_download.DownloadFile;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class CustomAdapterViewed extends ArrayAdapter<ImageEmotion> {

    public String tag = "com.cb.emotions";

    private final Activity activity;
    /**
     * Holds the same instance as the superclass, not a copy; the field initializer is replaced in
     * the constructor.
     */
    private ArrayList<ImageEmotion> imageEmotions = new ArrayList<>();
    ImageLoader imageLoader;
    /**
     * Self reference so the anonymous delete listener can call notifyDataSetChanged on this
     * adapter.
     */
    CustomAdapterViewed adapter = null;
    DbHandler dbHandler;

    public CustomAdapterViewed(Activity activity,
                               ArrayList<ImageEmotion> imageEmotions) {
        super(activity, R.layout.list_emotions_custom, imageEmotions);
        this.activity = activity;
        this.dbHandler = new DbHandler(activity);
        this.imageEmotions = imageEmotions;
        this.imageLoader = UtilMethods.getImageLoader(activity);
        this.adapter = this;
    }

    @Override
    public View getView(final int position, View view, @NonNull ViewGroup parent) {

        final View rowView;

        final LayoutInflater inflater = activity.getLayoutInflater();
        // A fresh row is inflated on every call and the recycled view is ignored, so each bind
        // gets a new id and new listeners.
        rowView = inflater.inflate(R.layout.list_emotions_custom, null);

        //Random id so this row can be found again when it is deleted.
        rowView.setId(new Random().nextInt(10000000));

        ImageEmotion currentImg = imageEmotions.get(position);


        String localImgUrl, serverImgUrl;

        Multicontent multi = null;
        // The item kind is chosen by runtime class name: any class whose name contains
        // EmotionLocal is read as local, and anything else is cast to Multicontent. multi stays
        // null for local items, which later decides whether the code block is shown.
        if (currentImg.getClass().toString().contains("EmotionLocal")) {
            EmotionLocal emLocal = ((EmotionLocal) currentImg);
            localImgUrl = emLocal.getImg_path_local();
            serverImgUrl = emLocal.getImg_path_server();
        } else {
            multi = ((Multicontent) currentImg);
            localImgUrl = multi.getImage_local_url();
            serverImgUrl = multi.getImageServerUrl();
        }

        //Image thumbnail of a current emotion which is going to be loaded.
        final ImageView imageView = (ImageView) rowView.findViewById(R.id.listImgPreview);

        try {
            String imgPath = "";
            if (localImgUrl != null && !localImgUrl.isEmpty()) {
                imgPath = "file:///" + localImgUrl;
            } else {
                // The server URL is used only while connected; otherwise imgPath stays empty and
                // no image is requested, so the layout's default image remains.
                if (UtilMethods.checkInternetConnection(activity)) {
                    imgPath = serverImgUrl;
                }
            }

            Log.d("CustomAdapterViewed", "Image url: " + imgPath);

            if (!imgPath.isEmpty()) {
                imageLoader.displayImage(imgPath, imageView);
            }

        } catch (Exception e) {
            // Any exception while choosing or loading the image falls back to the info_button_new
            // drawable.
            imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.info_button_new));
            Log.d(tag, "Error getting uri from item. " + e.getMessage());
        }

        imageView.setOnClickListener(new View.OnClickListener() {

            // Position as it was when this row was bound, not its current index.
            int pos = position;

            @Override
            public void onClick(View v) {

                boolean local = true;

                ImageEmotion img = imageEmotions.get(pos);

                String pathLocal, pathServer, permalink;

                if (img.getClass().toString().contains("EmotionLocal")) {
                    pathLocal = ((EmotionLocal) img).getVid_path_local();
                    pathServer = ((EmotionLocal) img).getVid_path_server();
                    permalink = ((EmotionLocal) img).getPermalink();
                } else {
                    pathLocal = ((Multicontent) img).getVid_path_local();
                    pathServer = ((Multicontent) img).getVid_path_server();
                    permalink = ((Multicontent) img).getPermalink();
                }

                //Check wheather video has to play from local or server.
                String vidUrl;
                // The local video is used only when its path is non-empty and checkVideoPlayable
                // accepts the file; otherwise the server path is used. If that is null, nothing is
                // launched.
                if (pathLocal != null && !pathLocal.equals("")) {
                    if (UtilMethods.checkVideoPlayable(new File(pathLocal), activity))
                        vidUrl = pathLocal;
                    else
                        vidUrl = pathServer;
                } else
                    vidUrl = pathServer;

                Log.d(tag, "Clicked: " + pos);

                if (local || DbHandler.isThereConnection(activity)) {
                    if (vidUrl != null) {
                        Intent fullScreenIntent = new Intent(activity, FullScreenVideo.class);

                        fullScreenIntent.putExtra("vidUrl", vidUrl);
                        fullScreenIntent.putExtra("permalink", permalink);

                        // Launched for result with request code 1, passing the chosen URL and
                        // permalink as extras.
                        activity.startActivityForResult(fullScreenIntent, 1);
                    }
                }
            }
        });

        final ImageView imgViewPencil = (ImageView) rowView.findViewById(R.id.listChangeCode);
        final ImageView imgViewPrint = (ImageView) rowView.findViewById(R.id.listPrint);
        final ImageView rotateVideo = (ImageView) rowView.findViewById(R.id.listRotateVideo);
        final ImageView imgViewChangeVid = (ImageView) rowView.findViewById(R.id.imageViewChangeVid);


        if (multi != null) {
            LinearLayout layout1 = (LinearLayout) rowView.findViewById(R.id.layout_code);
            TextView textCode = (TextView) rowView.findViewById(R.id.text_code);

            String code = ((Multicontent) currentImg).getCode();

            // Only Multicontent rows reach this check, and getCode must not return null. An empty
            // code hides the whole code layout.
            if (!code.isEmpty()) {
                layout1.setVisibility(View.VISIBLE);

                textCode.setText(code);
                textCode.setVisibility(View.VISIBLE);
                textCode.setTextColor(Color.WHITE);

                imgViewPencil.setVisibility(View.VISIBLE);
            } else
                layout1.setVisibility(View.GONE);
        }


        //Rotate video for now it's disabled.
        rotateVideo.setVisibility(View.GONE);
        // Print and change-video icons are hidden on every row.
        imgViewPrint.setVisibility(View.GONE);
        imgViewChangeVid.setVisibility(View.GONE);


        //Share this item.
        ImageView share = (ImageView) rowView.findViewById(R.id.listShare);
        share.setOnClickListener(new View.OnClickListener() {

            int pos = position;

            @Override
            public void onClick(View v) {

                ImageEmotion img = imageEmotions.get(pos);

                String imgUrl = img.getClass().toString().contains("EmotionLocal") ? ((EmotionLocal) img).getImg_path_server() : ((Multicontent) img).getImageServerUrl();
                // Shares by downloading the item's server image URL, not its local copy.
                DownloadFile downloadFile = new DownloadFile(activity, imgUrl);
                downloadFile.execute();

            }
        });

        //Delete an item from the list and from db.
        final ImageView delete = (ImageView) rowView.findViewById(R.id.listRemoveItem);
        delete.setOnClickListener(new View.OnClickListener() {

            int pos = position;
            // The id is copied at bind time so the click can find this row again through the
            // activity's view tree.
            int view_delete_id = rowView.getId();

            @Override
            public void onClick(View v) {

                final View viewToHide = activity.findViewById(view_delete_id);

                ImageEmotion img = imageEmotions.get(pos);

                if (img.getClass().toString().contains("EmotionLocal")) {
                    EmotionLocal emotion = ((EmotionLocal) img);
                    dbHandler.deleteEmotionLocal(emotion);
                } else {
                    Multicontent multicontent = ((Multicontent) img);
                    dbHandler.deleteMulticontent(multicontent);
                }

                // The item is marked invisible before removal, so any rebuild of this item
                // collapses the row again at the end of getView.
                img.setIsVisible(false);

                UtilMethods.hideRow(viewToHide);

                // Removes by index through the int overload, using the bound position.
                imageEmotions.remove(pos);
                adapter.notifyDataSetChanged();
            }
        });

        if (!currentImg.isVisible())
            UtilMethods.hideRow(rowView);

        return rowView;
    }
}
