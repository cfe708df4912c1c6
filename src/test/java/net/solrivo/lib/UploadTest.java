/*
 * Tests photo and video uploads started from the main page. Before each test, the page's
 * JavaScript interface points uploads at upload.php for post 42 of type board. Each test then
 * writes files into DCIM, registers them with PhoneMediaStore, and uses either the picture grid
 * (ImageListView) or a video pick. The queue activities send the files to ServerStandIn and end
 * with a dialog. On success the page receives the attachment ids through a javascript: URL, and
 * uploaded() checks each id's post fields and bytes.
 */
package net.solrivo.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.plugin.lib.ScriptInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import launcher.PhoneMediaStore;

import net.solrivo.alpsmarketnet.AppTest;
import net.solrivo.alpsmarketnet.MainActivity;
import net.solrivo.alpsmarketnet.R;
import net.solrivo.lib.upload.ImageListView;
import net.solrivo.lib.upload.photo.UploadQueue;
import net.solrivo.lib.upload.video.VideoUploadQueue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

public class UploadTest extends AppTest {
    private MainActivity main;
    private WebView web;

    /**
     * uploaded() expects post 42 of type board on every attachment, so this target must be set
     * before any grid or queue runs.
     */
    @Before
    public void pageWithUploadForm() throws Exception {
        main = openMain();
        web = (WebView) main.findViewById(R.id.main_webview);
        ((ScriptInterface) shadowOf(web).getJavascriptInterface("jsInterface"))
                .setUploadFile(SITE + "/upload/upload.php", "form1", "42", "board");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SITE + "/board/write.php");
    }

    /** Writes files into DCIM and lists them in the media store under uri; returns their paths. */
    private List<String> media(Uri uri, String... namesAndContents) throws Exception {
        List<String> paths = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // Arguments alternate name and content: ("a.jpg", "x", "b.jpg", "y") writes two files and
        // returns their two paths in that order.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + namesAndContents[i]);
            Files.write(file.toPath(), namesAndContents[i + 1].getBytes("UTF-8"));
            paths.add(file.getPath());
            files.add(file);
        }
        // Registering the files under uri lets the grid and the video pick find them.
        PhoneMediaStore.list(uri, files);
        return paths;
    }

    private ImageListView openPictures(int count) throws Exception {
        // Two slots per picture: count 3 gives photo0.jpg to photo2.jpg, holding picture 0 to
        // picture 2.
        String[] pictures = new String[count * 2];
        for (int i = 0; i < count; i++) {
            pictures[2 * i] = "photo" + i + ".jpg";
            pictures[2 * i + 1] = "picture " + i;
        }
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures);
        Intent grid = awaitStartedActivityFor(SITE + "/board/photo_write_blank");
        return Robolectric.buildActivity(ImageListView.class, grid).setup().get();
    }

    private Intent awaitStartedActivityFor(String link) throws Exception {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        return awaitStartedActivity(500);
    }

    private void check(ImageListView list, int position) {
        GridView grid = (GridView) list.findViewById(R.id.gridview);
        // Clicks the checkbox of a freshly rendered cell at position; the count label then
        // reflects the selection.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.checkBox1).performClick();
    }

    private AlertDialog awaitDialog(String message) throws InterruptedException {
        // Matches on the message, not the title; String.valueOf turns a missing message into
        // "null" instead of throwing.
        AlertDialog dialog = awaitAlert(3000, latest -> message.equals(String.valueOf(shadowOf(latest).getMessage())));
        if (dialog == null) {
            throw new AssertionError("no dialog saying " + message);
        }
        return dialog;
    }

    private byte[] uploaded(String attachmentId) {
        // Every attachment must carry the post id and type set in pageWithUploadForm; returns the
        // bytes ServerStandIn stored for its file.
        Map<String, String> attachment = ServerStandIn.attachment(attachmentId);
        assertEquals("42", attachment.get("post_ID"));
        assertEquals("board", attachment.get("post_type"));
        return ServerStandIn.file(attachment.get("file"));
    }

    @Test
    public void checkedPicturesAreUploadedAndHandedToThePage() throws Exception {
        ImageListView list = openPictures(3);
        assertEquals(3, ((GridView) list.findViewById(R.id.gridview)).getAdapter().getCount());
        check(list, 0);
        check(list, 2);
        // Two of the three pictures are checked, against a maximum shown as 10.
        assertEquals("2 / 10장 선택", ((TextView) list.findViewById(R.id.picturecount)).getText().toString());
        list.findViewById(R.id.button1).performClick();
        Intent queue = awaitStartedActivity(500);
        // The Ids extra holds the checked files' paths, here two.
        String[] paths = queue.getStringArrayExtra("Ids");
        assertEquals(2, paths.length);

        Robolectric.buildActivity(UploadQueue.class, queue).setup();
        // The success message is the uploaded count followed by R.string.image_uploaded_count;
        // accepting it passes the ids to the page.
        awaitDialog("2" + main.getString(R.string.image_uploaded_count))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String script = shadowOf(web).getLastLoadedUrl();
        // Takes the text between (' and ') in the javascript: URL and splits it on commas.
        // Rebuilding the URL checks the exact call, and ids[i] must hold the bytes of paths[i].
        String[] ids = script.replaceAll(".*\\('(.*)'\\)", "$1").split(",");
        assertEquals("javascript:media_send_to_lhboard_editor('" + ids[0] + "," + ids[1] + "')", script);
        assertArrayEquals(Files.readAllBytes(new File(paths[0]).toPath()), uploaded(ids[0]));
        assertArrayEquals(Files.readAllBytes(new File(paths[1]).toPath()), uploaded(ids[1]));
    }

    @Test
    public void uploadWithNoneOrTooManyCheckedIsRefused() throws Exception {
        // One picture more than fileUploadLimitCount, so checking all of them exceeds the limit.
        ImageListView list = openPictures(ScriptInterface.fileUploadLimitCount + 1);
        list.findViewById(R.id.button1).performClick();
        assertEquals(main.getString(R.string.image_upload_select), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i <= ScriptInterface.fileUploadLimitCount; i++) {
            check(list, i);
        }
        list.findViewById(R.id.button1).performClick();
        assertEquals(main.getString(R.string.image_upload_select_most, ScriptInterface.fileUploadLimitCount),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal starts the upload queue.
        assertNull(awaitStartedActivity(200));
    }

    @Test
    public void refusedUploadEndsInTheErrorDialog() throws Exception {
        // A zero-byte first file followed by a normal one.
        List<String> emptyFirst = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "empty.jpg", "", "photo.jpg", "picture");
        Robolectric.buildActivity(UploadQueue.class, new Intent().putExtra("Ids", emptyFirst.toArray(new String[0]))).setup();
        awaitDialog(main.getString(R.string.image_upload_error));
        // After a further wait, only one error dialog has been shown in total, so the second file
        // adds no other.
        Thread.sleep(200);
        idle();
        assertEquals(main.getString(R.string.image_upload_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof AlertDialog
                && main.getString(R.string.image_upload_error).equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))).count());
    }

    @Test
    public void uploadTheServerDoesNotTakeEndsInTheErrorDialog() throws Exception {
        // Points uploads at none.php, so even a normal photo ends in the error dialog.
        ScriptInterface.fileUploadUrl = SITE + "/upload/none.php";
        List<String> photo = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "photo.jpg", "picture");
        Robolectric.buildActivity(UploadQueue.class, new Intent().putExtra("Ids", photo.toArray(new String[0]))).setup();
        awaitDialog(main.getString(R.string.image_upload_error));
    }

    @Test
    public void pickedVideoIsUploadedAndHandedToThePage() throws Exception {
        Intent pick = awaitStartedActivityFor(SITE + "/board/videos_write_blank");
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked URI is the one the file is registered under, which lets the app resolve it
        // back to the DCIM path.
        Uri picked = Uri.parse("content://media/external/video/media/5");
        String path = media(picked, "clip.mp4", "moving pictures").get(0);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent upload = awaitStartedActivity(500);
        // The video queue receives the resolved file path as videoName.
        assertEquals(path, upload.getStringExtra("videoName"));

        Robolectric.buildActivity(VideoUploadQueue.class, upload).setup();
        awaitDialog(main.getString(R.string.video_upload_count));
        // A single id this time, passed to media_send_to_videos_post.
        String id = shadowOf(web).getLastLoadedUrl().replaceAll(".*\\('(.*)'\\)", "$1");
        assertEquals("javascript:media_send_to_videos_post('" + id + "')", shadowOf(web).getLastLoadedUrl());
        assertArrayEquals("moving pictures".getBytes("UTF-8"), uploaded(id));

        // A path with no file behind it ends in the video error dialog.
        Robolectric.buildActivity(VideoUploadQueue.class, new Intent().putExtra("videoName", path + ".gone")).setup();
        awaitDialog(main.getString(R.string.video_upload_error));
    }
}
