/*
 * Robolectric tests of the track context menu's ringtone, notification, alarm and share actions,
 * and of the service that copies a track and makes it a default sound. MediaStoreDevice stands in
 * for the media store so that each insert can be traced back to the file it names. setUp mounts
 * external storage, reports a GSM phone, denies writing system settings and opens the activity.
 * Each test then picks a menu item on a row with select(), which also drains the started services,
 * and checks the default sound URI, the copied file, the toasts or the permission requests that
 * follow.
 */
package com.nordelio.duna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** The device's media store: keeps the rows it is given and opens their files. */
    public static class MediaStoreDevice extends ContentProvider {
        /**
         * Static so the tests can read what the provider stored; a row's id is its 1-based
         * position in this list.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Runs when setUp creates the provider, so every test starts with no rows.
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The returned URI ends in the new row's position, e.g. the third insert gives
            // ".../3".
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        private ContentValues row(Uri uri) {
            // Reverses insert(): segment "3" gives index 2; a segment that is not a number throws
            // NumberFormatException.
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file path stored in the row's DATA column, read-only whatever mode is
            // asked for.
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Queries, updates and deletes touch nothing: query returns null and the other two return
         * 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private ServiceHost host;
    private Audio436932 activity;

    @Before
    public void setUp() throws Exception {
        // "media" is the media store's authority, so content URIs the app sends to MediaStore
        // reach this provider.
        Robolectric.buildContentProvider(MediaStoreDevice.class).create("media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With a GSM phone the "Set as ringtone" item is offered; one test later switches to no
        // phone.
        shadowOf((TelephonyManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        host = new ServiceHost();
        // Denied before the activity is built, so the permission steps run unless a test allows
        // them first.
        canWriteSettings(false);
        activity = Robolectric.buildActivity(Audio436932.class).setup().get();
        host.runStartedServices();
    }

    /**
     * Lays the list out so the row has a view, builds its context menu, and returns the item whose
     * title matches, or null if the menu has none.
     */
    private MenuItem contextItem(int row, String title) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 720, 1280);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int row, String title) throws Exception {
        activity.onContextItemSelected(contextItem(row, title));
        host.runStartedServices();
    }

    /** What the user allows on the system's write-settings screen. */
    private void canWriteSettings(boolean allowed) {
        ((android.app.AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
            allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /**
     * Both the write-settings op and the storage permission granted, so setting a sound needs no
     * prompts.
     */
    private void allowAll() {
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The track is expected to be copied into the public folder as tone.wav, and the type's
     * default URI must point at the provider row whose DATA is that file's path.
     */
    private void assertDefaultIs(int type, String folder) {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), "tone.wav");
        assertTrue(file.exists());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertEquals(file.getAbsolutePath(),
            MediaStoreDevice.rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void anAssetTrackBecomesRingtoneNotificationAndAlarmSound() throws Exception {
        allowAll();
        select(0, "Set as ringtone");
        assertDefaultIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        select(0, "Set as notification sound");
        assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        select(0, "Set as alarm sound");
        assertDefaultIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    /**
     * Presses the latest dialog's positive button and runs the main-thread work that follows.
     */
    private void confirmLatestDialog() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Without permissions: the dialog leads to the write-settings screen; returning with it
     * allowed leads to a storage permission request; granting that sets the sound.
     */
    @Test
    public void thePermissionStepsLeadToTheSameResult() throws Exception {
        select(0, "Set as notification sound");
        confirmLatestDialog();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Returning from the write-settings screen is what moves the flow on to the storage
        // request.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.runStartedServices();
        assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void refusingEitherStepLeavesNothingPending() throws Exception {
        select(0, "Set as alarm sound");
        confirmLatestDialog();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Write settings is allowed by now, so this selection goes straight to the storage
        // request, with no dialog to confirm.
        select(0, "Set as alarm sound");
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_DENIED});
        // After the denial, granting storage and returning from settings again must not revive the
        // request, so no alarm default is ever set.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.runStartedServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamsMissingStorageAndPhonelessRingtonesAreRefused() throws Exception {
        allowAll();
        // Row 2 is the live stream, which is refused with a toast.
        select(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // Taken while the phone type is still GSM, so the item exists and can be selected after
        // the phone is removed.
        MenuItem ringtone = contextItem(0, "Set as ringtone");
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(0, "Set as ringtone"));
        // Selecting the old item after the phone is gone is still refused, with its own toast.
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // With storage removed the request is refused before any service is started or any row is
        // inserted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, "Set as notification sound");
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(MediaStoreDevice.rows.isEmpty());
    }

    @Test
    public void shareSendsTheTracksListeningText() throws Exception {
        // Changes the first item held by the adapter's playlist, so the share text has album,
        // artist and disc title to include.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(0);
        item.album = "Live";
        item.artist = "Band";
        item.cdTitle = "Disc 2";
        select(0, "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The expected text is the title followed by album, artist and disc title in parentheses.
        assertEquals("Listening to Tone (Live, Band, Disc 2)", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Starts the service directly with an asset that is not in the audio folder; the only expected
     * broadcast is ERROR, with no file copied and no row inserted.
     */
    @Test
    public void aTrackThatCannotBeCopiedEndsInError() throws Exception {
        List<String> results = new ArrayList<>();
        // Listens for both the success and the error action, so a wrongful success would show up
        // in results.
        android.content.IntentFilter filter = new android.content.IntentFilter("com.nordelio.duna.SetRingtoneService.ERROR");
        filter.addAction("com.nordelio.duna.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(host.app).registerReceiver(
            new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    results.add(intent.getAction());
                }
            }, filter);
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("com.nordelio.duna.SetRingtoneService.AUDIO_ITEM",
            new AudioItem("Gone", "", "missing.wav", AudioItem.TrackType.ASSET));
        intent.putExtra("com.nordelio.duna.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("com.nordelio.duna.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        host.app.startService(intent);
        host.runStartedServices();
        assertEquals(List.of("com.nordelio.duna.SetRingtoneService.ERROR"), results);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.wav").exists());
        assertTrue(MediaStoreDevice.rows.isEmpty());
    }
}
