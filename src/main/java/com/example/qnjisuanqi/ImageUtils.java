/*
 * Turns the first plane of an Image into an ARGB_8888 Bitmap, and adds helpers to crop, scale,
 * rotate, brighten, Base64-encode and save Bitmaps and to read the real screen height. Each Image
 * converter reads plane 0 and derives a padded width from the row stride, so that
 * copyPixelsFromBuffer fills a wider bitmap row for row. It then keeps only the left width
 * columns. Every converter closes the Image before returning normally, so callers must not touch
 * it afterwards. FrameBitmapReuse keeps a padded bitmap and an output bitmap between calls of the
 * two-argument converter, so one instance must not be used by concurrent callers.
 */
package com.example.qnjisuanqi;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * @brief ImageUtils 主要用于提供图像相关的工具方法，如 Image 转 Bitmap、计算截图剪切区域等.
 */
public class ImageUtils {

    /**
     * 可选：复用 Bitmap。
     * - paddedBitmap: 对应 RowStride/PixelStride 对齐后的原始缓冲区尺寸
     * - outputBitmap: 对应裁剪/去 padding 后的最终输出尺寸
     *
     * 注意：线程安全由调用方保证。
     */
    public static final class FrameBitmapReuse {
        /**
         * Sized paddedWidth x height and kept from frame to frame; the converter never recycles
         * it, only ensurePaddedBitmap on a size change or release does.
         */
        private Bitmap paddedBitmap;

        /**
         * Holds the cropped width x height result on the padded path; the same object is returned
         * every frame while the size holds, so a result kept from an earlier frame is overwritten
         * by the next one.
         */
        private Bitmap outputBitmap;
        /**
         * outputCanvas and outputRect are rebuilt only together with outputBitmap, so they always
         * target it and cover its full size.
         */
        private Canvas outputCanvas;
        private Rect outputRect;

        /**
         * Returns the cached bitmap when it is live and exactly paddedWidth x height; otherwise it
         * recycles the old one, if still live, and allocates a new one. For example, frames 1080
         * wide with a padded width of 1088 keep reusing one 1088 x height bitmap until either
         * dimension changes.
         */
        private Bitmap ensurePaddedBitmap(int paddedWidth, int height) {
            if (paddedBitmap == null || paddedBitmap.isRecycled()
                    || paddedBitmap.getWidth() != paddedWidth
                    || paddedBitmap.getHeight() != height) {
                if (paddedBitmap != null && !paddedBitmap.isRecycled()) {
                    paddedBitmap.recycle();
                }
                paddedBitmap = Bitmap.createBitmap(paddedWidth, height, Bitmap.Config.ARGB_8888);
            }
            return paddedBitmap;
        }

        /**
         * Follows the same reuse rule as ensurePaddedBitmap, but a new bitmap also gets a fresh
         * Canvas and a full-size Rect. outputCanvas() and outputRect() are therefore null until
         * this has run at least once.
         */
        private Bitmap ensureOutputBitmap(int width, int height) {
            if (outputBitmap == null || outputBitmap.isRecycled()
                    || outputBitmap.getWidth() != width
                    || outputBitmap.getHeight() != height) {
                if (outputBitmap != null && !outputBitmap.isRecycled()) {
                    outputBitmap.recycle();
                }
                outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                outputCanvas = new Canvas(outputBitmap);
                outputRect = new Rect(0, 0, width, height);
            }
            return outputBitmap;
        }

        private Canvas outputCanvas() {
            return outputCanvas;
        }

        private Rect outputRect() {
            return outputRect;
        }

        /**
         * 释放复用的 Bitmap（可选）。
         */
        public void release() {
            // Any bitmap a caller still holds from this instance becomes unusable here; the next
            // converter call allocates afresh.
            if (paddedBitmap != null && !paddedBitmap.isRecycled()) {
                paddedBitmap.recycle();
            }
            if (outputBitmap != null && !outputBitmap.isRecycled()) {
                outputBitmap.recycle();
            }
            paddedBitmap = null;
            outputBitmap = null;
            outputCanvas = null;
            outputRect = null;
        }
    }

