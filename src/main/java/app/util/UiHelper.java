/*
 * Static helpers for Android UI code: they resize text, buttons and images in a view tree, toggle
 * fullscreen, and handle file, asset, URI and network I/O, timestamp parsing and preferences. The
 * scaling path starts at applyScalingToActivity, applyScalingToDialog or scaleActivityText, which
 * fetch the window's content view and walk it recursively. First, text not at the theme default
 * size is multiplied by BridgeApp.otherTextSizeScale; then text still at the default is set to
 * BridgeApp.defaultTextSize, and applyScaling also multiplies explicit button and image sizes. The
 * external-file helpers all append the folder string directly to the external storage root. Many
 * methods swallow exceptions and signal failure with null, false, 0 or an empty string.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import net.syribex.android.bridge.BridgeApp;

/** Utility functions, layout and resource helpers. */

public abstract class UiHelper {

    public static int debugLevel;

    public static void setViewPaddingLeft(View view, int paddingLeft) {
        // A null view is a no-op rather than an error.
        if (view == null)
            return;

        // Get current padding.
        view.getPaddingLeft();

        // Change only left padding size.
        view.setPadding(paddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Any failure is swallowed and the text is left unchanged, such as an id with no match, which
     * gives a null, or a view that is not a TextView.
     */
    public static void setTextById (ViewGroup view, int id, String text) {
        try {
            TextView textView = ((TextView)view.findViewById(id));
            textView.setText(text);
        }
        catch (Exception ignored) { }
    }

    /**
     * Runs the two text passes of applyScaling but leaves button and image sizes alone; a null
     * content view makes the recursive methods throw internally, which they catch, so nothing
     * changes.
     */
    public static void scaleActivityText(Activity activity) {
        ViewGroup contentView = getContentView(activity);

        // Scaling runs before the default-size pass: reversed, text just set to defaultTextSize
        // would no longer match the default and would be scaled as well, unless the two sizes
        // happen to be equal.
        scaleTextRecursive(contentView, BridgeApp.otherTextSizeScale, true);
        applyTextSizeRecursive(contentView, BridgeApp.defaultTextSize, true);
    }

    /**
     * Depth-first walk; each recursion level has its own catch, so an exception stops only the
     * loop of the group where it occurs and keeps changes already made.
     */
    public static void applyTextSizeRecursive (ViewGroup group, float textSizeSp, boolean onlyDefaultSize) {
        try {
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof ViewGroup)
                    applyTextSizeRecursive((ViewGroup)group.getChildAt(i), textSizeSp, onlyDefaultSize);

                if (group.getChildAt(i) instanceof TextView)
                    applyTextSizeIfDefault((TextView)group.getChildAt(i), textSizeSp, onlyDefaultSize);
            }
        }
        catch (Exception ignored) { }
    }

    /**
     * With onlyDefaultSize false every TextView gets textSize; with true only views currently at
     * the theme default size are changed.
     */
    public static void applyTextSizeIfDefault(TextView textView, float textSize, boolean onlyDefaultSize) {
        if (textView == null)
            return;

        if (onlyDefaultSize) {
            Context context = textView.getContext();

            // Get the textView size in points (sp).
            float textSizePx = textView.getTextSize();
            // Converts pixels back to sp, e.g. 28 px with scaledDensity 2.0 gives 14 sp; a
            // non-positive density leaves the pixel value as is.
            float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
            float currentSizePoints = textSizePx;
            if (scaledDensity > 0)
                currentSizePoints = textSizePx / scaledDensity;

            // The 0.1 sp tolerance absorbs float rounding from the px-to-sp round trip;
            // getDefaultTextSizeSp builds a new Button on each check.
            if (Math.abs(currentSizePoints - getDefaultTextSizeSp (textView.getContext())) < 0.1) {
                // Treat as default size and apply the new size below.
            }
            else {
                // Not default size, leave it alone.
                return;
            }
        }

        // Setting in sp keeps the new size subject to the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,  textSize);
    }

