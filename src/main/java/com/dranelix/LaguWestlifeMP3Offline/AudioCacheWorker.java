package com.dranelix.LaguWestlifeMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the services that AudioCacheService relays for share: each runs its intents one at a time on
 * the IntentService worker and answers with the local broadcast "<name>.broadcast.<result>", carrying
 * the extras it was started with. Stopping the service marks the work in hand cancelled.
 */
abstract class AudioCacheWorker extends IntentService {

	private final String			name;
	LocalBroadcastManager			broadcastManager;
	volatile boolean				cancelled;

	AudioCacheWorker(String name) {
		super( name );
		this.name = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	final Intent answer(String result, Intent startIntent) {
		Intent intent = new Intent( "com.dranelix.LaguWestlifeMP3Offline." + name + ".broadcast." + result );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtras( startIntent );
		return intent;
	}

	final void broadcast(String result, Intent startIntent) {
		broadcastManager.sendBroadcast( answer( result, startIntent ) );
	}
}
