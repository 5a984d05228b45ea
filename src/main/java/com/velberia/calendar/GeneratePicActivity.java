/*
 * Shows a generated picture for an event. onCreate reads the event id, sets up the toolbar, share
 * and save buttons, and asks the calendar API for the event's image URL. A non-empty URL is loaded
 * with Universal Image Loader; on completion the bitmap is written as a JPEG into an app-specific
 * ".temp" directory, and the picture becomes tappable to open a full-screen viewer. tempFile is
 * the shared state: share and save-to-album both read it and do nothing useful until the bitmap
 * has been cached. An empty URL, a failed request, a CalendarException or a failed or cancelled
 * image load shows the empty view.
 */
package com.velberia.calendar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velberia.calendar.model.EventImageResponse;
import com.velberia.calendar.model.Result;

import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.service.CalendarException;
import com.velberia.calendar.widget.photoview.PhotoViewer;
import com.velberia.crypto.FileCopier;
import com.velberia.crypto.FileUriUtils;
import com.velberia.util.AppUtils;
import com.velberia.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GeneratePicActivity extends AppCompatActivity {

    private TextView titleView;

    private String picUrl = null;

    private String eventId;

    private ImageView picView;

    private TextView saveButton;

    private File tempFile = null;

    private ImageView backButton;

    private TextView emptyView;

    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_generate_pic);
        Intent intent = getIntent();

        // With a null intent nothing is set up, and the activity stays open showing only its
        // layout.
        if (intent != null) {
            eventId = intent.getStringExtra("eventId");

            // A missing event id ends the screen before any view fields are assigned, so the later
            // methods are never reached.
            if (TextUtils.isEmpty(eventId)) {
                AppUtils.showToast(getApplicationContext(),
                        getString(R.string.no_agenda));
                finish();
            } else {
                titleView = (TextView) findViewById(R.id.navigator_title);
                findViewById(R.id.left_button).setVisibility(View.GONE);
                backButton = (ImageView) findViewById(R.id.navigator_back_image);
                backButton.setVisibility(View.VISIBLE);
                backButton.setImageResource(R.drawable.back_black);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                titleView.setText(getString(R.string.generate_pic));
                emptyView = (TextView) findViewById(R.id.empty_view);
                picView = (ImageView) findViewById(R.id.pic_view);
                setupSaveButton();
                progressBar = (ProgressBar) findViewById(R.id.generate_pic_progressbar);
                // The spinner is shown before the request starts; only the image-loading callbacks
                // hide it again.
                ViewUtils.setVisibility(progressBar, View.VISIBLE);

                ViewUtils.setOnClickListener(this, R.id.share_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sharing needs the cached file. Before loading completes, or after
                        // caching failed, only a toast is shown.
                        if (tempFile != null && tempFile.exists()) {
                            sharePicture(tempFile);
                        } else {
                            AppUtils.showToast(getApplicationContext(), getString(R.string.cannot_share));
                        }
                    }
                });
                requestPicture();
            }
        }
    }

    void sharePicture(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // The cached file is passed as a stream extra through a URI built by FileUriUtils, and the
        // chooser lets the user pick the receiving app.
        intent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getFileUri(getBaseContext(), file));
        startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
    }

    void openPhotoViewer() {

        Intent intent = new Intent(this, PhotoViewer.class);
        // setPackage keeps the intent inside this app. The viewer receives the remote URL, not the
        // cached file.
        intent.setPackage(getPackageName());
        intent.putExtra("uri_string", picUrl);
        intent.putExtra("picture_type", 0);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(GeneratePicActivity.this, R.string.activity_not_found);
        }
    }

    void requestPicture() {
        Map<String, Object> query = Maps.newHashMap();
        query.put("eventId", eventId);
        CalendarApiClient.getInstance(getApplicationContext()).getEventImages(query, new retrofit.Callback<Result<EventImageResponse>>() {
            @Override
            public void success(Result<EventImageResponse> result, Response response) {
                handleSuccess(result, response);
            }

            public void handleSuccess(Result<EventImageResponse> result, Response response) {
                try {
                    // The reply can arrive after the user has left, so UI work is skipped once the
                    // activity is finishing or destroyed. isResponseValid can throw
                    // CalendarException, which the catch below turns into the empty view.
                    if (!GeneratePicActivity.this.isFinishing()
                            && !GeneratePicActivity.this.isDestroyed()
                            && com.velberia.calendar.model.Response.isResponseValid(result)) {
                        picUrl = result.getData().getUrl();
                        if (!TextUtils.isEmpty(picUrl)) {
                            loadPicture();
                        } else {
                            showEmptyView();
                        }
                    }
                } catch (CalendarException e) {
                    e.printStackTrace();
                    showEmptyView();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                showEmptyView();
                AppUtils.showToast(getApplicationContext(),
                        error.getMessage());
            }
        });
    }

    void loadPicture() {
        // Images are cached both in memory and on disk. Disk cache files are named by MD5, and
        // queued tasks run newest-first. The singleton loader is configured and init is called on
        // every load.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
        ImageLoader.getInstance().displayImage(picUrl, picView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ViewUtils.setVisibility(progressBar, View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ViewUtils.setVisibility(progressBar, View.GONE);
                showEmptyView();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The bitmap is cached before the tap listener is attached, so by the time the
                // picture is clickable, share and save can already find tempFile.
                cacheBitmap(imageUri, loadedImage);
                ViewUtils.setVisibility(progressBar, View.GONE);
                // The viewer listener is attached only after a successful load, so a failed or
                // cancelled image never opens it.
                ViewUtils.setOnClickListener(picView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(picUrl)) {
                            openPhotoViewer();
                        }
                    }
                });
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ViewUtils.setVisibility(progressBar, View.GONE);
                showEmptyView();
            }
        });
    }

    /**
     * Leaves the progress bar alone; callers that need it hidden do that themselves.
     */
    void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        picView.setVisibility(View.GONE);
    }

    private void setupSaveButton() {
        saveButton = (TextView) findViewById(R.id.right_button);
        // The null check covers a layout without right_button; in that case no save action exists.
        if (saveButton != null) {
            saveButton.setText(R.string.pic_save_to_allbum);
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setClickable(true);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveToAlbum();
                }
            });
        }
    }

    /**
     * Names the file by the key's hashCode: for example, a hash of -12345 gives "-12345.temp". An
     * existing file is reused without being rewritten, and a new one is written as a JPEG at
     * quality 100. The directory is accepted if it exists or can be created. An IOException resets
     * tempFile to null, so share and save treat the picture as missing.
     */
    private void cacheBitmap(String imageKey, Bitmap bitmap) {
        FileOutputStream fos = null;
        try {
            File dir = getExternalFilesDir(".temp");
            if (dir != null && ((!dir.exists() && dir.mkdirs()) || dir.exists())) {
                // tempFile is assigned before the existence check, so a reused file is still
                // recorded for share and save.
                tempFile = new File(dir.getPath(), imageKey.hashCode() + ".temp");
                if (!tempFile.exists()) {
                    fos = new FileOutputStream(tempFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                }
            }
        } catch (IOException e) {
            tempFile = null;
            e.printStackTrace();
        }
    }

    /**
     * Copies the cached file into a subfolder of the public DCIM directory and asks the media
     * scanner to index it so that galleries can see it. If nothing has been cached, or the folder
     * can't be made, it returns with no toast.
     */
    void saveToAlbum() {
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File dir = new File(dcimDir, "wpsCalendar");
        if (tempFile != null && dir != null && ((!dir.exists() && dir.mkdirs()) || dir.exists())) {
            // Uses the same URL hash as the temp file, so one URL always maps to one album file;
            // when that file already exists, the user gets the "already saved" toast instead of a
            // copy.
            File file = new File(dir.getPath(), picUrl.hashCode() + ".jpg");
            if (!file.exists()) {
                FileCopier.copyFile(tempFile, file.getAbsolutePath());
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, FileUriUtils.getFileUri(getBaseContext(), file)));
                AppUtils.showToast(getApplicationContext(), getString(R.string.pic_save_success));
            } else {
                AppUtils.showToast(getApplicationContext(), getString(R.string.pic_saved));
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (tempFile != null) {
            // deleteOnExit schedules removal for when the VM exits rather than deleting now, so
            // the cached file can outlive this screen and be reused by cacheBitmap's existence
            // check.
            tempFile.deleteOnExit();
        }
        super.onDestroy();
    }
}
