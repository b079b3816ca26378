package com.sydara.dgwq.tool;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 加载本地图片功能类
 *
 */
public enum LocalBitmapManager {
    INSTANCE;

    /**
     * the tag name for logging 打印LOG
     */
    private String tag = "LocalBitmapManager"; // the tag name for logging purposes
    // a weak hashmap containing image views and their url;
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(
            new WeakHashMap<ImageView, String>());

    // a hashmap with all loaded images;
    private final Map<String, SoftReference<Bitmap>> cache;

    // a pool with 5 threads
    private final ExecutorService pool;

    // a placeholder image;
    private Bitmap placeholder;

    LocalBitmapManager(){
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
     * get the image from memory
     */
    public Bitmap getBitmapFromCache(String fileName){
        // Keyed by the local file path; a cleared SoftReference makes this return null and
        // triggers a reload.
        if(cache.containsKey(fileName)){ // is image have in cache 直接从缓存获取图片
            Bitmap bitmap = cache.get(fileName).get();

            if(bitmap != null) //图片非空
                return bitmap;
        }
        return null;
    }

    //load bitmap from url for the image view;
    public void loadBitmap(String fileName, ImageView imageView,int width,int height) {
        if(fileName.length()<1) // 无图片路径参数
            imageView.setImageBitmap(placeholder);
        else{
            // Remember the newest path bound to this view so older jobs finishing later are
            // dropped.
            imageViews.put(imageView, fileName);

            Bitmap bitmap=getBitmapFromCache(fileName);
            if(bitmap != null) { // 在缓存中图片不为空则直接设置图片
                imageView.setImageBitmap(bitmap);
                Log.d(tag, "set image from cache succ ");
            } else { //no image in cache, preset 'placeholder'.放入到加载队列
                Log.d(tag, "queueJob ");
                imageView.setImageBitmap(placeholder);
                queueJob(fileName,imageView,width,height);//入队设置 异步下载图片
            }
        }
    }


    /**
     * Submits a job to the pool for execution.
     * 设置异步下载线程 并发的排队下载执行功能
     *
     * @param fileName     路径参数
     * @param imageView    图片展示Image
     */
    public void queueJob(final String fileName, final ImageView imageView,final int width,final int height) {

        /* Create handler in UI thread. 在UI中创建Handler*/
        final Handler handler = new Handler() {
            // Created on the calling thread's Looper; loadBitmap must be called from the UI
            // thread.
            @Override
            public void handleMessage(Message msg) {
                String tag = imageViews.get(imageView);

                if (tag != null && tag.equals(fileName)) { // tag 不为空
                    if (msg.obj != null) {//设置Bitmap
                        imageView.setImageBitmap((Bitmap) msg.obj);
                        Log.d(tag, "set image succ");
                    } else { // 消息对象为空
                        imageView.setImageBitmap(placeholder);//设置占位图
                        Log.d(tag, "set image fail");
                    }
                }
            }
        };

        /* Submit job to thread pool.线程池中提交任务 */
        pool.submit(new Runnable() {
            @Override
            public void run() {
                // A null bitmap from the loader throws at getWidth, so the handler never gets a
                // message and the placeholder stays.
                final Bitmap bmp = BitmapTool.getLoacalBitmap(fileName);
                Matrix matrix = new Matrix();
                // Scale factors stretch to exactly width x height, ignoring aspect ratio; e.g.
                // 400x200 to 100x100 gives 0.25 and 0.5.
                float scaleWidth = ((float) width / bmp.getWidth());
                float scaleHeight = ((float) height / bmp.getHeight());
                matrix.postScale(scaleWidth, scaleHeight); //实现图片伸缩
                Bitmap newbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                cache.put(fileName, new SoftReference<Bitmap>(newbmp));
                Message message = Message.obtain();
                message.obj = newbmp;

                // Logs true when the scaled bitmap is null.
                Log.d(tag, "Item downloaded: " + (newbmp == null));//位图是否为空
                handler.sendMessage(message);//发送给Handler
            }
        });
    }

    /**
     * 添加图片缓存
     * @param url
     * @param bitmap
     */
    public void addImageCache(String url , Bitmap bitmap){
        cache.put(url, new SoftReference<Bitmap>(bitmap));
    }
}
