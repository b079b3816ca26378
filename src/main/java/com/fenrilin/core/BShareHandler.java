package com.fenrilin.core;

import android.os.Parcelable;

/**
 * 事件处理接口
 * 
 */
public interface BShareHandler extends Parcelable {
	/**
	 * 通知stamp值
	 */
	void onStamp(long stamp);

	/**
	 * 用于统计分享的内容：分享成功、分享失败、需要验证的数量
	 * 
	 * @param success
	 *            成功数量
	 * @param failure
	 *            失败数量
	 * @param needAuth
	 *            需要验证数量
	 */
	void onShareStats(long stamp, int success, int failure, int needAuth);

	/**
	 * 验证失败
	 * 
	 * @param platform
	 *            验证失败的平台
	 */
	void onVerifyError(PlatformType platform);

	/**
	 * 分享的数据返回
	 * 
	 * @param item
	 *            分享的数据
	 */
	void onShareItem(PlatformType platform, BSShareItem item);

	/**
	 * 验证成功
	 * 
	 * @param tokenInfo
	 *            验证信息
	 */
	void onVerifySuccess(PlatformType platform, TokenInfo tokenInfo);

	/**
	 * 第三方返回的数据
	 * 
	 * @param platform
	 *            对应的平台
	 * @param result
	 *            返回的结果
	 */
	void onResult(PlatformType platform, ShareResult result);
}
