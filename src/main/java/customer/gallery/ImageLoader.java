/*
 * Loads local image files into ImageViews off the calling thread, scaled to the view's size and
 * kept in a memory LRU cache keyed by path. A cache miss becomes a Runnable in taskQueue. A looper
 * thread gets one message per added task, takes a task in FIFO or LIFO order and hands it to a
 * fixed pool, while a semaphore holds that looper back when the pool is busy. Results return
 * through uiHandler, which applies them only if the view's tag still names the same key.
 */
package customer.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * 图片加载器
 */
public class ImageLoader {

    public enum TaskOrder {
        FIFO, LIFO
    }

    private LinkedList<Runnable> taskQueue;
    private LruCache<String, Bitmap> memoryCache;

    /**
     * 轮询任务队列的线程
     */
    private Thread pollThread;
    /**
     * 执行加载任务的线程池
     */
    private ExecutorService executor;
    /**
     * 默认线程数
     */
    private int threadCount = 1;
    /**
     * 默认任务调用策略为后进先出
     */
    private TaskOrder taskOrder = TaskOrder.LIFO;
    /**
     * 后台消息处理器
     */
    private Handler pollHandler;
    /**
     * UI视图消息处理器
     */
    private Handler uiHandler;

    /**
     * 限制同时执行的加载任务数
     */
    private volatile Semaphore poolPermits;
    /**
     * 等待后台消息处理器创建完成
     */
    private volatile Semaphore handlerReady = new Semaphore(0);

    private static volatile ImageLoader instance; // 全局只需要一个实例

    private ImageLoader(int threadCount, TaskOrder taskOrder) {
        init(threadCount, taskOrder);
    }

