/*
 * Leaves the activity's info fields and showingInfo unchanged; the only visible effects are dialog
 * 3 closing and a long toast with the unable_to_get_track_info message.
 */
package com.valtevan.lullabies;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of opening the editor.
 */
final class Audioplayer_1604245926_b5b96eab69TrackInfoErrorRunnable implements Runnable
{

	 final AudioplayerActivity activity;

    Audioplayer_1604245926_b5b96eab69TrackInfoErrorRunnable(AudioplayerActivity activity) {   
    		this.activity=activity;
    	}

	    	@Override
	   		public final void run() {
		  		activity.removeDialog(3);
		    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	   	}
}
