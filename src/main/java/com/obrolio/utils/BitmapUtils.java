/*
 * Static helpers that load, scale, compress and convert Android bitmaps, plus a Base32 string
 * encoder. File loads decode through decodeSampledBitmap at screen size, and on OutOfMemoryError
 * fall back to loadBitmapScaledDown, which retries at ever smaller targets. compressImageStream
 * buffers a whole stream, then uses calculateSampleFactor for a first shrink and
 * compressImageBytes (which calls scaleBitmap) for further re-encodes until the size in KiB fits.
 * Screen size and resources come from the StorageHandler singleton's context, so that context must
 * be set before most of these methods run. createImageResizer returns an ImageResizer that fits
 * images into a maximum box.
 */
package com.obrolio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.enaikoon.ag.storage.couch.utils.ImageResizer;
import com.obrolio.resources.StringResources;
import com.obrolio.storage.StorageHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base32;

public class BitmapUtils
{
    public static Bitmap loadBitmap(String handle)
    {
        if(handle == null || !new File(handle).exists())
            return null;

        try
        {
            // Targets the full display size; an OutOfMemoryError here is not fatal but starts the
            // shrinking retries, and any other failure is printed and reported as null, like a
            // missing file.
            return decodeSampledBitmap(handle, StorageHandler.getInstance().getContext().getResources().getDisplayMetrics().widthPixels, StorageHandler.getInstance().getContext().getResources().getDisplayMetrics().heightPixels);
        }
        catch(OutOfMemoryError e)
        {
            return loadBitmapScaledDown(2, handle);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each OutOfMemoryError adds 2 to the divisor, giving 2, 4, 6 and so on. On a 1080x1920 screen
     * the targets are 540x960, then 270x480, then 180x320. The retries stop when a decode
     * succeeds, or with null once the divisor passes 20.
     */
    private static Bitmap loadBitmapScaledDown(Integer amount, String handle)
    {
        try
        {
            return decodeSampledBitmap(handle, StorageHandler.getInstance().getContext().getResources().getDisplayMetrics().widthPixels / amount, StorageHandler.getInstance().getContext().getResources().getDisplayMetrics().heightPixels / amount);
        }
        catch(OutOfMemoryError e)
        {
            if (amount >= 20)
                return null;
            return loadBitmapScaledDown(amount + 2, handle);
        }
    }

    public static Drawable loadDrawable(String image)
    {
        // No null check: a missing or undecodable file still yields a BitmapDrawable, built around
        // the null that loadBitmap returned.
        return new BitmapDrawable(StorageHandler.getInstance().getContext().getResources(), loadBitmap(image));
    }

    /**
     * Multiplies both sides by scale and rounds, so 0.5 turns 201x100 into 101x50, while
     * scaleBitmap divides instead. On OutOfMemoryError the user sees an out-of-memory dialog
     * naming handle and gets null; if showing that dialog fails too, that failure is only printed.
     */
    public static BitmapDrawable scaleDrawable(float scale, BitmapDrawable image, String handle)
    {
        try
        {
            int dimensionWidth = Math.round(image.getBitmap().getWidth() * scale);
            int dimensionHeight = Math.round(image.getBitmap().getHeight() * scale);

            return new BitmapDrawable(StorageHandler.getInstance().getContext().getResources(), Bitmap.createScaledBitmap(image.getBitmap(), dimensionWidth, dimensionHeight, false));
        }
        catch(OutOfMemoryError e)
        {
            try
            {
                DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxErrorOutMemory") + handle);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * On OutOfMemoryError a dialog naming name is shown and null returned, and any other exception
     * also gives null, so callers such as compressImageBytes must check the result.
     */
    public static Bitmap scaleBitmap(Context context, float scale, Bitmap image, String name)
    {
        try
        {
            int width = image.getWidth();
            int height = image.getHeight();

            // Inverts the factor so callers pass a divisor: scale 2 becomes 0.5, turning a
            // 1000x800 bitmap into 500x400, filtered.
            scale = 1 / scale;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            return Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
        }
        catch(OutOfMemoryError e)
        {
            DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxErrorOutMemory") + name);
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only a bitmap carrying a valid nine-patch chunk yields a drawable; null input or a plain
     * bitmap gives null. The chunk bytes go to NinePatchDrawable unchanged, while
     * NinePatchChunk.parse supplies only the padding.
     */
    public static NinePatchDrawable toNinePatchDrawable(Bitmap input)
    {
        if(input != null)
        {
            byte[] chunk = input.getNinePatchChunk();
            if(NinePatch.isNinePatchChunk(chunk))
            {
                NinePatchChunk patch = NinePatchChunk.parse(chunk);
                return new NinePatchDrawable(StorageHandler.getInstance().getContext().getResources(), input, chunk, patch.padding, null);
            }
            return null;
        }
        return null;
    }

    /**
     * Copies the whole input into memory in 8000-byte reads; a read IOException is printed and the
     * bytes read so far are used. Sizes are whole KiB by integer division, so with desiredSize 500
     * a 512,000-byte input (500 KiB) is returned as is, while 513,024 bytes (501) is compressed.
     */
    public static InputStream compressImageStream(Context context, InputStream image, int desiredSize, float factor)
    {
        InputStream finalStream;
        byte[] buffer = new byte[8000];
        ByteArrayOutputStream bOutputStrm = new ByteArrayOutputStream();
        int bytesRead;
        try
        {
            while ((bytesRead = image.read(buffer)) != -1)
            {
                bOutputStrm.write(buffer, 0, bytesRead);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        byte[] rawBytes = bOutputStrm.toByteArray();

        try
        {
            bOutputStrm.reset();
            bOutputStrm.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if(rawBytes.length / 1024 > desiredSize)
        {
            // First pass: calculateSampleFactor picks a whole divisor from the pixel count, e.g. 3
            // for a 2000x1500 image at desiredSize 500, and compressImageBytes shrinks by it and
            // re-encodes.
            byte[] firstPass = BitmapUtils.compressImageBytes(context, desiredSize, rawBytes, (float)calculateSampleFactor(desiredSize, new ByteArrayInputStream(rawBytes)));
            byte[] finalBytes = firstPass;
            int currentSampleSize = firstPass.length / 1024;
            factor = 1.1f;
            // Each further try restarts from firstPass with a divisor growing by 0.1 (1.1, 1.2,
            // ...), so shrinks do not compound. For a non-negative desiredSize an undecodable pass
            // gives 0 bytes, which ends the loop and yields an empty stream.
            while(currentSampleSize > desiredSize)
            {
                finalBytes = BitmapUtils.compressImageBytes(context, desiredSize, firstPass, factor);
                currentSampleSize = finalBytes.length / 1024;
                factor = (float) (factor + 0.1);
            }
            finalStream = new ByteArrayInputStream(finalBytes);
        }
        else
        {
            finalStream = new ByteArrayInputStream(rawBytes);
        }

        return finalStream;
    }

    /**
     * Decodes, shrinks by 1/f and re-encodes: as PNG when the image has transparency, else as
     * JPEG (quality 90), so photos do not grow. Both bitmaps are recycled once the bytes are
     * written. Data that cannot be decoded or scaled gives no bytes.
     */
    private static byte[] compressImageBytes(Context context, int desiredSize, byte[] bytes, float f)
    {
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Bitmap newBitmap = source != null ? BitmapUtils.scaleBitmap(context, f, source, "") : null;
        if (newBitmap == null) {
            if (source != null)
                source.recycle();
            return new byte[0];
        }

        ByteArrayOutputStream bOutputStrm = new ByteArrayOutputStream();
        newBitmap.compress(newBitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, newBitmap.hasAlpha() ? 100 : 90, bOutputStrm);

        if(source != null)
            source.recycle();
        if(newBitmap != null)
            newBitmap.recycle();

        byte[] rawBytes = bOutputStrm.toByteArray();

        try
        {
            bOutputStrm.reset();
            bOutputStrm.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return rawBytes;
    }

    /**
     * Reads only the bounds, then returns the smallest whole divisor from 1 up that brings width
     * times height, divided by its square, to at most desiredSize * 1000. For 2000x1500 (3,000,000
     * pixels) at desiredSize 500, divisor 2 leaves 750,000 and 3 leaves 333,333, so 3 is returned.
     * The stream is reset and then closed.
     */
    public static double calculateSampleFactor(int desiredSize, InputStream imgStream)
    {
        double factor = 1;
        int desiredSizeBytes = desiredSize * 1000;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imgStream, null, bounds);
        try
        {
            imgStream.reset();
            imgStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        boolean accepted = false;
        while(!accepted)
        {
            double newArea = (bounds.outWidth * bounds.outHeight) * (1 / (Math.pow(factor, 2)));
            if(newArea > desiredSizeBytes)
            {
                factor += 1;
            }
            else
            {
                accepted = true;
            }
        }
        return factor;
    }

    /**
     * The first decode, with inJustDecodeBounds, only fills outWidth and outHeight for
     * calculateInSampleSize; the flag must be cleared before the second call, or no pixels would
     * be decoded.
     */
    public static Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * Same flow and out-of-memory retries as loadBitmap, using the file's absolute path; a missing
     * file gives null.
     */
    public static Bitmap loadBitmapFromFile(String path)
    {
        File imgFile = new File(path);
        if(imgFile.exists())
        {
            try
            {
                return decodeSampledBitmap(imgFile.getAbsolutePath(), StorageHandler.getInstance().getContext().getResources().getDisplayMetrics().widthPixels, StorageHandler.getInstance().getContext().getResources().getDisplayMetrics().heightPixels);
            }
            catch(OutOfMemoryError e)
            {
                return loadBitmapScaledDown(2, path);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Doubles the step while both half-dimensions divided by it still exceed the request. For
     * 3000x4000 (width x height) against 1080x1920, halves 1500 and 2000 both exceed at step 1,
     * giving 2; at step 2 they are 750 and 1000, so 2 is returned and the decode is 1500x2000. An
     * image within the request gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * A BitmapDrawable gives back its own bitmap, not a copy, so recycling the result affects the
     * drawable too. Other drawables are drawn at intrinsic size onto a new ARGB_8888 bitmap; null,
     * which fails instanceof and reaches the check below, or a negative intrinsic size gives null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        if (drawable instanceof BitmapDrawable)
        {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        if(drawable == null || drawable.getIntrinsicWidth() < 0 || drawable.getIntrinsicHeight() < 0)
            return null;

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Walks every descendant depth-first, removing each background and each ImageView's image; the
     * group passed in keeps its own background.
     */
    public static void clearBackgrounds(ViewGroup vGroup)
    {
        if (vGroup == null)
            return;

        for (int i = 0; i < vGroup.getChildCount(); i++)
        {
            View v = vGroup.getChildAt(i);
            if (v instanceof ViewGroup)
            {
                v.setBackgroundDrawable(null);
                clearBackgrounds((ViewGroup) v);
            }
            else
            {
                v.setBackgroundDrawable(null);
                if(v instanceof ImageView)
                    ((ImageView) v).setImageBitmap(null);
            }
        }
    }

    /**
     * The resizer decodes the stream, fits it inside maxWidth x maxHeight keeping its aspect
     * ratio, and re-encodes at quality 100 as PNG only when extension is exactly "png"
     * (case-sensitive), else as JPEG. Images already within bounds keep their size but are still
     * re-encoded.
     */
    public static ImageResizer createImageResizer()
    {
        return new ImageResizer()
        {
            @Override
            public InputStream resize(InputStream input, String extension, int maxWidth, int maxHeight)
            {
                Bitmap bmp = BitmapFactory.decodeStream(input);
                int width = computeScaledWidth(bmp.getWidth(), bmp.getHeight(), maxWidth, maxHeight);
                int height = computeScaledHeight(bmp.getWidth(), bmp.getHeight(), maxWidth, maxHeight);
                Bitmap resized = Bitmap.createScaledBitmap(bmp, width, height, false);

                ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
                if(extension.equals("png"))
                {
                    resized.compress(Bitmap.CompressFormat.PNG, 100, bOutputStream);
                }
                else
                {
                    resized.compress(Bitmap.CompressFormat.JPEG, 100, bOutputStream);
                }

                if(resized != null)
                    resized.recycle();

                return new ByteArrayInputStream(bOutputStream.toByteArray());
            }

            private int computeScaledWidth(int width, int height, int maxWidth, int maxHeight)
            {
                if(exceedsBounds(width, height, maxWidth, maxHeight))
                {
                    double ratio = computeScale(width, height, maxWidth, maxHeight);
                    width =  (int) (width * ratio);
                }
                return width;
            }

            private int computeScaledHeight(int width, int height, int maxWidth, int maxHeight)
            {
                if(exceedsBounds(width, height, maxWidth, maxHeight))
                {
                    double ratio = computeScale(width, height, maxWidth, maxHeight);
                    height =  (int) (height * ratio);
                }
                return height;
            }

            // Both sides use the smaller fit ratio: 4000x3000 into 1000x1000 gives min(0.333,
            // 0.25) = 0.25, so 1000x750 after the int casts truncate.
            private double computeScale(double width, double height, double maxWidth, double maxHeight)
            {
                double heightRatio = maxHeight / height;
                double widthRatio = maxWidth / width;
                return Math.min(heightRatio, widthRatio);
            }

            private boolean exceedsBounds(int width, int height, int maxWidth, int maxHeight)
            {
                return width > maxWidth || height > maxHeight;
            }
        };
    }

    /**
     * Encodes the UTF-8 bytes as Base32 and replaces each padding '=' with '0', so "a" gives
     * "ME======" and then "ME000000". UTF-8 is required of every Java platform, so the catch is
     * not reached.
     */
    public static String encodeBase32(String input)
    {
        try
        {
            return new Base32().encodeAsString(input.getBytes("UTF-8")).replaceAll("=", "0");
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new RuntimeException(ex);
        }
    }
}
