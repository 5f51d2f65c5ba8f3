/*
 * Robolectric test of export and share. It writes a plain test with a photo, a duct traverse test
 * and a third test left unselected. It then selects two rows, runs the share action and checks the
 * zip handed to the share screen. Next it builds that share screen three times from the same
 * intent, covering sending to an app, a dismissed storage permission and saving. Each result is
 * fed back to the main screen to check what happens to the copy in the download folder.
 */
package com.ixrovo.android.files;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.view.ActionMode;
import android.view.ViewGroup;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.DuctTraverseSampleLogDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.DuctTraverseTestLogDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.DuctTraverseSampleLog;
import com.ixrovo.android.models.DuctTraverseTestLog;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.ShareFileActivity;
import com.ixrovo.android.utils.StorageUtils;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Selected tests exported as a zip of their workbooks and photos, then saved or handed to another app. */
public class ExportShareTest extends FilesTestBase {

    /**
     * Measurement type and unit codes for the second quadruple of each duct sample, after the
     * velocity one.
     */
    private static final int FLOW = 8;
    private static final int CFM = 15;

    @org.junit.Test
    public void selectedTestsAreZippedWithPhotosAndSharedThroughTheFileProvider() throws Exception {
        Test kitchen = newTest("Kitchen", at(2026, 3, 10, 9, 0, 0));
        Probe left = newProbe(kitchen, "Left", "P100");
        newSample(kitchen, at(2026, 3, 10, 9, 0, 1), left, VELOCITY, FT_PER_MIN, 120);
        newSample(kitchen, at(2026, 3, 10, 9, 0, 2), left, VELOCITY, FT_PER_MIN, 130);
        // The photo holds three bytes, so its zip entry can be checked by length.
        File photo = new File(context.getExternalFilesDir(null), "inlet.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{1, 2, 3});
        out.close();
        newPhoto(kitchen, photo);
        Test duct = newDuctTest();
        // Roof is never selected, so nothing of it may appear in the zip.
        newTest("Roof", at(2026, 3, 8, 9, 0, 0));
        Activity main = openDataFiles();

        row(main, "Kitchen").performLongClick();
        row(main, "Duct run").performClick();
        ActionMode mode = ReflectionHelpers.getField(dataFiles(main), "actionMode");
        // The export runs inline, as the base class runs tasks on the calling thread. It ends by
        // starting the share screen for a result.
        mode.getMenu().performIdentifierAction(R.id.action_share, 0);
        idle();

        ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ShareFileActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(448, started.requestCode);
        // The latest wake lock is no longer held once the export is done.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        File zip = new File(started.intent.getStringExtra("filePath"));
        File logs = new File(context.getFilesDir(), "logs");
        assertEquals(logs, zip.getParentFile());
        // the folder the zip was made from is gone
        assertArrayEquals(new String[]{zip.getName()}, logs.list());
        String root = zip.getName().replace(".zip", "");
        // The root folder inside the zip, and so the zip's name, is a fixed prefix followed by the
        // export time to the second.
        assertTrue(root.matches("AirPro-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d"));
        Map<String, String> entries = unzip(zip);
        // Two workbooks and one photo, each under a folder named after its test. The photo is
        // stored as photo1.jpg rather than under its own file name.
        assertEquals(3, entries.size());
        // The plain workbook carries an average formula over its data column, and the duct
        // workbook has the traverse coordinate column.
        assertTrue(entries.get(root + "/Kitchen/Kitchen.xml").contains("=AVERAGE(R[6]C[0]:R[65000]C[0])"));
        assertTrue(entries.get(root + "/Duct run/Duct run.xml").contains("X coordinate"));
        // The bytes 1, 2 and 3 decode to three characters, matching the file written above.
        assertEquals(3, entries.get(root + "/Kitchen/photo1.jpg").length());

        // the share screen copies the zip to the download folder and lists the apps that take it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The share screen needs mounted external storage with free space before it copies the zip
        // there.
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 100000, 100000, 100000);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Send";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "org.example.mail";
        mail.nonLocalizedLabel = "Mail";
        // One app answers ACTION_SEND for this MIME type, so the list shows the export entry first
        // and that app second.
        Shadows.shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("application/x-compressed"), mail);
        Activity share = Robolectric.buildActivity(ShareFileActivity.class, started.intent).setup().get();
        File copy = new File(StorageUtils.getDownloadFolder(), zip.getName());
        assertTrue(copy.exists());
        ViewGroup apps = (ViewGroup) share.findViewById(R.id.grp_app_wrapper);
        assertEquals(2, apps.getChildCount());
        assertEquals(context.getString(R.string.export_file), text(apps.getChildAt(0), R.id.txt_app_name));
        assertEquals("Mail", text(apps.getChildAt(1), R.id.txt_app_name));

