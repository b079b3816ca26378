/*
 * Serializable public-field record of one image's id, paths and selection.
 */
package com.sydara.dgwq.util;

import java.io.Serializable;

public class ImageItem implements Serializable {
	public String imageId;
	public String imagePath;
	public String thumbnailPath;
	public boolean isSelected = false;
}
