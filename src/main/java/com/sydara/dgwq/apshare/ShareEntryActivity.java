/*
 * Subclasses AlipayHandlerActivity unchanged, so all its behavior comes from that library class.
 */
package com.sydara.dgwq.apshare;

import cn.sharesdk.alipay.share.AlipayHandlerActivity;

public class ShareEntryActivity extends AlipayHandlerActivity {
}
