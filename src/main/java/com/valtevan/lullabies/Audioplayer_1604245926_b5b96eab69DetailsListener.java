/*
 * Connects an AudioDetailsTask to AudioplayerActivity for one item: a loaded result goes to
 * detailsLoaded along with that item, and an error may leave its message in lastErrorMessage.
 */
package com.valtevan.lullabies;

/**
 * Download listener bound to a single item. The item is handed back with the result.
 */
final class Audioplayer_1604245926_b5b96eab69DetailsListener implements AudioDetailsTask.ItemListener {

    final AudioplayerActivity activity;
    final AudioItem item;
    
    Audioplayer_1604245926_b5b96eab69DetailsListener(AudioplayerActivity activity, AudioItem item) {
        
    	this.activity=activity;
    	this.item=item;
    }
    @Override
    public final void onLoaded(AudioDetails result) {
    	// No check is made on the result; null is passed on as received.
    	AudioplayerActivity.detailsLoaded(activity, item, result);
	}
    @Override
	public final void onError(String message, int code) {
		// only the messages for codes -3 and -1 are kept
		if (code == -3 || code == -1) {
			// A later message with one of these codes overwrites the earlier one.
			activity.lastErrorMessage = message;
		}
	}
	}
