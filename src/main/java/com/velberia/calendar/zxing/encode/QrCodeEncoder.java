/*
 * The constructor reads the format and data from the intent once and throws when there is nothing
 * to encode. Each encode call turns the stored contents into a ZXing bit matrix and copies it into
 * an ARGB bitmap, drawing the logo only on QR codes.
 */
package com.velberia.calendar.zxing.encode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.velberia.calendar.zxing.type.EncodeType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes the data an encode request names (ENCODE_DATA, ENCODE_TYPE, ENCODE_FORMAT) as a square
 * barcode picture of the given size; a QR code may carry a logo in its middle.
 */
public final class QrCodeEncoder {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private final int dimension;
    private String contents;
    private BarcodeFormat format;

    public QrCodeEncoder(Context context, Intent intent, int dimension, boolean useVCard)
            throws WriterException {
        this.dimension = dimension;
        if (!encodeContentsFromIntent(intent)) {
            throw new WriterException("No valid data to encode.");
        }
    }

    private boolean encodeContentsFromIntent(Intent intent) {
        // A missing or unknown format name leaves format null, which the next step turns into
        // QR_CODE.
        String formatString = intent.getStringExtra("ENCODE_FORMAT");
        format = null;
        if (formatString != null) {
            try {
                format = BarcodeFormat.valueOf(formatString);
            } catch (IllegalArgumentException e) {
                format = null;
            }
        }
        String data = intent.getStringExtra("ENCODE_DATA");
        // For QR the data is taken only when ENCODE_TYPE names the text type; any other format
        // takes the data as it is.
        if (format == null || format == BarcodeFormat.QR_CODE) {
            format = BarcodeFormat.QR_CODE;
            if (EncodeType.TEXT_TYPE.toString().equals(intent.getStringExtra("ENCODE_TYPE"))) {
                contents = data;
            }
        } else {
            contents = data;
        }
        // Null or empty contents make the constructor throw, so every instance holds data.
        return contents != null && contents.length() > 0;
    }

    public String getContents() {
        return contents;
    }

    public Bitmap encodeAsBitmap(Bitmap logo) throws WriterException {
        // A margin of -1 leaves the MARGIN hint unset, so the writer uses its default quiet zone.
        return encode(logo, -1);
    }

    /**
     * The code with a quiet zone of margin modules (the format's own when negative) and the logo
     * over its middle fifth; a logo asks for the highest error correction so the code still reads.
     */
    public Bitmap encode(Bitmap logo, int margin) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        if (margin >= 0) {
            hints.put(EncodeHintType.MARGIN, margin);
        }
        if (logo != null && format == BarcodeFormat.QR_CODE) {
            // The highest level, so that the modules hidden under the logo can still be recovered.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        }
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        } catch (IllegalArgumentException e) {
            // unsupported format
            return null;
        }
        // The bitmap takes the matrix's own width and height rather than dimension.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels go row by row, so module (x, y) lands at y * width + x; set modules become
            // black, the others white.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logo != null && format == BarcodeFormat.QR_CODE) {
            // The logo is scaled to a fifth of the shorter side and centred: a 500 px code gets a
            // 100 px logo with its top-left corner at (200, 200).
            int logoSize = Math.min(width, height) / 5;
            int left = (width - logoSize) / 2;
            int top = (height - logoSize) / 2;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + logoSize, top + logoSize), null);
        }
        return bitmap;
    }
}
