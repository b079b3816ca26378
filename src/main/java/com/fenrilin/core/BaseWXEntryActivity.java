/*
 * Receives WeChat SDK callbacks and turns each response code into a ShareResult sent through
 * ShareDispatcher for PlatformType.WECHAT. onCreate builds the SDK handle with the app id from
 * ShareConfig, registers that id and passes the launching intent to the handle with this activity
 * as handler, which is how onResp gets called. Being abstract, it is used through a subclass.
 */
package com.fenrilin.core;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseWXEntryActivity extends Activity implements com.tencent.mm.sdk.openapi.IWXAPIEventHandler {

    private com.tencent.mm.sdk.openapi.IWXAPI wxApi;

    @Override
    public void onResp(com.tencent.mm.sdk.openapi.BaseResp resp) {
        // Code 0 is reported as success with no message; -2, -4 and every other code become
        // failures carrying the string resource named in each call, so those names must exist in
        // the app.
        switch (resp.errCode) {
            case 0:
                ShareDispatcher.dispatchResult(PlatformType.WECHAT, new ShareResult(true, null));
                break;
            case -2:
                ShareDispatcher.dispatchResult(
                        PlatformType.WECHAT,
                        new ShareResult(false, getString(com.fenrilin.util.ResourceUtil.getIdentifier(this, "string", "bshare_wechat_errcode_cancel"))));
                break;
            case -4:
                ShareDispatcher.dispatchResult(
                        PlatformType.WECHAT,
                        new ShareResult(false, getString(com.fenrilin.util.ResourceUtil.getIdentifier(this, "string", "bshare_wechat_errcode_deny"))));
                break;

            default:
                ShareDispatcher.dispatchResult(
                        PlatformType.WECHAT,
                        new ShareResult(false, getString(com.fenrilin.util.ResourceUtil.getIdentifier(this, "string", "bshare_wechat_errcode_unknown"))));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = com.tencent.mm.sdk.openapi.WXAPIFactory.createWXAPI(this, ShareConfig.getInstance().getWechatAppId(), true);
        wxApi.registerApp(ShareConfig.getInstance().getWechatAppId());
        wxApi.handleIntent(getIntent(), this);
    }

}
