/*
 * Holds one piece of content to share to a third-party platform (target platform, title, summary,
 * source, url and image bytes) and carries it between Android components as a Parcelable.
 * buildShareUrl wraps the url, the publisher UUID from the ShareConfig singleton and a site id
 * into one query url. isValid tells callers whether both url and platform are set. Equality and
 * hash use only the url, so two items with the same url but different platforms count as equal.
 */
package com.fenrilin.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 分享至第三方平台的数据类
 * 
 */
public class BSShareItem implements Parcelable {
	/**
	 * 目标平台
	 */
	PlatformType platform;
	/**
	 * Share title; it is set only by the four-argument constructor or when unparceling, since
	 * there is no setter.
	 */
	String title;
	/**
	 * 分享的摘要信息
	 */
	String summary;
	/**
	 * 分享内容的来源
	 */
	String source;
	/**
	 * 分享的url
	 */
	String url;

	/**
	 * 分享的图片
	 */
	byte[] image;

	/**
	 * Leaves every field null; createFromParcel uses it and then fills the fields directly.
	 */
	public BSShareItem() {
	}

	/**
	 * 
	 * @param platform
	 *            目标平台
	 * @param title
	 *            分享的标题
	 * @param summary
	 *            分享的摘要
	 * @param url
	 *            分享的url地址
	 */
	public BSShareItem(PlatformType platform, String title, String summary,
			String url) {
		super();
		this.platform = platform;
		this.title = title;
		this.summary = summary;
		this.url = url;
	}

	public PlatformType getPlatform() {
		return platform;
	}

	public void setPlatform(PlatformType platform) {
		this.platform = platform;
	}

	/**
	 * 设置分享摘要
	 * 
	 * @param summary
	 *            分享的摘要
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * 设置分享图片
	 * 
	 * @param bs
	 *            图片字节数组
	 */
	public void setImage(byte[] bs) {
		this.image = bs;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * 对url进行拼接构建
	 * 
	 * @param site
	 *            目标站点，为空时使用平台标识
	 * @return 拼接后的分享地址
	 */
	public String buildShareUrl(String site) {
		// 构建查询参数串
		String publisherUuid = ShareConfig.getInstance().getPublisherUuid();
		String queryStr;
		// Normalising writes back to the field, so after this call a null url has become "" for
		// getUrl and toString as well.
		url = TextUtils.isEmpty(url) ? "" : url;
		publisherUuid = TextUtils.isEmpty(publisherUuid) ? "" : publisherUuid;
		// Example: with site null and platform set, the site parameter is
		// platform.getPlatformId(); with both null it is empty.
		site = TextUtils.isEmpty(site) ? (platform != null ? platform.getPlatformId()
				: "") : site;
		try {
			// Only the url is percent-encoded; publisher UUID and site go in as they are,
			// replacing ^2 and ^3, while the encoded url replaces ^1.
			queryStr = TextUtils.expandTemplate(
					"http://www.sharekit.example/burl?url=^1&publisherUuid=^2&site=^3",
					URLEncoder.encode(url, "UTF-8"), publisherUuid, site)
					.toString();
		} catch (UnsupportedEncodingException e) {
			// Java platforms must support UTF-8, so this branch is not expected to run; if it did,
			// the bare url is returned without the wrapper.
			queryStr = url;
		}
		return queryStr;
	}

	public String getSummary() {
		return summary;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getUrl() {
		// Stores "" in place of null, so callers never receive null.
		url = url == null ? "" : url;
		return url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public byte[] getImage() {
		// An empty array is reported as null, which matters after unparceling, where a missing
		// image comes back as a zero-length array.
		return (image != null && image.length != 0) ? image : null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BSShareItem other = (BSShareItem) obj;
		// Only url takes part in equality; hashCode hashes the same field so equal items share a
		// hash.
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	public String getSource() {
		return source;
	}

	/**
	 * 判断当前分享内容的正确性
	 * 
	 * @return url不为空且平台已设置时为true
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(url) && platform != null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public String toString() {

		return "BSShareItem [platform=" + platform + ", title=" + title
				+ ", summary=" + summary + ", url=" + url + ", img=" + image
				+ "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		// Platform travels as its enum ordinal, -1 for none, so reordering the PlatformType
		// constants changes what a parcel decodes to.
		dest.writeInt(platform != null ? platform.ordinal() : -1);
		dest.writeString(source);
		dest.writeString(summary);
		// The length goes first so the reader can allocate a buffer of the right size; a null
		// image is written as length 0 and an empty array.
		int len = image == null ? 0 : image.length;
		dest.writeInt(len);
		dest.writeByteArray(image == null ? new byte[] {} : image);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public BSShareItem createFromParcel(Parcel s) {
			BSShareItem item = new BSShareItem();
			// Fields are read in exactly the order writeToParcel wrote them; changing one side
			// without the other misreads every later field.
			item.url = s.readString();
			item.title = s.readString();
			int index = s.readInt();
			item.platform = (index == -1) ? null : PlatformType.values()[index];
			item.source = s.readString();
			item.summary = s.readString();
			int len = s.readInt();
			// A null image that was written comes back as a zero-length array, not null.
			item.image = new byte[len];
			s.readByteArray(item.image);
			return item;
		}

		public BSShareItem[] newArray(int size) {
			return new BSShareItem[size];
		}
	};
}
