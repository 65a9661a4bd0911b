package hamburg.appbase.datingmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import hamburg.appbase.datingmessenger.fragments.InitFragment;
import hamburg.appbase.datingmessenger.fragments.MediaPickerFragment;
import hamburg.appbase.datingmessenger.fragments.PhotoEditFragment;
import hamburg.appbase.datingmessenger.fragments.PhotoFragment;
import hamburg.appbase.datingmessenger.fragments.PhotosFragment;
import hamburg.appbase.datingmessenger.fragments.VideoFragment;
import hamburg.appbase.datingmessenger.fragments.VideosFragment;
import hamburg.appbase.datingmessenger.gallery.GalleryFragment;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Store;

/** Jobs of issue 12: the photo and video gallery of a profile. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class GalleryJobsTest extends AppTest {
    private static File media;

    /** A tiny picture and a 2.5 s video, made with Debian's ffmpeg into a temp dir. */
    private static File make(String name, String... input) throws Exception {
        if (media == null) {
            media = Files.createTempDirectory("gallery").toFile();
            media.deleteOnExit();
        }
        File file = new File(media, name);
        if (!file.exists()) {
            String[] cmd = new String[input.length + 5];
            cmd[0] = "ffmpeg";
            cmd[1] = "-loglevel";
            cmd[2] = "error";
            cmd[3] = "-f";
            cmd[4] = "lavfi";
            System.arraycopy(input, 0, cmd, 5, input.length);
            cmd[cmd.length - 1] = file.getPath();
            assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        }
        return file;
    }

    private static File photo() throws Exception {
        return make("photo.jpg", "-i", "testsrc=size=320x240", "-frames:v", "1", "OUT");
    }

    private static File video() throws Exception {
        return make("clip.mp4", "-i", "testsrc=size=160x120:rate=10:duration=2.5", "-pix_fmt", "yuv420p", "OUT");
    }

    /** Starts the app logged in as anna (through the login screen on the first start). */
    private void open() {
        if (Store.instance.userId == -1) {
            startLoggedIn("anna@example.com", "demo1234");
        } else {
            startApp();
            waitFor("the login with the stored credentials", () -> fragment(InitFragment.class) == null);
        }
    }

    /** Opens the own profile tab and the given page (0 photos, 1 videos). */
    private RecyclerView ownGrid(int page) {
        click(activity.findViewById(android.R.id.content), R.id.tab_profile);
        UserProfileFragment profile = waitForFragment(UserProfileFragment.class);
        ((TabLayout) profile.getView().findViewById(R.id.profile_tab_layout)).getTabAt(page).select();
        idle();
        return grid(page == 0 ? PhotosFragment.class : VideosFragment.class);
    }

    /** Taps the grid's add button and answers the system picker with the file under a media URI. */
    private void pick(RecyclerView grid, String uri, File file) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ((View) grid.getParent()).findViewById(R.id.add).performClick();
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri picked = Uri.parse(uri);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    /** The grid of the photos or videos page on screen. */
    private RecyclerView grid(Class<? extends MediaPickerFragment> page) {
        waitFor("the grid", () -> fragment(page).getView().isAttachedToWindow());
        return fragment(page).getView().findViewById(R.id.recyclerview);
    }

    /** Types the title on the post screen and posts; waits until the grid shows more items, the new one last. */
    private RecyclerView post(Class<? extends MediaPickerFragment> page, String title, int before) {
        View edit = waitForFragment(PhotoEditFragment.class).getView();
        type(edit, R.id.title, title);
        edit.findViewById(R.id.save).performClick();
        for (int i = 0; i < 20; i++) {
            frame();   // the button's click animation
        }
        waitFor("the new item in the grid", () -> grid(page).getAdapter().getItemCount() > before);
        return grid(page);
    }

    /** Taps a grid cell and waits for the gallery page of that item. */
    private View openCell(RecyclerView grid, int position) {
        waitFor("the grid cell", () -> frame() && grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        waitForFragment(GalleryFragment.class);
        waitFor("the item's page", () -> frame() && fragment(PhotoFragment.class) != null
                && !((TextView) fragment(PhotoFragment.class).getView().findViewById(R.id.username)).getText().toString().isEmpty());
        return fragment(PhotoFragment.class).getView();
    }

    /** Lets the clock run one frame (layout passes and animations). */
    private static boolean frame() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        return true;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void postPhotoShowsInGridAndOpensInGallery() throws Exception {
        open();
        int before = ownGrid(0).getAdapter().getItemCount();
        pick(grid(PhotosFragment.class), "content://media/external/images/media/41", photo());
        RecyclerView grid = post(PhotosFragment.class, "Harbour at dusk", before);
        View page = openCell(grid, grid.getAdapter().getItemCount() - 1);
        assertEquals("Harbour at dusk", text(page, R.id.title));
        assertEquals("Anna Albers", text(page, R.id.username));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(page, R.id.date));
        assertEquals("0 views", text(page, R.id.visitors));
    }

    @Test
    public void postVideoThroughFfmpegAndPlayIt() throws Exception {
        open();
        RecyclerView grid = ownGrid(1);
        int before = grid.getAdapter().getItemCount();
        pick(grid, "content://media/external/video/media/42", video());
        waitFor("the post screen after thumbnail, scaling and both uploads", () -> fragment(PhotoEditFragment.class) != null);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.progress_bar) != null));
        grid = post(VideosFragment.class, "Short clip", before);
        View page = openCell(grid, grid.getAdapter().getItemCount() - 1);
        assertEquals("Short clip", text(page, R.id.title));
        click(page, R.id.card_image);
        VideoFragment video = waitForFragment(VideoFragment.class);
        SimpleExoPlayer player = ReflectionHelpers.getField(video, "player");
        assertTrue(player.getCurrentMediaItem().playbackProperties.uri.toString().startsWith(AppConfig.SERVER + "/media/"));
        waitFor("the player to load the video", () -> player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
    }
}