    /**
     * Accepts plain milliseconds or a date-time in the pattern below; returns 0 for null or for
     * anything that parses as neither.
     */
    public static long parseTimestamp (String string) {
        if (string == null)
            return 0;

        try {
            // Without a colon the string goes to parseLong; a non-numeric value throws, is caught
            // and then falls on to the date-time parse.
            if (string.contains(":"))
                ; // Fall-through and parse as date-time string.
            else
                return Long.parseLong(string);
        }
        catch (Exception ignored) { }

        // A new formatter per call avoids sharing one SimpleDateFormat between callers; it parses
        // in the default time zone.
        DateFormat simpleDateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");

        // The full pattern is 23 characters, so one or two fraction digits are right-padded: ".5"
        // becomes ".500", read as 500 ms rather than 5 ms.
        if (string.length() == 21)
            string += "00";
        else if (string.length() == 22)
            string += "0";

        try {
            // getTime gives milliseconds since the epoch; a parse failure falls through to return
            // 0.
            return simpleDateFormat.parse(string).getTime();
        }
        catch (Exception ignored) { }

        return 0;
    }

    /**
     * Encodes into memory and writes in one call; any failure, a null bitmap included, is dropped
     * with no result reported.
     */
    public static void saveBitmapAsPng (Bitmap bitmap, String externalFolder, String filename) {
        try {
            ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();

            // Compression 0-100 and ignored for PNG format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, fileBytes);
            writeExternalFile(externalFolder, filename, fileBytes.toByteArray());
        }
        catch (Exception ignored) { }
    }

