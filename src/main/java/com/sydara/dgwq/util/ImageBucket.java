/*
 * Public-field holder grouping image items under one bucket id and name.
 */
package com.sydara.dgwq.util;

import java.util.List;

public class ImageBucket {
	public String bucketID;
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;  
}
