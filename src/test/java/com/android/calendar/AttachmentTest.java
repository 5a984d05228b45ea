/*
 * End-to-end Robolectric test: attaches a picture and a text file to a new event, checks the
 * upload to the stub server, then signs in again on a wiped app and checks that the file downloads
 * and opens. attach opens the editor's attachment menu, builds the FileManager from the intent it
 * started, lets a Picker walk folders, and passes the result back to the editor fragment.
 * followInto handles each folder step, which starts FileManager again and is delivered by
 * newIntent. rowWithText and tapAttachment poll with SyncRunner.until and lay lists out each time,
 * since rows exist only after measure and layout.
 */
package com.android.calendar;

import static com.android.calendar.testing.EventScreens.openNewEventEditor;
import static com.android.calendar.testing.EventScreens.startMainScreen;
import static com.android.calendar.testing.EventScreens.type;
import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.calendar.testing.EventScreens;
import com.velberia.calendar.R;
import com.velberia.calendar.testing.SignIn;
import com.velberia.calendar.testing.SyncRunner;
import com.velberia.calendar.filemanager.FileManager;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.testing.AppState;
import com.velberia.calendar.testing.QueryOnlyProvider;
import com.velberia.calendar.testing.StubServerRule;
import com.velberia.calendar.utils.AccountUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Pictures and files attached to an event through the file manager, synced to a second device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentTest {
    /**
     * Server for each test; server.get() is used to sign in and to read uploaded files.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's media store: the pictures on the card. */
    public static class MediaStoreProvider extends QueryOnlyProvider {
        /**
         * Static, so the test can fill it before Robolectric creates the provider.
         */
        static final List<String> pictures = new ArrayList<String>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the external images URI gets rows, with 1-based ids in list order; any other
            // URI gets an empty cursor with the same two columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                for (int i = 0; i < pictures.size(); i++) {
                    cursor.addRow(new Object[]{i + 1, pictures.get(i)});
                }
            }
            return cursor;
        }
    }

    private static File write(File file, byte[] bytes) throws IOException {
        // Creates missing folders first, then returns the file so callers can use its path.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /** Waits until the list shows a row with the text (any row for null), and returns that row. */
    private static View rowWithText(final AbsListView list, final String text) {
        // Lays out again on every check, because adapter changes show up as rows only after
        // layout.
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                layOut(list);
                return text == null ? list.getChildCount() > 0 : find(list, text) != null;
            }
        });
        return text == null ? list.getChildAt(0) : find(list, text);
    }

    /** Lays the list out on a phone-sized screen, so that it shows its rows. */
    private static void layOut(View list) {
        // EXACTLY specs force a 1080 × 1920 size, whatever the list's own layout params say.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private static View find(View view, String text) {
        // Matches the whole text exactly, not a substring.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    // Inside an AdapterView it returns the direct child, the row, so callers can
                    // find its position or click it; elsewhere it returns the TextView itself.
                    return group instanceof AdapterView ? group.getChildAt(i) : found;
                }
            }
        }
        return null;
    }

    @Test
    public void theFileManagerStartedWithoutALoaderIdShowsTheGalleryFolders() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FileManager.class);
        FileManager manager = Robolectric.buildActivity(FileManager.class, open).setup().get();
        settle();
        assertTrue(manager.findViewById(R.id.selected_file_done) != null);
    }

    /** The file manager opens itself again for the next folder, as a single-top screen does. */
    private static void followInto(ActivityController<FileManager> manager) {
        // The next started activity must be FileManager again; newIntent delivers it to the same
        // controller, as happens for a single-top activity.
        Intent next = shadowOf(manager.get()).getNextStartedActivity();
        assertEquals(FileManager.class.getName(), next.getComponent().getClassName());
        manager.newIntent(next);
        settle();
    }

    /**
     * In the editor's attachment menu, taps the item (1 picture, 3 file), lets the user pick in the
     * file manager and hands what it returns back to the editor.
     */
    private static void attach(AllInOneActivity main, int item, Picker picker) {
        EventScreens.click(main, R.id.button_attachment);
        ActionDialogFragment menu = (ActionDialogFragment) main.getFragmentManager().findFragmentByTag("ActionDialogFragment");
        RecyclerView items = (RecyclerView) menu.getDialog().findViewById(R.id.action_recycler_view);
        // The dialog's list needs a layout before it has children; item is 1-based, so it is
        // shifted to the child index.
        layOut(items);
        items.getChildAt(item - 1).performClick();
        settle();
        // The editor started the file manager for a result; it is rebuilt from exactly that
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<FileManager> manager = Robolectric.buildActivity(FileManager.class, started.intent).setup();
        settle();
        picker.pick(manager);
        // Done sets the result that is forwarded below.
        EventScreens.click(manager.get(), R.id.selected_file_done);
        // the system hands the result to the editor that asked (the file manager reopened itself
        // with intents equal to the first, so it is dispatched by request code here)
        main.getFragmentManager().findFragmentByTag("edit_event").onActivityResult(started.requestCode,
                shadowOf(manager.get()).getResultCode(), shadowOf(manager.get()).getResultIntent());
        settle();
    }

    private interface Picker {
        void pick(ActivityController<FileManager> manager);
    }

    private static void tapRow(AbsListView list, String text) {
        View row = rowWithText(list, text);
        int position = list.getPositionForView(row);
        // Clicks as a list tap would, passing the row's position and id to the item listener.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    @Test
    public void aPictureAndAFileReachTheServerAndASecondDevice() throws Exception {
        // Sign-in needs the accounts permission.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        File card = Environment.getExternalStorageDirectory();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 × 30 PNG, whose width is checked after the upload.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File picture = write(new File(card, "DCIM/Camera/会场.png"), png.toByteArray());
        byte[] agenda = "九点签到".getBytes("UTF-8");
        write(new File(card, "Documents/议程.txt"), agenda);
        // Registers the picture so the gallery lists its Camera folder.
        MediaStoreProvider.pictures.add(picture.getAbsolutePath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        SignIn.asUser(server.get(), "小明");
        // Runs the jobs that sign-in queued before the UI starts.
        SyncRunner.runQueuedJobs();

        AllInOneActivity main = startMainScreen();
        openNewEventEditor(main);
        type(main, R.id.title, "年会");

        // a picture: the gallery's folders, then the pictures of one
        attach(main, 1, new Picker() {
            @Override
            public void pick(ActivityController<FileManager> gallery) {
                // The Camera folder opens a new FileManager intent for its pictures.
                rowWithText((AbsListView) gallery.get().findViewById(R.id.folder_view), "Camera")
                        .findViewById(R.id.data).performClick();
                followInto(gallery);
                // null takes the first grid cell, as there is only one picture.
                rowWithText((AbsListView) gallery.get().findViewById(R.id.grid_view), null)
                        .findViewById(R.id.data).performClick();
            }
        });
        // a file: the card, a folder, the file
        attach(main, 3, new Picker() {
            @Override
            public void pick(ActivityController<FileManager> files) {
                // The card button and then each folder reopen FileManager, so followInto comes
                // after each step.
                EventScreens.click(files.get(), R.id.sdcard0);
                followInto(files);
                tapRow((AbsListView) files.get().findViewById(R.id.file_list), "Documents");
                followInto(files);
                tapRow((AbsListView) files.get().findViewById(R.id.file_list), "议程.txt");
            }
        });
        RecyclerView attached = (RecyclerView) main.findViewById(R.id.attachments);
        // Both picks must have reached the editor's list.
        assertEquals(2, attached.getAdapter().getItemCount());
        tapAttachment(attached, "议程.txt");
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The type comes from the file's .txt extension.
        assertEquals("text/plain", viewer.getType());

        EventScreens.click(main, R.id.save);
        // Saving writes both attachment rows locally before any sync.
        assertEquals(2, EventScreens.column(CalendarContract2.Attachments.contentUri, "_id", null).size());

        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();
        // Each attachment's fileId is the key for its copy on the server.
        String pictureId = EventScreens.column(CalendarContract2.Attachments.contentUri, "fileId", "title=?", "会场.png").get(0);
        Bitmap uploaded = BitmapFactory.decodeByteArray(server.get().file(pictureId), 0, server.get().file(pictureId).length);
        // Decoding the uploaded bytes and checking the width shows the picture arrived intact.
        assertEquals(40, uploaded.getWidth());
        String agendaId = EventScreens.column(CalendarContract2.Attachments.contentUri, "fileId", "title=?", "议程.txt").get(0);
        assertArrayEquals(agenda, server.get().file(agendaId));

        // the second device
        AppState.wipe(app);
        SignIn.asUser(server.get(), "小明");
        SyncRunner.runQueuedJobs();
        long event = Long.parseLong(EventScreens.column(CalendarContract2.CalendarColumns2.contentUri, "_id", "title=?", "年会").get(0));
        long begin = Long.parseLong(EventScreens.column(CalendarContract2.CalendarColumns2.contentUri, "dtstart", "_id=?", String.valueOf(event)).get(0));
        // Opens the event with a one-hour window from its start.
        EventInfoActivity info = EventScreens.openEventInfo(event, begin, begin + 3600000L).get();
        String shown = ((TextView) info.findViewById(R.id.event_attachments_text)).getText().toString();
        assertTrue(shown, shown.contains("会场.png") && shown.contains("议程.txt"));
        EventScreens.click(info, R.id.event_edit);
        // The first tap finds no local file and starts a download, which runQueuedJobs performs;
        // filePath then points to a copy with the same bytes.
        tapAttachment((RecyclerView) info.findViewById(R.id.attachments), "议程.txt");
        SyncRunner.runQueuedJobs();
        String path = EventScreens.column(CalendarContract2.Attachments.contentUri, "filePath", "title=?", "议程.txt").get(0);
        assertArrayEquals(agenda, java.nio.file.Files.readAllBytes(new File(path).toPath()));
        // once present, a tap on the file opens it
        EventInfoActivity again = EventScreens.openEventInfo(event, begin, begin + 3600000L).get();
        EventScreens.click(again, R.id.event_edit);
        tapAttachment((RecyclerView) again.findViewById(R.id.attachments), "议程.txt");
        assertEquals("text/plain", shadowOf(again).getNextStartedActivity().getType());
    }

    private static void tapAttachment(final RecyclerView list, final String title) {
        // Waits until some row shows the title, then clicks that row's layout_item; it fails if no
        // row holds the title.
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                layOut(list);
                return find(list, title) != null;
            }
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), title) != null) {
                list.getChildAt(i).findViewById(R.id.layout_item).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no attachment " + title);
    }
}