        apps.getChildAt(1).performClick();
        Intent sent = Shadows.shadowOf(share).getNextStartedActivity();
        // Sending targets the picked app directly. The stream is a content URI from the file
        // provider whose readable size equals the zip's.
        assertEquals(new ComponentName("org.example.mail", "org.example.mail.Send"), sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(".fileprovider", stream.getAuthority());
        assertEquals(zip.length(), context.getContentResolver().openInputStream(stream).available());
        assertTrue(share.isFinishing());
        // The share screen's result is passed back to the main screen by hand. After a send the
        // download copy is deleted and the success message is shown.
        Shadows.shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Shadows.shadowOf(share).getResultIntent());
        idle();
        assertFalse(copy.exists());
        assertTrue(AppStart.describe(main).contains(context.getString(R.string.file_shared_successfully)));

        // a dismissed storage permission request exports nothing
        share = Robolectric.buildActivity(ShareFileActivity.class, started.intent).setup().get();
        ((ViewGroup) share.findViewById(R.id.grp_app_wrapper)).getChildAt(0).performClick();
        // The permission result arrives with no permissions and no grant results, and the screen
        // stays open instead of finishing.
        share.onRequestPermissionsResult(ShareFileActivity.REQUEST_EXTERNAL_STORAGE, new String[0], new int[0]);
        idle();
        assertFalse(share.isFinishing());

        // exporting keeps the download copy
        Shadows.shadowOf(context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With write permission already granted, the export entry saves at once and returns its
        // result message.
        share = Robolectric.buildActivity(ShareFileActivity.class, started.intent).setup().get();
        ((ViewGroup) share.findViewById(R.id.grp_app_wrapper)).getChildAt(0).performClick();
        Intent saved = Shadows.shadowOf(share).getResultIntent();
        assertEquals(context.getString(R.string.success_file_saved_message), saved.getStringExtra("resultMessage"));
        Shadows.shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, saved);
        idle();
        // Unlike a send, a save leaves the copy in the download folder.
        assertTrue(copy.exists());
    }

    /** A rectangular duct traverse of two points. */
    private Test newDuctTest() {
        // The duct flag is set by an update after creation, since newTest stores only the plain
        // fields.
        Test duct = newTest("Duct run", at(2026, 3, 9, 9, 0, 0));
        duct.setIsDuctTest(true);
        new TestDatabaseAdapter(context).update(duct);
        Probe probe = newProbe(duct, "Pitot", "D100");
        DuctTraverseSampleLogDatabaseAdapter points = new DuctTraverseSampleLogDatabaseAdapter(context);
        for (int i = 0; i < 2; i++) {
            // Point i has velocity 500 + 100i and flow 1000 + 200i, giving 500 and 600 ft/min and
            // flows of 1000 and 1200.
            Sample sample = newSample(duct, at(2026, 3, 9, 9, 0, 1 + i), probe, VELOCITY, FT_PER_MIN, 500 + 100 * i,
                    probe, FLOW, CFM, 1000 + 200 * i);
            DuctTraverseSampleLog point = new DuctTraverseSampleLog();
            point.setSampleId(sample.getId());
            // Horizontal depths 2 and 6 at one vertical depth of 3 put the two points side by
            // side.
            point.setHorizontalInsertionDepth(2 + 4 * i);
            point.setVerticalInsertionDepth(3);
            points.insert(point);
        }
        DuctTraverseTestLog settings = new DuctTraverseTestLog();
        settings.setTestId(duct.getId());
        settings.setDuctType(1);
        settings.setArea(288);
        settings.setThickness(0.5);
        settings.setCompleted(true);
        // The stored averages match the two points: (500 + 600) / 2 = 550 and (1000 + 1200) / 2 =
        // 1100.
        settings.setAverageVelocity(550);
        settings.setAverageFlow(1100);
        new DuctTraverseTestLogDatabaseAdapter(context).insert(settings);
        return duct;
    }

    /**
     * Reads every entry fully into a map from entry name to its text decoded as UTF-8. An entry
     * name seen twice keeps its last content.
     */
    private static Map<String, String> unzip(File zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reading ends where read returns -1 at the end of the current entry, then
            // getNextEntry moves on.
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                content.write(buffer, 0, read);
            }
            entries.put(entry.getName(), content.toString("UTF-8"));
        }
        in.close();
        return entries;
    }
}