    public static boolean writeExternalFile(String folder, String filename, byte[] content) {
        // The folder is appended directly, so it needs a leading separator, e.g. "/exports".
        String fullPath = Environment.getExternalStorageDirectory() + folder;

        if (!isExternalStorageMounted())
            return false;

        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()))
            return false;

        try {
            // Ensure the folder exists.
            File folderObj = new File(fullPath);
            // The mkdirs result is ignored; if the folder still does not exist, opening the stream
            // throws and false is returned.
            folderObj.mkdirs();
        }
        catch (Exception ignored) { }

        try {
            File file = new File(fullPath, filename);
            // FileOutputStream truncates any existing file, so a same-named file is replaced.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(content);
            }
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    public static Intent createOpenDocumentIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The wildcard type is required with EXTRA_MIME_TYPES, which then narrows the picker to
        // plain text and binary files.
        intent.setType("*/*");

        final String[] mimeTypes = {"text/plain", "application/octet-stream"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        return intent;
    }

    public static void clearFullscreen(Activity activity) {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // Clears only the fullscreen bit and keeps all other window flags.
        attributes.flags &= (~ WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().setAttributes(attributes);
    }

    /**
     * Returns null on any connection or read error, and also when BitmapFactory cannot decode the
     * stream.
     */
    public static Bitmap downloadBitmap(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds, so 50 seconds each.
            connection.setConnectTimeout(50000);
            connection.setReadTimeout(50000);
            connection.setDoInput(true);
            connection.connect();
            try (InputStream inputStream = connection.getInputStream()) {
                return BitmapFactory.decodeStream(inputStream);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // Runs on every path, including the early return inside try.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * (tx, ty) is the first vertex and the other two are offsets from it: tx=10, ty=10, (5,0),
     * (0,5) give vertices (10,10), (15,10), (10,15).
     */
    public static void drawTriangle(Canvas canvas, int tx, int ty, int tx1, int ty1, int tx2, int ty2, Paint paint) {
        Path path = new Path();
        path.moveTo(tx, ty);
        path.lineTo(tx1+tx, ty1+ty);
        path.lineTo(tx+tx2, ty+ty2);
        // Returns to the start so the outline is closed before filling or stroking with paint.
        path.lineTo(tx, ty);
        canvas.drawPath(path, paint);
    }

    /**
     * Returns the asset as text, or null when it is missing, empty or fails to read.
     */
    public static String readAssetText(Context context, String filename) {
        String assetText = null;
        byte[] buffer = null;

        try (InputStream inputStream = context.getAssets().open(filename)) {
            // available() serves as the total size and the buffer is filled with a single read.
            int size = inputStream.available();
            if (size <= 0)
                throw new Exception("Asset files is zero length.");

            buffer = new byte[size];
            inputStream.read(buffer);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (buffer == null)
                return null;

            // Decodes with the platform default charset.
            assetText = new String(buffer);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return assetText;
    }

    /**
     * Returns -1 when the parent is not a ViewGroup or the view is not among its children.
     */
    public static int indexInParent(View view) {
        if (! (view.getParent() instanceof ViewGroup) )
            return -1;

        ViewGroup parent = (ViewGroup)view.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (view.equals(parent.getChildAt(i)))
                return i;
        }
        return -1;
    }

    public static float getDefaultTextSizeSp(Context context) {
        try {
            // A throwaway Button reports the theme's default text size in pixels; any failure
            // falls back to 14 sp.
            float px = new Button(context).getTextSize();
            float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
            // E.g. 42 px with scaledDensity 3.0 gives 14 sp.
            return px / scaledDensity;
        }
        catch (Exception e) {
            return 14;
        }
    }

    public static int dpToPx(float dp, Context context)
    {
        // Adding 0.5 before truncating rounds to nearest for positive values: 10 dp at density
        // 2.75 is 27.5, plus 0.5 gives 28.
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    public static float spToPx(float sp, Context context)
    {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // A non-positive density returns the sp value unchanged.
        if (scaledDensity <= 0)
            return sp;

        return sp * scaledDensity;
    }

    public static ViewGroup getContentView(Activity activity) {
        try {
            // android.R.id.content is the frame holding the activity's own layout; any failure
            // yields null, which applyScaling treats as a no-op.
            return (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns 1 for landscape and also for a null activity, 0 otherwise; a square display counts
     * as 0.
     */
    public static int getScreenOrientation(Activity activity) {
        if (activity == null)
            return 1;

        Display display = activity.getWindowManager().getDefaultDisplay();
        if (display.getWidth() > display.getHeight()) {
            return 1;
        }
        else {
            return 0;
        }
    }

    public static boolean isExternalStorageMounted() {
        // Only the read-write mounted state counts; read-only storage returns false here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks existence only, returning false when storage is not mounted or the check throws.
     */
    public static boolean externalFileExists(String folder, String filename) {
        String fullPath = Environment.getExternalStorageDirectory() + folder;

        if (!isExternalStorageMounted())
            return false;

        try {
            File file = new File(fullPath, filename);
            return file.exists();
        }
        catch (Exception ignored) { }

        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives null, reported as not connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

    public static TranslateAnimation createSlideInAnimation() {
        // X moves from 0 to -1.0 parent widths, so the view travels one full parent width left of
        // its laid-out position; Y stays fixed.
        TranslateAnimation translateAnimation = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT,
            -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);

        // Duration in milliseconds.
        translateAnimation.setDuration(500);

        // Accelerate during animation time span.
        translateAnimation.setInterpolator(new AccelerateInterpolator());

        return translateAnimation;
    }

    /**
     * Reads the whole file into memory; returns null when storage is not mounted, the file is
     * missing or reading fails.
     */
    public static byte[] readExternalFile(String folder, String filename) {
        String fullPath = Environment.getExternalStorageDirectory() + folder;
        byte[] buffer = new byte[1024];

        if (!isExternalStorageMounted())
            return null;

        File file = new File(fullPath, filename);
        try (FileInputStream fis = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            int bytesRead = fis.read(buffer, 0, 1024);
            while(bytesRead != -1) {
                bos.write(buffer, 0, bytesRead);
                bytesRead = fis.read(buffer, 0, 1024);
            }

            byte[] fileBytes = bos.toByteArray();

            return fileBytes;
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Joins lines with "\n", so CRLF endings become LF and non-empty content always ends with a
     * newline.
     */
    public static String readUriText(Context context, Uri uri) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }

            return stringBuilder.toString();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Also reached when the URI cannot be opened, so failure and empty content both give "".
        return "";
    }

    public static void putLongPref (Context context, String resourceId, long value) {
        // Mode 0 is private; the application context keeps the file independent of the caller's
        // lifetime.
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences (
                "PrefFile", 0);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putLong(resourceId, value);
        // commit writes synchronously before returning; its success flag is ignored.
        editor.commit();
    }

    /**
     * Shares the same "PrefFile" store as putLongPref, so keys from both live in one namespace.
     */
    public static void putStringPref (Context context, String resourceId, String value) {
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences (
                "PrefFile", 0);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(resourceId, value);
        editor.commit();
    }

    /**
     * Multiplies explicit layout sizes of buttons and image views in the tree; the parameters are
     * changed in place.
     */
    public static void scaleButtonAndImageSizes (ViewGroup group, float scale) {
        try {
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof ViewGroup)
                    scaleButtonAndImageSizes((ViewGroup)group.getChildAt(i), scale);

                if (group.getChildAt(i) instanceof Button) {
                    Button button = (Button)group.getChildAt(i);
                    if (button == null)
                        continue;

                    // Only sizes above 1 change, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
                    // kept; the cast truncates, e.g. 45 * 1.5 = 67.5 gives 67.
                    if (button.getLayoutParams().width > 1.0f)
                        button.getLayoutParams().width = (int)(button.getLayoutParams().width * scale);

                    if (button.getLayoutParams().height > 1.0f)
                        button.getLayoutParams().height = (int)(button.getLayoutParams().height * scale);
                }

                if (group.getChildAt(i) instanceof ImageView) {
                    ImageView icon = (ImageView)group.getChildAt(i);
                    if (icon == null)
                        continue;

                    if (icon.getLayoutParams().width > 1.0f)
                        icon.getLayoutParams().width = (int)(icon.getLayoutParams().width * scale);

                    if (icon.getLayoutParams().height > 1.0f)
                        icon.getLayoutParams().height = (int)(icon.getLayoutParams().height * scale);
                }
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Same depth-first walk as applyTextSizeRecursive, but it scales instead of setting a fixed
     * size.
     */
    public static void scaleTextRecursive (ViewGroup group, float scale, boolean onlyDefaultSize) {

        try {
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof ViewGroup)
                    scaleTextRecursive((ViewGroup)group.getChildAt(i), scale, onlyDefaultSize);

                if (group.getChildAt(i) instanceof TextView)
                    scaleTextIfDefault ((TextView)group.getChildAt(i), scale, onlyDefaultSize);
            }
        }
        catch (Exception ignored) { }
    }

    /**
     * The opposite filter to applyTextSizeIfDefault: with onlyDefaultSize true, text at the
     * default size is skipped and everything else is scaled.
     */
    public static void scaleTextIfDefault(TextView textView, float scale, boolean onlyDefaultSize) {
        if (textView == null)
            return;

        if (onlyDefaultSize) {
            Context context = textView.getContext();

            // Get the textView size in points (sp).
            float textSizePx = textView.getTextSize();
            float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
            float currentSizePoints = textSizePx;
            if (scaledDensity > 0)
                currentSizePoints = textSizePx / scaledDensity;

            if (Math.abs(currentSizePoints - getDefaultTextSizeSp (textView.getContext())) < 0.1) {
                // Default size, leave it alone.
                return;
            }
        }

        // Scaling is multiplicative on the current pixel size, e.g. 20 px at 1.25 becomes 25 px,
        // so each repeated call compounds.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                textView.getTextSize() * scale);
    }

    public static void applyScalingToActivity(Activity activity) {
        applyScaling(getContentView(activity));
    }

    public static void applyScalingToDialog(Dialog dialog) {
        ViewGroup contentView = null;
        try {
            contentView = (ViewGroup)dialog.getWindow().getDecorView().findViewById(android.R.id.content);
        }
        catch (Exception ignored) {

        }

        // A null content view is passed through, and applyScaling returns at once.
        applyScaling(contentView);

        // Handle the title for certain system dialogs.
        View title = dialog.getWindow().getDecorView().findViewById(android.R.id.title);
        // The title is outside the content frame, so it gets both text passes here, in the same
        // order, but no size scaling.
        if (title != null && title instanceof  TextView) {
            TextView titleTextView = (TextView)title;
            scaleTextIfDefault(titleTextView, BridgeApp.otherTextSizeScale, true);
            applyTextSizeIfDefault(titleTextView, BridgeApp.defaultTextSize, true);
        }
    }

    /**
     * Each call scales again, so applying it twice to the same views compounds text and size
     * changes.
     */
    public static void applyScaling(ViewGroup contentView) {
        if (contentView == null)
            return;

        scaleTextRecursive(contentView, BridgeApp.otherTextSizeScale, true);
        applyTextSizeRecursive(contentView, BridgeApp.defaultTextSize, true);
        // Buttons and images use the same factor as the text scaling.
        scaleButtonAndImageSizes(contentView, BridgeApp.otherTextSizeScale);
    }

    public static void applyFullscreen(Activity activity) {
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();

        // Screens under 4 inches are always fullscreen, whatever the orientation.
        if (BridgeApp.screenSizeInches < 4.0f) {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attributes);
        }
        else if (display.getWidth() > display.getHeight()) {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attributes);
        }
        else {
            // Portrait on a larger screen clears the flag, undoing an earlier landscape call.
            clearFullscreen(activity);
        }
    }
}

/* end-of-file: UiHelper.java */