    private void init(int threadCount, final TaskOrder taskOrder) {
        pollThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // Each message matches one task added by addTask, so the queue is never empty
                // here. The task goes to the pool first and a permit is taken after. Once all
                // threadCount permits are held this call blocks, and later tasks wait in
                // taskQueue, where the order setting picks the next one once a finished task
                // releases its permit.
                pollHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        executor.execute(takeTask());
                        try {
                            poolPermits.acquire();
                        } catch (InterruptedException e) {
                        }
                    }
                };
                // Lets addTask proceed once pollHandler exists. It is released only once, and
                // afterwards addTask sees a non-null handler and never waits.
                handlerReady.release();
                Looper.loop();
            }
        };
        pollThread.start();
        // 设置最大缓存
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024); // 返回Java虚拟机试图使用的最大内存量
        // The limit and sizeOf are both in kilobytes. A 256 MB heap limit gives maxMemory 262144
        // and a cache of 32768 KB. A 1000 x 800 ARGB_8888 bitmap has 4000 row bytes and counts as
        // 4000 * 800 / 1024 = 3125 KB.
        int cacheSize = maxMemory / 8; // Android下应该使用该方法提供缓存的存储容量，缓存的值（Value）是强引用的
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return getBitmapSize(key, value);
            }

            protected int getBitmapSize(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
        executor = Executors.newFixedThreadPool(threadCount);
        poolPermits = new Semaphore(threadCount);
        taskQueue = new LinkedList<Runnable>();
        this.taskOrder = taskOrder == null ? TaskOrder.LIFO : taskOrder;
    }

    /**
     * 线程方式加载ImageView的图片
     */
    public void loadImage(final String key, final ImageView imageView) {
        // The tag records the latest key requested for this view, so a late result for an earlier
        // key on a recycled view is dropped by the tag check.
        imageView.setTag(key);
        // Created lazily with the no-argument Handler constructor, so it binds to the looper of
        // the thread making the first call. That thread must have a Looper.
        if (uiHandler == null) {
            uiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    LoadResult result = (LoadResult) msg.obj;
                    ImageView view = result.view;
                    Bitmap bm = result.bitmap;
                    String tag = result.tag;
                    if (view.getTag().toString().equals(tag)) {
                        view.setImageBitmap(bm);
                    }

                }
            };
        }
        Bitmap bitmap = getFromCache(key);
        if (bitmap != null) {
            LoadResult result = new LoadResult();
            result.bitmap = bitmap;
            result.view = imageView;
            result.tag = key;
            Message message = Message.obtain();
            message.obj = result;
            uiHandler.sendMessage(message);
        } else {
            addTask(new Runnable() {
                @Override
                public void run() {
                    ImageSize size = getImageSize(imageView);
                    int w = size.width;
                    int h = size.height;
                    Bitmap imgBmp = decodeSampledBitmap(key, w, h);
                    addToCache(key, imgBmp);
                    LoadResult result = new LoadResult();
                    // Reading back from the cache returns the bitmap another task may have stored
                    // first for this key, since addToCache keeps existing entries. A failed decode
                    // leaves nothing cached, and the view gets null.
                    result.bitmap = getFromCache(key);
                    result.view = imageView;
                    result.tag = key;
                    Message message = Message.obtain();
                    message.obj = result;
                    Log.d("TAG", "mHandler.sendMessage(message);");
                    uiHandler.sendMessage(message);
                    poolPermits.release(); // 任务结束后通过信号量标识空闲的线程
                }
            });
        }
    }

    /**
     * The first call blocks until the poll thread has created pollHandler. Each call then queues
     * one task and sends one message for it, under the same lock as takeTask.
     */
    private synchronized void addTask(Runnable runnable) {
        try {
            if (pollHandler == null) {
                handlerReady.acquire();
            }
        } catch (InterruptedException e) {
        }
        taskQueue.add(runnable);
        pollHandler.sendEmptyMessage(0x110);
    }

    private synchronized Runnable takeTask() {
        if (taskOrder == TaskOrder.FIFO) {
            return taskQueue.removeFirst();
        } else if (taskOrder == TaskOrder.LIFO) {
            return taskQueue.removeLast();
        }
        return null;
    }

    // 单例获取
    public static ImageLoader getInstance(int threadCount, TaskOrder taskOrder) {
        // Uses double-checked locking on the volatile field. The arguments take effect only on the
        // call that creates the instance and are ignored afterwards.
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(threadCount, taskOrder);
                }
            }
        }
        return instance;
    }

    /**
     * Each side takes the first positive value of: the measured size (skipped for WRAP_CONTENT),
     * the layout parameter, the reflected max size, and then the screen size. A view not yet laid
     * out, with width 0 and layout width 200, gives 200. MATCH_PARENT is negative, so it falls
     * through.
     */
    private ImageSize getImageSize(ImageView imageView) {
        ImageSize size = new ImageSize();
        DisplayMetrics metric = imageView.getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        int w = params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getWidth();
        if (w <= 0) {
            w = params.width; // 获取imgview的layoutParams
        }
        if (w <= 0) {
            w = getViewLimit(imageView, "mMaxWidth"); // 检查ImageView最大值
        }
        if (w <= 0) {
            w = metric.widthPixels;
        }
        int h = params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getHeight();
        if (h <= 0) {
            h = params.height;
        }
        if (h <= 0) {
            h = getViewLimit(imageView, "mMaxHeight");
        }
        if (h <= 0) {
            h = metric.heightPixels;
        }
        // 单位都是像素
        size.width = w;
        size.height = h;
        return size;
    }

    /**
     * 从LruCache中获取
     */
    private Bitmap getFromCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * 添加到Lrucache
     */
    private void addToCache(String key, Bitmap bm) {
        if (getFromCache(key) == null) {
            if (bm != null) {
                memoryCache.put(key, bm);
            }
        }
    }

    /**
     * Scales only when both sides exceed the request, using the larger rounded ratio. A 4000 x
     * 3000 image for 1080 x 1920 gives round(3.70) = 4 and round(1.56) = 2, so inSampleSize is 4.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;
        if (width > reqWidth && height > reqHeight) {
            int widthRatio = Math.round((float) width / (float) reqWidth);
            int heightRatio = Math.round((float) height / (float) reqHeight);
            inSampleSize = Math.max(widthRatio, heightRatio);
        }
        return inSampleSize;
    }

    private Bitmap decodeSampledBitmap(String path, int w, int h) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 获取长宽，无须加载到内存
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, w, h);
        options.inJustDecodeBounds = false; // 获取Bitmap
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }

    /**
     * 用反射获取imageview的指定属性
     */
    private static int getViewLimit(Object obj, String fieldName) {
        Field field;
        int fieldVal = 0;
        try {
            field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            fieldVal = (Integer) field.get(obj);
            if (fieldVal > 0 && fieldVal < Integer.MAX_VALUE) {
                Log.e("TAG", fieldVal + "");
                return fieldVal;
            } else {
                return 0;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * 放置ImageView的大小
     */
    private class ImageSize {
        int width;
        int height;
    }

    /**
     * 消息传送结构
     */
    private class LoadResult {
        String tag;
        ImageView view;
        Bitmap bitmap;
    }

}
