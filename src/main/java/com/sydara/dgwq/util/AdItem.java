/*
 * Holds one advertisement's web content string, set and read directly.
 */
package com.sydara.dgwq.util;

/**
 * 广告信息
 */
public class AdItem {
    // 网页链接
    private String htmlContent;

    public void setHtmlContent(String StrUrl) {
        htmlContent = StrUrl;
    }

    public String getHtmlContent() {
        return htmlContent;
    }
}
