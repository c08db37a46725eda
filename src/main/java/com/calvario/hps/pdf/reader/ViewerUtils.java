/*
 * Static helpers for a 3D document viewer: choosing and creating document folders on internal or
 * external storage, listing and copying supported files, caching bitmaps, and small display and
 * view utilities. The base folder comes from getDocumentsPath, which uses external storage only
 * when both storage permissions are granted and the user setting asks for it; folder paths pass
 * through getFullPath so they are canonical. LoadNativeLibs must run before any preview-image
 * call, because it is what creates the preview LRU cache those calls use.
 * getSupportedFilesInDirectory walks folders and keeps files that canOpenFile accepts by
 * extension.
 */
package com.calvario.hps.pdf.reader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pair;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ViewerUtils {
    public static final int SUCCESS = 0;
    public static final int FILE_LOAD_ERROR = 1;
    public static final int OUT_OF_MEMORY = 2;

    /**
     * Ordered from lowest to highest density; getScreenPixelDensity picks a bucket from the
     * display density factor.
     */
    public enum DisplayMetricsDensity {
        LDPI,
        MDPI,
        HDPI,
        XHDPI,
        XXHDPI,
        XXXHDPI
    }

    /**
     * Makes LoadNativeLibs do its loading and cache setup once per process.
     */
    private static boolean mNativeLibsLoaded = false;
    /**
     * Decoded resource bitmaps keyed by resource id; nothing in this class removes entries, so
     * each one stays for the life of the process.
     */
    private static HashMap<Integer, Bitmap> mCachedResourceBitmaps = new HashMap<Integer, Bitmap>();
    /**
     * Sample file names that createApplicationDirectoriesIfNecessary deletes from the samples
     * folder.
     */
    private static String[] outdatedSamples = new String[] {"GarrettSupportBar.prc"};

    /**
     * Null until LoadNativeLibs runs; keyed by document path, with size counted in kilobytes of
     * bitmap memory.
     */
    private static LruCache<String, Bitmap> mPreviewImageCache;

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private ViewerUtils() {
        throw new AssertionError();
    }

    /**
     * True only when write and read permissions are both granted and the external storage root
     * exists.
     */
    public static boolean canUseExternalStorage(Context context) {
        File extDir = Environment.getExternalStorageDirectory();

        return ((ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                extDir != null && extDir.exists());
    }

    /**
     * Reports whether the external documents folder was created at some point, regardless of
     * current permissions.
     */
    public static boolean hasUsedExternalStorage(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/3DPDFReader");
        return dir.isDirectory() && dir.exists();
    }

    public static String getExternalDocumentsPath() {
        return getFullPath(Environment.getExternalStorageDirectory() + "/3DPDFReader");
    }

    public static String getInternalDocumentsPath(Context context) {
        return getFullPath(context.getFilesDir() + "/3DPDFReader");
    }

    public static String getInternalDropboxDocumentsPath(Context context) {
        return getInternalDocumentsPath(context) + "/Dropbox";
    }

    public static String getExternalDropboxDocumentsPath() {
        return getExternalDocumentsPath() + "/Dropbox";
    }

    public static boolean isUsingExternalStorage(Context context) {
        return (canUseExternalStorage(context) && SettingsFragment.shouldUseExternalStorage(context));
    }

    /**
     * Falls back to the internal folder whenever external storage is unusable, even if the setting
     * asks for external.
     */
    public static String getDocumentsPath(Context context) {
        return isUsingExternalStorage(context) ? getExternalDocumentsPath() : getInternalDocumentsPath(context);
    }

    public static String getDropboxDocumentsPath(Context context) {
        return getDocumentsPath(context) + "/Dropbox";
    }

    /**
     * Returns true when the canonical path contains none of the samples, internal-documents or
     * external-documents paths, that is, when the file lies outside every folder the app manages.
     * For example, a path under the internal 3DPDFReader folder contains idpPath and gives false.
     * The checks are substring matches, and an IOException while canonicalizing gives false.
     */
    public static boolean pathInManagedPath(Context context, String path) {
        boolean result = false;

        try {
            String filePath = new File(path).getCanonicalPath();
            String samplesPath = ViewerUtils.getSamplesDir(context);
            String idpPath = new File(getInternalDocumentsPath(context)).getCanonicalPath();
            String edpPath = new File(getExternalDocumentsPath()).getCanonicalPath();

            if (!filePath.contains(samplesPath) &&
                    !filePath.contains(idpPath) &&
                    !filePath.contains(edpPath)) {
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Besides loading the libraries, this creates mPreviewImageCache, so getPreviewImage and
     * deletePreviewImage depend on this call having run first.
     */
    public static void LoadNativeLibs() {
        if (!mNativeLibsLoaded) {
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("A3DLIBS");
            System.loadLibrary("hps_core");
            System.loadLibrary("hps_sprk");
            System.loadLibrary("hps_sprk_ops");
            System.loadLibrary("hps_sprk_exchange");
            System.loadLibrary("pdf_reader");
            mNativeLibsLoaded = true;

            // Get max available VM memory, exceeding this amount will throw an
            // OutOfMemory exception. Stored in kilobytes as LruCache takes an
            // int in its constructor.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 8;

            // Example: a 256 MB heap limit gives maxMemory 262144 KB and a cache of 32768 KB, so
            // bitmaps are evicted once their combined byte counts pass about 32 MB.
            ViewerUtils.mPreviewImageCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    /**
     * Returns true only if every delete succeeded. Because of the short-circuit in the loop, once
     * one child fails the remaining children are not visited; with includeRoot false the folder
     * itself is kept and only emptied.
     */
    public static boolean deleteFileRecursive(File path, boolean includeRoot) {
        boolean ret = true;

        if (path.isDirectory()) {
            for (File f : path.listFiles()) {
                ret = ret && deleteFileRecursive(f, true);
            }
        }

        if (includeRoot) {
            // delete is placed before ret so the root is always attempted even after a child
            // failed.
            ret = path.delete() && ret;
        }

        return ret;
    }

    /**
     * Previews sit beside their document, for example /docs/part.prc becomes /docs/part.prc.png.
     */
    public static String getPreviewImageFileName(String fileName)
    {
        return fileName + ".png";
    }

    /**
     * Clears both the disk file and the memory entry so a later getPreviewImage cannot return the
     * old image.
     */
    public static void deletePreviewImage(String fileName)
    {
        String prevFileName = getPreviewImageFileName(fileName);
        File file = new File(prevFileName);

        if(file.exists()){
            file.delete();
        }

        if (ViewerUtils.mPreviewImageCache.get(fileName) != null) {
            ViewerUtils.mPreviewImageCache.remove(fileName);
        }
    }

    /**
     * Checks memory first, then decodes the PNG from disk; a missing or undecodable file yields
     * null and is not cached, so the next call tries the disk again.
     */
    public static Bitmap getPreviewImage(String fileName) {
        Bitmap cached = ViewerUtils.mPreviewImageCache.get(fileName);

        if (cached == null) {
            String prevFileName = getPreviewImageFileName(fileName);
            cached = BitmapFactory.decodeFile(prevFileName);

            if (cached != null) {
                ViewerUtils.mPreviewImageCache.put(fileName, cached);
            }
        }

        return cached;
    }

    /**
     * Decodes each resource once; if decoding returns null that null is stored, reads as a miss
     * next time and is decoded again.
     */
    public static Bitmap getImage(Context context, int id) {
        Bitmap cached = mCachedResourceBitmaps.get(id);

        if (cached == null) {
            cached = BitmapFactory.decodeResource(context.getResources(), id);
            mCachedResourceBitmaps.put(id, cached);
        }

        return cached;
    }

    /**
     * Returns the path of the file as a canonical path, falling back to getAbsolutePath()
     * but logging the exception in the event it occurs.  The failure case happens when the app
     * has reached its file handle limit.
     * @param fileName
     * @return the canonical path or, in the abnormal case, the absolute path
     */
    public static String getFullPath(final String fileName) {
        return getFullPath(new File(fileName));
    }

    /**
     * Same fallback as the String overload: on IOException the absolute, non-canonical path is
     * returned and the error is logged.
     */
    public static String getFullPath(final File file) {
        String canonicalPath;

        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            Log.e("3DPDFReader", "File Handle Limit Reached");
            canonicalPath = file.getAbsolutePath();
        }

        return canonicalPath;
    }

    /**
     * Turns the current rotation and the screen's width and height into a fixed ActivityInfo
     * orientation constant, usable for locking the screen in its present orientation.
     */
    public static int getCurrentOrientation(Activity activity)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point ();
        display.getSize(size);
        int lock;
        // Rotation alone does not tell whether the device's natural orientation is portrait or
        // landscape, so the width/height comparison decides which constant applies.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            if (size.x > size.y) {
                if (rotation == Surface.ROTATION_0) {
                    lock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    lock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            } else {
                if (rotation == Surface.ROTATION_0) {
                    lock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    lock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
            }
        } else {
            // Example: a phone turned to ROTATION_90 reports width greater than height and gives
            // LANDSCAPE, while ROTATION_270 gives REVERSE_LANDSCAPE.
            if (size.x > size.y) {
                if (rotation == Surface.ROTATION_90) {
                    lock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    lock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            } else {
                // Here a portrait-shaped screen at 90 or 270 degrees means a landscape-native
                // device, where ROTATION_90 is the reversed portrait.
                if (rotation == Surface.ROTATION_90) {
                    lock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    lock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            }
        }
        return lock;
    }

    /**
     * digitGroups is the power of 1024 below size. Example: 1536 gives log10(1536)/log10(1024) ≈
     * 1.06, so group 1 and "1.5 KB"; 1000 gives group 0 and "1,000 B". Zero and negative sizes
     * return "0".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Removes outdated samples first, then creates any missing folders; external folders are
     * included only when canUseExternalStorage is true, and a folder that cannot be created is
     * logged rather than thrown.
     */
    public static void createApplicationDirectoriesIfNecessary(Context context)
    {
        final String samplesDir = getSamplesDir(context);

        for (String sample : outdatedSamples) {
            File oldSample = new File(samplesDir + "/" + sample);

            if (oldSample.exists()) {
                oldSample.delete();
            }
        }

        Vector<File> dirs = new Vector<File>();

        if (canUseExternalStorage(context)) {
            dirs.add(new File(getExternalDocumentsPath()));
            dirs.add(new File(getExternalDocumentsPath() + "/Dropbox"));
        }

        dirs.add(new File(getInternalDocumentsPath(context)));
        dirs.add(new File(getInternalDocumentsPath(context) + "/Dropbox"));
        dirs.add(new File(samplesDir));
        dirs.add(new File(getFontsDir(context)));

        for (File dir : dirs) {
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.i("3DPDFReader", "Directory '" + dir + "' could not be created.");
                }
            }
        }
    }

    /**
     * This closes the caller's input stream as well as the output, on failure too. Any IOException
     * yields false.
     */
    public static boolean CopyFile(InputStream in, String dest) {
        // dest is created or truncated; the copy runs in 1 KB chunks until read returns 0 or -1.
        boolean result = false;
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(dest);
            byte buf[] = new byte[1024];
            int len;

            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            // Closing explicitly inside the try lets a failure while closing the output reach the
            // catch, so result stays false; the second close in finally then has no effect.
            in.close();
            out.close();

            result = true;
        } catch (IOException e) {
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        return result;
    }

    /**
     * Accepts null and ignores close errors, so cleanup in finally cannot throw.
     */
    private static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {}
    }

    /**
     * A missing or unreadable source throws from the FileInputStream constructor, which is caught
     * and gives false; otherwise the result is that of the stream overload.
     */
    public static boolean CopyFile(String src, String dst) {
        boolean result = false;

        try {
            FileInputStream in = new FileInputStream(src);
            result = CopyFile(in, dst);
        } catch (IOException e) {}

        return result;
    }

    /**
     * Appends matching files to outFiles and returns how many it added in this call, nested counts
     * included. A path that is not a readable folder makes listFiles return null and gives 0. PDFs
     * are accepted without checking for 3D content.
     */
    public static int getSupportedFilesInDirectory(String directory, boolean recursive, List<File> outFiles) {
        File[] dirFiles = new File(directory).listFiles();

        if (dirFiles == null) {
            return 0;
        }

        int fileCount = 0;

        for (File file : dirFiles) {
            final String path = getFullPath(file);

            if (file.exists()) {
                if (file.isDirectory()) {
                    if (recursive) {
                        fileCount += getSupportedFilesInDirectory(path, recursive, outFiles);
                    }
                } else {
                    if (canOpenFile(path, false)) {
                        outFiles.add(file);
                        fileCount++;
                    }
                }
            }
        }

        return fileCount;
    }

    /**
     * Case-insensitive exact name match, so "Part.PRC" matches "part.prc"; a missing folder or a
     * plain file gives false.
     */
    public static boolean filenameInDirectory(String filename, String directory) {
        boolean result = false;
        File dir = new File(directory);

        if (dir.exists() && dir.isDirectory()) {
            String[] files = dir.list();

            for (int i = 0; i < files.length; i++) {
                if (files[i].compareToIgnoreCase(filename) == 0) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Both this and getFontsDir return canonical subfolders of the app's internal files directory.
     */
    public static String getSamplesDir(Context context) {
        return getFullPath(new File(context.getFilesDir(), "samples"));
    }

    public static String getFontsDir(Context context) {
        return getFullPath(new File(context.getFilesDir(), "fonts"));
    }

    /**
     * Copies only assets that do not already exist at the destination.
     */
    public static void copyAssetsToFolderIfNecessary(AssetManager assetManager, String assetFolder, String destFolder) {
        copyAssetsToFolder(assetManager, assetFolder, destFolder, false);
    }

    public static void copyAssetsToFolder(AssetManager assetManager, String assetFolder, String destFolder, boolean overwrite) {
        String[] assets;

        try {
            // list returns only the direct entries of assetFolder; an IOException from list or
            // open ends the copy silently.
            assets = assetManager.list(assetFolder);

            for (int i = 0; i < assets.length; i++) {
                File sample = new File(destFolder + "/" + assets[i]);

                if (!sample.exists() || overwrite) {
                    InputStream input = assetManager.open(assetFolder + "/" + assets[i]);
                    // CopyFile closes both streams; a failed copy stops the remaining assets.
                    if (!CopyFile(input, destFolder + "/" + assets[i])) {
                        break;
                    }
                }
            }
        } catch (IOException e) {}
    }

    public static SpannableString BoldString(String string) {
        // The bold span covers the whole text.
        SpannableString spanString = new SpannableString(string);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
        return spanString;
    }

    /**
     * Keeps maxLength characters in total, the ellipsis included; "assembly.prc" with maxLength 8
     * gives "assem...". maxLength must be at least 3 or substring throws when the string is
     * longer.
     */
    public static String ellipsize(String s, int maxLength) {
        String ellip = "...";
        return (s.length() > maxLength) ? s.substring(0, maxLength - ellip.length()).concat(ellip) : s;
    }

    /**
     * Does nothing when the view's layout params do not support margins; requestLayout makes the
     * new margins take effect.
     */
    public static void setViewMargins(View v, int l, int t, int r, int b)
    {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Takes the highest bucket whose threshold the density factor reaches; for example 2.625 is at
     * least 2.0 but below 3.0, so XHDPI.
     */
    public static DisplayMetricsDensity getScreenPixelDensity(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;

        if (density >= 4.0) {
            return DisplayMetricsDensity.XXXHDPI;
        } else if (density >= 3.0) {
            return DisplayMetricsDensity.XXHDPI;
        } else if (density >= 2.0) {
            return DisplayMetricsDensity.XHDPI;
        } else if (density >= 1.5) {
            return DisplayMetricsDensity.HDPI;
        } else if (density >= 1.0) {
            return DisplayMetricsDensity.MDPI;
        } else {
            return DisplayMetricsDensity.LDPI;
        }
    }

    public static Pair<Integer, Integer> getIconSizeForPixelDensity(Context context) {
        return getIconSizeForPixelDensity(getScreenPixelDensity(context));
    }

    /**
     * Square icon sizes in pixels; LDPI and any other value fall through to 32 by 32.
     */
    public static Pair<Integer, Integer> getIconSizeForPixelDensity(DisplayMetricsDensity density) {
        if (density == DisplayMetricsDensity.XXXHDPI) {
            return new Pair<Integer, Integer>(256, 256);
        } else if (density == DisplayMetricsDensity.XXHDPI) {
            return new Pair<Integer, Integer>(144, 144);
        } else if (density == DisplayMetricsDensity.XHDPI) {
            return new Pair<Integer, Integer>(96, 96);
        } else if (density == DisplayMetricsDensity.HDPI) {
            return new Pair<Integer, Integer>(72, 72);
        } else if (density == DisplayMetricsDensity.MDPI) {
            return new Pair<Integer, Integer>(48, 48);
        } else {
            return new Pair<Integer, Integer>(32, 32);
        }
    }

    /**
     * Returns the lower-cased text after the last dot; with no dot, lastIndexOf gives -1, so the
     * whole name is returned. The lint suppression covers toLowerCase using the default locale.
     */
    @SuppressLint("DefaultLocale")
    public static String getFileExt(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
    }

    /**
     * Non-PDF formats are accepted on the extension alone. With ifPDFCheck3D true a PDF also needs
     * at least one stream reported by native code, so the native libraries must be loaded.
     */
    public static boolean canOpenFile(String fileName, boolean ifPDFCheck3D) {
        boolean result = false;

        String ext = getFileExt(fileName);

        if (ext.equals("pdf")) {
            if (!ifPDFCheck3D || AndroidReaderMobileSurfaceView.getPDFStreamCount(fileName) > 0) {
                result = true;
            }
        } else if (ext.equals("pts") || ext.equals("ptx") || ext.equals("xyz") || ext.equals("prc")
                || ext.equals("u3d") || ext.equals("hsf") || ext.equals("obj") || ext.equals("stl")
                || ext.equals("jt") || ext.equals("iges") || ext.equals("igs") || ext.equals("stp")
                || ext.equals("step") || ext.equals("ifc") || ext.equals("ifczip") || ext.equals("x_b")
                || ext.equals("x_t") || ext.equals("x_mt") || ext.equals("xmt_txt")) {
            result = true;
        }

        return result;
    }

    /**
     * Unlike getFileExt the case is kept; "a.tar.gz" gives "gz", and a name without a dot is
     * returned whole.
     */
    public static String fileExtension(File file) {
        String [] parts = file.getName().split("\\.");
        return parts[parts.length - 1];
    }

    /**
     * Both this and setImageViewEnabled reload the icon each time and show the grayed copy when
     * disabled.
     */
    public static void setImageButtonEnabled(Context ctxt, boolean enabled, ImageButton item, int iconResId)
    {
        item.setEnabled(enabled);
        Drawable originalIcon = ContextCompat.getDrawable(ctxt, iconResId);
        item.setImageDrawable(enabled ? originalIcon: convertDrawableToGrayScale(originalIcon));
    }

    public static void setImageViewEnabled(Context ctxt, boolean enabled, ImageView item, int iconResId)
    {
        item.setEnabled(enabled);
        Drawable originalIcon = ContextCompat.getDrawable(ctxt, iconResId);
        item.setImageDrawable(enabled ? originalIcon: convertDrawableToGrayScale(originalIcon));
    }

    public static Drawable convertDrawableToGrayScale(Drawable drawable)
    {
        if (drawable == null)
            return null;

        // mutate keeps the color filter from reaching other drawables that share the same loaded
        // state; SRC_IN paints gray only where the icon is opaque, so its shape is kept.
        Drawable res = drawable.mutate();
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return res;
    }
}
