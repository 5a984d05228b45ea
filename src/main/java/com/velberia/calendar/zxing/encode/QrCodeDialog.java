/*
 * Turns the extras of a given Intent into a QR code image shown in a dialog. The constructor keeps
 * the context and intent and sets the window animation. onCreate inflates the layout, wires the
 * close control and then starts generation. The encoder is built on the calling thread. Logo
 * loading and bitmap encoding run on a background pool, and their results are posted to the main
 * handler, which either sets the image view or hides the text and shows a toast. The encoder field
 * is shared with the background task and set to null on either failure path.
 */
package com.velberia.calendar.zxing.encode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.zxing.WriterException;
import com.velberia.calendar.R;
import com.velberia.crypto.ThreadPools;
import com.velberia.util.AppUtils;

import java.util.regex.Pattern;

/**
 * This class encodes data from an Intent into a QR code, and then displays it
 */
public final class QrCodeDialog extends Dialog {

    private static final String TAG = QrCodeDialog.class.getSimpleName();
    private static final Pattern nonAlphanumericPattern = Pattern.compile("[^A-Za-z0-9]");

    private QrCodeEncoder encoder;
    private TextView contentsTextView;
    private Context context;
    private Intent intent;

    public QrCodeDialog(Context context, Intent intent) {
        super(context, R.style.shareDialog);
        this.context = context;
        this.intent = intent;
        Window window = getWindow();
        window.setWindowAnimations(R.style.dialogWindowAnimFromTop);
    }

    public Intent getIntent() {
        return intent;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.qr_encode_dialog);
        // This must be assigned before generateQrCode runs, because showError hides this view.
        contentsTextView = (TextView) findViewById(R.id.contents_text_view);
        View closeView = findViewById(R.id.qr_code_dialog_close_layout);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // This is called last so that the content view and its child views already exist when
        // results or errors arrive.
        generateQrCode();
    }

    /**
     * This changes a view, so callers off the main thread must post to the main handler instead of
     * calling it directly.
     */
    private void showError(String message) {
        contentsTextView.setVisibility(View.GONE);
        AppUtils.showToast(context, message);
    }

    private void generateQrCode() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                boolean useVCard = intent.getBooleanExtra("USE_VCARD", false);
                // The size is a pixel dimension from resources, and vCard output is off unless the
                // extra is true. A WriterException from this constructor is handled by the outer
                // catch.
                encoder = new QrCodeEncoder(context, intent, context.getResources().getDimensionPixelSize(R.dimen.qr_code_real_size), useVCard);

                ThreadPools.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A missing or empty URL gives a null logo, which is passed straight to
                        // encodeAsBitmap. The loadImageSync call blocks, which is one reason this
                        // runs in the pool.
                        String logoUrl = intent.getStringExtra("ENCODE_LOGO_URL");
                        final Bitmap logoBitmap = TextUtils.isEmpty(logoUrl) ? null : ImageLoader.getInstance().loadImageSync(logoUrl);
                        try {
                            final Bitmap qrBitmap = encoder.encodeAsBitmap(logoBitmap);
                            // A null bitmap is thrown as an exception so it reaches the same error
                            // path as an encoding failure.
                            if (qrBitmap == null) {
                                throw new Exception("could not encode qrcode");
                            }
                            // The finished bitmap is handed to the main thread, because the
                            // ImageView may only be touched there.
                            AppUtils.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    ((ImageView) findViewById(R.id.image_view)).setImageBitmap(qrBitmap);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Views may only be touched on the main thread
                            AppUtils.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    showError("无法生成条码");
                                }
                            });
                            encoder = null;
                        }
                    }
                });
            } catch (WriterException e) {
                // This failure happens synchronously on the calling thread, so showError can be
                // called directly without posting.
                Log.w(TAG, "Could not encode barcode", e);
                showError("无法生成条码");
                encoder = null;
            }
        }
    }

}
