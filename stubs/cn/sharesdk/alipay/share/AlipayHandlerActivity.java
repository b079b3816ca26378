/*
 * Stand-in for the ShareSDK Alipay share callback activity (AlipayHandlerActivity), which cannot be
 * had here; the app only extends it (apshare/ShareEntryActivity). There is no Alipay app to hand a
 * share result to it, so it only does what the SDK's does once it has passed the result on: close.
 */
package cn.sharesdk.alipay.share;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity Alipay returns to after a share.
 */
public class AlipayHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Closes without reading the intent, so no share result reaches a listener.
		finish();
	}
}
