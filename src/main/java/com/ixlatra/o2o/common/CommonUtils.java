/*
 * Stateless helpers used across the app, with no fields and no call order. The JSON reader turns
 * absent or null values into "", the URL helpers wrap UTF-8 coding and return the input unchanged
 * if the charset is refused, and the image helpers resolve a content or file Uri to a path or turn
 * a bitmap into one Base64 line. The input filter rejects a whole typed or pasted chunk as soon as
 * one code point in it matches isEmoji.
 */
package com.ixlatra.o2o.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the app: JSON strings, URL coding, gender labels, images and dates.
 */
public class CommonUtils {

    /**
     * A missing key, a JSON null or the text "null" all give "".
     */
    public static String getJSONString(JSONObject json, String key) throws JSONException {
        if (!json.has(key) || json.isNull(key)) {
            return "";
        }
        // org.json's getString turns non-string values into text, so a number 5 comes back as "5".
        String value = json.getString(key);
        return "null".equals(value) ? "" : value;
    }

    /**
     * Uses form encoding, so a space becomes "+" and "+" becomes "%2B"; for example "a b" gives
     * "a+b".
     */
    public static String URLEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return text;
        }
    }

    /**
     * Reverses URLEncode, so "+" turns back into a space.
     */
    public static String URLDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return text;
        }
    }

    /**
     * Any other value, null included, gives the empty string.
     */
    public static String formatGender(String gender) {
        if ("male".equals(gender)) {
            return "男";
        } else if ("female".equals(gender)) {
            return "女";
        }
        return "";
    }

    /**
     * Returns null for a null Uri, for a scheme other than file or content, and when the content
     * query finds no row or no DATA column.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is taken as a plain file path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        String path = null;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        path = cursor.getString(index);
                    }
                }
                // Closed whether or not a row was found, so the cursor is not kept open.
                cursor.close();
            }
        }
        return path;
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // NO_WRAP keeps the result on one line with no line breaks.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Drops any typed or pasted text that holds an emoji.
     */
    public static InputFilter[] getFilterByEmoji() {
        InputFilter emojiFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                // Only the inserted range source[start, end) is checked; text already in the field
                // is left alone.
                String text = source.subSequence(start, end).toString();
                int i = 0;
                // Steps by code point so a character stored as a surrogate pair is checked whole;
                // charCount is 2 for such a character, 1 otherwise.
                while (i < text.length()) {
                    int codePoint = text.codePointAt(i);
                    if (isEmoji(codePoint)) {
                        // Returning "" rejects the entire inserted chunk, not only the matching
                        // character.
                        return "";
                    }
                    i += Character.charCount(codePoint);
                }
                // Returning null keeps the input as it was typed.
                return null;
            }
        };
        return new InputFilter[] { emojiFilter };
    }

    /**
     * Matches a code point against three fixed ranges and one single value.
     */
    private static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
                || codePoint == 0xFE0F;
    }

    /**
     * Formats in the device's default locale and default time zone.
     */
    public static String utcMillisecondFormat(long millisecond, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(new Date(millisecond));
    }
}
