/*
 * Stand-in for the ShareSDK Alipay share callback activity (AlipayHandlerActivity), which cannot be
 * had here; the app only extends it (apshare/ShareEntryActivity), so it has no members of its own.
 */
package cn.sharesdk.alipay.share;

import android.app.Activity;

/**
 * The activity Alipay returns to after a share.
 */
public class AlipayHandlerActivity extends Activity {
}
