/*
 * Lists the records that DbHandler.getAllViewed returns, newest last-seen first, through
 * CustomAdapterViewed. When the query returns nothing, the alert message view is made fully
 * opaque, and the list still gets an empty adapter.
 */
package com.talrinia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.talrinia.sdk.models.ImageEmotion;
import com.talrinia.sdk.utils.CustomAdapterViewed;
import com.talrinia.sdk.utils.DbHandler;

import java.util.ArrayList;
import java.util.Collections;

public class EmotionsViewed extends Activity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emotions_viewed);

        ListView list = (ListView)findViewById(R.id.list);
		DbHandler db = new DbHandler(this);
		ArrayList<ImageEmotion> emotions_viewed = db.getAllViewed(this);

		if(emotions_viewed.isEmpty()){
			findViewById(R.id.alertMessage).setAlpha(1);
		}

        // Sorts in place in descending order of the last_seen_at strings. Records that have an
        // empty value go to the end.
        Collections.sort(emotions_viewed, ImageEmotion.getByLastSeen());

        Log.d("Emotions", "Viewed: " + emotions_viewed);
        
        CustomAdapterViewed adapter =new CustomAdapterViewed(this,emotions_viewed);
        adapter.setNotifyOnChange(true);
        
        list.setAdapter(adapter);
    }
}
