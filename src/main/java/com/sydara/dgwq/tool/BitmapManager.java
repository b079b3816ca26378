package com.sydara.dgwq.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.sydara.dgwq.listener.ImageLoadListener;
import com.sydara.dgwq.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * http图片加载类
 *
 */
public enum BitmapManager {
	//单例模式
	INSTANCE;
    // a weak hashmap containing image views and their url;
    private Map <ImageView, String> imageViews=Collections.synchronizedMap(
            new WeakHashMap<ImageView,String>());

    private ImageLoadListener loadListener=null;//图片下载监听事件

    // a hashmap with all loaded images;
    private final Map <String, SoftReference<Bitmap>> cache;

    // a pool with 5 threads
    private final ExecutorService pool;

    // a placeholder image;
    private Bitmap placeholder;

    /**
     * The map is a synchronized HashMap, since downloads run on the 5 pool threads and write into it;
     * imageViews is wrapped in a synchronized map as well.
     */
    BitmapManager(){
        cache=Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
        pool=Executors.newFixedThreadPool(5);
    }

    /**
     * set a placeholder image
     * 设置占位图
     */
    public void setPlaceholder(Bitmap bmp){
        placeholder=bmp;
    }

    /**
     * get the image from memery or file
     * 从内存缓存或文件缓存 获取图片
     */
    public Bitmap getBitmapFromCache(String url,String originalFileName){
        //get it from memery
        if(cache.containsKey(url)){
            // A key can remain after its SoftReference was cleared under memory pressure, so get()
            // may return null and the lookup falls through to the file cache.
            Bitmap bitmap = cache.get(url).get();
            if(bitmap != null)
                return bitmap;
        }
        //get it from file
        if (originalFileName.length()<1){
            return null;
        }else{
            String strFile = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/sydara/dgwq/cache/"+ originalFileName;
            File file = new File(strFile);
            if(file.exists()) {
                Bitmap bitmap = Util.getLoacalBitmap(strFile);
                // The decoded file is put in memory under the url, not the file name, so the next
                // call for this url is served from memory.
                cache.put(url, new SoftReference<Bitmap>(bitmap));
                return bitmap;
            }
        }
        return  null;
    }

    /**
     * 判断是否存在文件
     *
     */
    public boolean isExistFile(String originalFileName){
        // Returns false for an empty name instead of probing the cache directory itself.
        if (originalFileName.length()<1){
            return false;
        }else{
            String strFile = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/sydara/dgwq/cache/"+ originalFileName;
            File file = new File(strFile);
            return file.exists();
        }
    }

    /**
     * 设置异步下载线程 并发的排队下载执行功能
     * @param url          网络down地址
     * @param imageView
     */
    public void queueJob(final String url, final String fileName, final String initFile,
                         final ImageView imageView,final int width,final int height) {
        /* Create handler in UI thread. 在UI中创建Handler*/
        final Handler handler=new Handler() {
            // Runs on the thread that created the Handler; queueJob must be called from a Looper
            // thread, normally the UI thread.
            @Override
            public void handleMessage(Message msg) {
                String tag=imageViews.get(imageView);
                // A recycled ImageView may have been rebound to another url since this job was
                // queued; only the latest url for the view is applied, so a slow old download
                // cannot overwrite a newer image.
                if(tag!=null && tag.equals(url)){
                    if(msg.obj!=null){
                        imageView.setImageBitmap((Bitmap)msg.obj);
                    }else{
                        // A failed download (null bitmap) resets the view to the placeholder, and
                        // the listener is still notified.
                        imageView.setImageBitmap(placeholder);
                    }
                    if(loadListener!= null){
                        loadListener.onComplete(url);
                    }
                }
            }
        };
        /* Submit job to thread pool. 提交线程池*/
        pool.submit(new Runnable() {
            @Override
            public void run() {
                // Blocking network and disk work happens here on a pool thread, never on the UI
                // thread.
                final Bitmap bmp=downloadBitmap(url, fileName,initFile,width,height);
                Message message=Message.obtain();
                message.obj=bmp;
                handler.sendMessage(message);
            }
        });
    }

    //load bitmap from url for the image view;
    //实现网络图片下载功能
    public void loadBitmap(final String url, final String fileName, final String initFile,
                           final ImageView imageView,final int width,final int height) {
        if(url.length()<1) {//url is empty
            imageView.setImageBitmap(placeholder);
        }else{
            // Record the wanted url before any async work, so a stale job's result is ignored in
            // handleMessage.
            imageViews.put(imageView, url);

            boolean isDown = false;
            Bitmap bitmap = getBitmapFromCache(url,fileName);
            if (initFile!=null && initFile.length()>0){
                // When an initFile name is given but that file is missing on disk, the image is
                // downloaded again even if a scaled copy is cached.
                isDown  = !isExistFile(initFile);
            }
            if (bitmap != null && !isDown) {
                imageView.setImageBitmap(bitmap);
                if(loadListener!= null){
                    loadListener.onComplete(url);
                }
            }else {//no image in cache, preset 'placeholder'.放入队列排队异步下载
                imageView.setImageBitmap(placeholder);
                queueJob(url, fileName,initFile, imageView,width,height);
            }
        }
    }

    /**
     * download bitmap from internet 网络down方法
     * @param url
     * @param fileName 存储在本地文件名
     * @return
     */
    private Bitmap downloadBitmap(String url,String fileName,String initFile,int width,int height) {
        //download bitmap from internet here i.e. using java.net.URL
        try {
            // decodeStream returns null for undecodable content; createScaledBitmap below would
            // then throw and that exception is not caught here.
            Bitmap bitmap = BitmapFactory.decodeStream((InputStream)
                    new URL(url).getContent());
            String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/sydara/dgwq/cache/";

            if (initFile!=null && initFile.length()>0){
                String strInitFile = PATH + initFile;
                // The directory, not the file, is created, so that saveImage has a parent folder
                // to write into.
                File fileInit = new File(PATH);
                if(! fileInit.exists()){
                    fileInit.mkdirs();
                }
                // The full-size download is saved as initFile before scaling; the scaled copy is
                // saved as fileName below.
                Util.saveImage(strInitFile, bitmap);
            }

            Bitmap newbmp =  Bitmap.createScaledBitmap(bitmap, width ,height, true);
            // Only the scaled bitmap is kept in memory, so later hits return width x height, not
            // the original size.
            cache.put(url, new SoftReference<Bitmap>(newbmp)); //缓存缩放后的图片 不使用网络重复下载

            if (fileName.length()>0){
                String strFile = PATH + fileName;
                File file = new File(PATH);
                if(! file.exists()){
                    file.mkdirs();
                }
                Util.saveImage(strFile, newbmp);//保存到本地
            }
            return newbmp;
            } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 添加图片缓存
     * @param url
     * @param bitmap
     */
    public void addImageCache(String url,Bitmap bitmap){
        cache.put(url, new SoftReference<Bitmap>(bitmap));
    }

    /**
     *
     * @return  图片事件监听
     */
    public ImageLoadListener getLoadListener() {
        return loadListener;
    }

    /**
     * 图片事件监听
     */
    public void setLoadListener(ImageLoadListener loadListener) {
        this.loadListener = loadListener;
    }
}