    /**
     * Image 转 Bitmap.
     *
     * @param image 对应 Acquire 获取到的 Image 实例
     * @return 对应的 Bitmap 实例
     */
    public static Bitmap imageToBitmap(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();

        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Counts the bytes per row beyond the visible pixels. Example: width 1080, pixelStride 4
        // and rowStride 4352 give 4352 - 4320 = 32 bytes, or 8 extra pixels, so the padded bitmap
        // is 1088 wide and each of its rows matches one buffer row.
        int rowPadding = rowStride - pixelStride * width;

        // 由于 Image 中通常会有填充的像素，需要先创建个带填充的图像
        Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        // Copies from the buffer's current position; because of the padded width, each bitmap row
        // lines up with one rowStride of the buffer.
        bitmap.copyPixelsFromBuffer(buffer);

        // 这里再复制真实对应的图像
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);

        // The pixels are already copied into the bitmap, so the Image can be released before
        // returning.
        image.close();
        return bitmap;
    }

    /**
     * 优化版 Image 转 Bitmap：复用中间 Bitmap + originalBitmap.
     * 注意：线程安全由调用方保证（建议调用方对抓帧方法加同步）。
     * <p>
     * @param image 对应 Acquire 获取到的 Image 实例
     * @param reuse 对应复用的中间 Bitmap、输出 Bitmap
     * @return 返回Bitmap 实例 */
    public static Bitmap imageToBitmap(Image image, FrameBitmapReuse reuse) {
        // A null image returns null and leaves reuse untouched.
        if (image == null) {
            return null;
        }

        final int width = image.getWidth();
        final int height = image.getHeight();

        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();

        final int pixelStride = planes[0].getPixelStride();
        final int rowStride = planes[0].getRowStride();
        final int rowPadding = rowStride - pixelStride * width;

        // Uses the same stride arithmetic as the one-argument version; when rowStride equals
        // pixelStride * width, the padding is 0 and paddedWidth equals width.
        final int paddedWidth = width + rowPadding / pixelStride;

        Bitmap padded;
        // With reuse, the padded bitmap persists across frames; without it, a new one is made here
        // and recycled below.
        if (reuse != null) {
            padded = reuse.ensurePaddedBitmap(paddedWidth, height);
        } else {
            padded = Bitmap.createBitmap(paddedWidth, height, Bitmap.Config.ARGB_8888);
        }

        // 注意：copyPixelsFromBuffer 会读取 buffer 当前 position 到 limit；这里 rewind 确保从 0 开始读
        buffer.rewind();
        padded.copyPixelsFromBuffer(buffer);

        // 没有 padding 的情况，直接返回 padded（无需再裁剪、无需 recycle）
        if (paddedWidth == width) {
            // With no padding, the padded bitmap itself is the result. On the reuse path that is
            // the cached paddedBitmap, so the next same-size frame overwrites it and a size change
            // recycles it.
            image.close();
            return padded;
        }

        Bitmap out;
        if (reuse != null) {
            out = reuse.ensureOutputBitmap(width, height);
        } else {
            out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // Drawing the width x height rect of the padded bitmap into the same rect of out copies
        // the left columns and drops the padding columns on the right.
        final Canvas canvas = (reuse != null) ? reuse.outputCanvas() : new Canvas(out);
        final Rect dstRect = (reuse != null) ? reuse.outputRect() : new Rect(0, 0, width, height);

        // 复用路径用复用的 dstRect；非复用路径用新建的 dstRect（避免共享导致数据被覆盖）
        canvas.drawBitmap(padded, dstRect, dstRect, null);

        // 非复用路径：释放中间 bitmap（复用路径不 recycle）
        if (reuse == null && padded != null && !padded.isRecycled()) {
            padded.recycle();
        }

        image.close();
        return out;
    }

    /**
     * Image 转 Bitmap，对应调节亮度.
     *
     * @param image 对应 Acquire 获取到的 Image 实例.
     * @param coefficient 亮度调节系数.
     * @return 对应的 Bitmap 实例.
     */
    public static Bitmap imageToBitmap(Image image, float coefficient) {
        // A null image returns null.
        if (image == null) {
            return null;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();

        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        int rowPadding = rowStride - pixelStride * width;

        // 由于 Image 中通常会有填充的像素，需要先创建个带填充的图像
        final Bitmap originalBitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        originalBitmap.copyPixelsFromBuffer(buffer);

        // 这里再复制真实对应的图像
        final Bitmap targetBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, width, height);
        // The padded original is recycled once the crop exists, and the Image is closed before any
        // brightness work, so both happen even when coefficient is 1.
        originalBitmap.recycle();
        image.close();

        // Only exactly 1.0 skips the colour pass and returns the crop as is.
        if (coefficient == 1.0f) {
            return targetBitmap;
        }

        // 使用ColorMatrixColorFilter直接修改颜色矩阵进行亮度调节
        ColorMatrix colorMatrix = new ColorMatrix();
        // Multiplies red, green and blue by coefficient and leaves alpha unchanged. For example,
        // 1.5 turns a channel value of 100 into 150 and 0.5 turns it into 50; results above 255
        // are clamped by the colour filter.
        colorMatrix.setScale(coefficient, coefficient, coefficient, 1);

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

        Bitmap resultBitmap = Bitmap.createBitmap(targetBitmap.getWidth(), targetBitmap.getHeight(), targetBitmap.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(targetBitmap, 0, 0, paint);
        // The unfiltered crop is recycled here, so the caller owns only resultBitmap.
        targetBitmap.recycle();

        return resultBitmap;
    }

    /**
     * Image 转 Bitmap.
     *
     * @param image 对应 Acquire 获取到的 Image 实例
     * @param widthImage 图片实际宽度.
     * @param heightImage 图片实际高度度.
     * @return 对应的 Bitmap 实例
     */
    public static Bitmap imageToBitmap(Image image, int widthImage, int heightImage) {
        // The stride arithmetic and the crop use the caller's widthImage and heightImage, not the
        // Image's own size; the crop starts at the top-left corner.
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();

        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        int rowPadding = rowStride - pixelStride * widthImage;

        // 由于 Image 中通常会有填充的像素，需要先创建个带填充的图像
        Bitmap bitmap = Bitmap.createBitmap(widthImage + rowPadding / pixelStride, heightImage, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);

        // 这里再复制真实对应的图像
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, widthImage, heightImage);

        image.close();
        return bitmap;
    }

    /**
     * 得到屏幕的真实高度（包含虚拟按键区域），失败时返回 0.
     *
     * @param windowManager 对应 Activity实例中得到的 WindowManager
     * @return 屏幕真实高度（像素）
     */
    public static int getRealScreenHeight(WindowManager windowManager) {
        // It stays 0 if the reflective lookup or the call fails.
        int realHeight = 0;
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        @SuppressWarnings("rawtypes")
        Class c;
        try {
            // The lookup and the call go through reflection, so any failure, including a missing
            // method, ends in the catch and not in the caller.
            c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            realHeight = displayMetrics.heightPixels;
        } catch (Exception e) {
            // On failure the trace is printed and 0 is returned, so callers must read 0 as
            // unknown.
            e.printStackTrace();
        }
        return realHeight;
    }

    /**
     * 按指定区域进行图片裁剪.
     *
     * @param bitmap 原始图片对应的 Bitmap.
     * @param cropRegion cropRegion[0] 代表左边界，cropRegion[1] 代表上边界
     * cropRegion[2] 代表右边界，cropRegion[3] 代表下边界
     * @return 返回裁剪后的 Bitmap.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int[] cropRegion) {
        // cropRegion holds edges, not a size: {100, 200, 500, 800} gives a 400 x 600 crop starting
        // at (100, 200). Right must exceed left, bottom must exceed top, and the area must lie
        // inside bitmap, or createBitmap throws.
        return Bitmap.createBitmap(bitmap, cropRegion[0], cropRegion[1], cropRegion[2] - cropRegion[0], cropRegion[3] - cropRegion[1]);
    }

    /**
     * 保存 Bitmap 到相册、截图相册.
     */
    public static void saveScreenshot(Context context, Bitmap bitmap, String fileName) {
        // A null bitmap is ignored without any signal.
        if (bitmap != null) {
            // 使用MediaStore API将Bitmap保存到图库
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            ContentResolver resolver = context.getContentResolver();
            // Creates the MediaStore row first; if insert returns null, nothing is written.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                try {
                    OutputStream outputStream = resolver.openOutputStream(uri);
                    if (outputStream != null) {
                        // PNG is lossless, so the quality value 100 has no effect. An IOException
                        // is only printed, so the caller learns nothing about success.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 用于修改位图的尺寸大小，按目标宽度等比缩放位图.
     */
    public static Bitmap scaleToWidth(Bitmap bitmap, float newWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // One factor is used for both axes, which keeps the aspect ratio: a 1080 x 1920 bitmap
        // with newWidth 540 gives 0.5 and a 540 x 960 result, smoothed because filter is true.
        float scaleWidth = newWidth / width;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * 位图转字符串（PNG 编码后的 Base64）.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // Base64.DEFAULT wraps lines every 76 characters, so the returned string can contain line
        // breaks.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }


    /**
     * 将 Bitmap 逆时针旋转90度，并按系数缩放，旋转中心为 Bitmap 中心.
     * @param bitmap 原始 Bitmap
     * @param scaleFactor 缩放系数
     * @return 旋转并缩放后的 Bitmap
     */
    public static Bitmap rotateMinus90AndScale(Bitmap bitmap, float scaleFactor) {
        // A null or recycled source returns null.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        // 计算缩放后的尺寸（旋转90度后宽高互换）
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The cast truncates: width 1081 at 0.3 gives 324.3, which becomes 324. A factor that
        // makes either size 0 makes createBitmap throw.
        int scaledWidth = (int) (width * scaleFactor);
        int scaledHeight = (int) (height * scaleFactor);

        // 创建目标 Bitmap
        Bitmap rotatedBitmap = Bitmap.createBitmap(
                scaledHeight,
                scaledWidth,
                // 保持原配置，若无则用 ARGB_8888
                bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888
        );

        // 绘制旋转和缩放后的 Bitmap
        Canvas canvas = new Canvas(rotatedBitmap);
        Paint paint = new Paint();
        // Filtering smooths the resampled pixels, and anti-aliasing softens the rotated edges.
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // The post steps act in order on source points: centre on the origin, scale, rotate, then
        // move to the centre of the swapped-size target. With 1000 x 500 at scale 1, source corner
        // (0,0) goes to (-500,-250), then to (-250,500), then to (0,1000), the bottom-left of the
        // 500 x 1000 target, which is a counter-clockwise quarter turn.
        Matrix matrix = new Matrix();
        // 平移到原点（旋转中心）
        matrix.preTranslate(-width / 2.0f, -height / 2.0f);
        // 1. 先缩放
        matrix.postScale(scaleFactor, scaleFactor);
        // 2. 再旋转（逆时针90度）
        matrix.postRotate(-90);
        // 3. 平移回目标中心
        matrix.postTranslate(scaledHeight / 2.0f, scaledWidth / 2.0f);


        canvas.drawBitmap(bitmap, matrix, paint);

        // The source bitmap is not recycled; the caller keeps ownership of it.
        return rotatedBitmap;
    }

    /**
     * 将 Bitmap 顺时针旋转90度（即逆时针270度），并按系数缩放，旋转中心为 Bitmap 中心.
     * @param bitmap 原始 Bitmap
     * @param scaleFactor 缩放系数
     * @return 旋转并缩放后的 Bitmap
     */
    public static Bitmap rotatePlus90AndScale(Bitmap bitmap, float scaleFactor) {
        // A null or recycled source returns null.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        // 计算缩放后的尺寸（旋转90度后宽高互换）
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int scaledWidth = (int) (width * scaleFactor);
        int scaledHeight = (int) (height * scaleFactor);

        // 创建目标 Bitmap
        Bitmap rotatedBitmap = Bitmap.createBitmap(
                scaledHeight,
                scaledWidth,
                // 保持原配置，若无则用 ARGB_8888
                bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888
        );

        // 绘制旋转和缩放后的 Bitmap
        Canvas canvas = new Canvas(rotatedBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Takes the same steps as rotateMinus90AndScale but turns by -270. With 1000 x 500 at
        // scale 1, source corner (0,0) goes to (-500,-250), then to (250,-500), then to (500,0),
        // the top-right of the 500 x 1000 target, which is a clockwise quarter turn.
        Matrix matrix = new Matrix();
        // 平移到原点（旋转中心）
        matrix.preTranslate(-width / 2.0f, -height / 2.0f);
        // 1. 先缩放
        matrix.postScale(scaleFactor, scaleFactor);
        // 2. 再旋转（逆时针270度，即顺时针90度）
        matrix.postRotate(-270);
        // 3. 平移回目标中心
        matrix.postTranslate(scaledHeight / 2.0f, scaledWidth / 2.0f);


        canvas.drawBitmap(bitmap, matrix, paint);

        // The source bitmap is not recycled; the caller keeps ownership of it.
        return rotatedBitmap;
    }

}
