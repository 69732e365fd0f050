/*
 * Shrinks a local image file into a JPEG at quality 70, stored in a new, uniquely named file in a
 * directory named after the app package at the external storage root. compressImage reads the
 * source dimensions first, picks an integer down-sampling factor, decodes, then writes to a file
 * from createImageUri. copyFile copies one file into another through NIO channels. Failures are
 * printed and show up as a null return, or are swallowed in copyFile.
 */
package com.draviza.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtil {

    public static File compressImage(Uri fileUri, Context context) {
        String filePath = fileUri.getPath();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(filePath, opts);
        int surceHeight = opts.outHeight;
        int surceWidth = opts.outWidth;

        // 宽度按1080的整数倍下采样
        double scale = surceWidth / 1080;
        // The division is done in integers before widening to double, so scale is a whole number:
        // a 4000 px wide source gives 3 and inSampleSize 3, while anything under 2160 px gives 0
        // or 1 and keeps a sample size of 1.
        if (scale > 1.0) {
            opts.outHeight = (int) (surceHeight / scale);
            opts.outWidth = (int) (surceWidth / scale);
            opts.inSampleSize = (int) scale;
        } else {
            opts.inSampleSize = 1;
        }

        // Must be cleared before the second decode, or decodeFile would again return no bitmap.
        opts.inJustDecodeBounds = false;
        Bitmap bitmap;
        File outputFile;
        FileOutputStream out;
        try {
            bitmap = BitmapFactory.decodeFile(filePath, opts);

            Uri uri = createImageUri(context);
            outputFile = new File(uri.getPath());

            out = new FileOutputStream(outputFile);
            try {
                // Writes quality-70 JPEG data; the stream is closed in finally even if compress
                // throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            } finally {
                out.close();
            }
            Log.d("UploadUtil", "OutputFile.length" + outputFile.length());
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            } else {
                Uri uri2 = createImageUri(context);
                File outputFile2 = new File(uri2.getPath());
                copyFile(outputFile, outputFile2);
                outputFile = outputFile2;
            }
            return outputFile;
        } catch (Exception e) {
            // Any failure, including a null Uri from createImageUri or an undecodable source, ends
            // here and the method returns null.
            e.printStackTrace();
        }
        return null;
    }

    public static Uri createImageUri(Context context) {
        // The timestamp only seeds the name prefix; createTempFile appends a unique part, and the
        // empty suffix leaves the name without an extension.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());

        File outDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), context
                .getPackageName
                        ());
        File tmpFile = null;
        try {
            if (outDir.exists()) {
                tmpFile = File.createTempFile(timestamp, "", outDir);
            } else {
                // mkdir creates only the last path level, which is enough because the parent is
                // the external storage root; if it fails, null is returned.
                if (outDir.mkdir()) {
                    tmpFile = File.createTempFile(timestamp, "", outDir);
                } else {
                    return null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(tmpFile);
    }


    /**
     * 文件拷贝
     */
    public static void copyFile(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // Copies inChannel.size() bytes into the destination from position 0; IOExceptions are
            // printed, not rethrown, so callers cannot tell that a copy failed.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
