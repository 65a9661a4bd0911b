/*
 * Robolectric tests of a profile's photo and video gallery: each test logs in, reaches a profile's
 * photos or videos tab, and drives the real screens by taps and by answering the intents they
 * start. Media files are generated on demand by ffmpeg into one temporary directory shared by all
 * tests, and a picked file is served to the app under a registered content URI. The helpers chain
 * in a fixed order: open, then page or grid, then pick and post, then openLast, which returns the
 * gallery page view the assertions read. Many waits advance the paused main looper 50 ms per check
 * through frame().
 */
package hamburg.appbase.datingmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import hamburg.appbase.datingmessenger.fragments.ContactsSearchFragment;
import hamburg.appbase.datingmessenger.fragments.InitFragment;
import hamburg.appbase.datingmessenger.fragments.MediaPickerFragment;
import hamburg.appbase.datingmessenger.fragments.PhotoEditFragment;
import hamburg.appbase.datingmessenger.fragments.PhotoFragment;
import hamburg.appbase.datingmessenger.fragments.PhotosFragment;
import hamburg.appbase.datingmessenger.fragments.PictureFragment;
import hamburg.appbase.datingmessenger.fragments.VideoFragment;
import hamburg.appbase.datingmessenger.fragments.VideosFragment;
import hamburg.appbase.datingmessenger.gallery.GalleryFragment;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.androidutilities.FragmentReplacer;

/** The photo and video gallery of a profile, as anna (and ben on a phone of his own). */
public class GalleryTest extends AppTest {
    /**
     * Temporary directory created by the first make call and reused by every later call in the
     * same JVM.
     */
    private static File media;

    /** A picture or a 2.5 s video from ffmpeg's test source, made into a temp dir. */
    private static File make(String name, String source, String... args) throws Exception {
        if (media == null) {
            media = Files.createTempDirectory("gallery").toFile();
        }
        File file = new File(media, name);
        // A file already made is returned as is, so ffmpeg runs only the first time a name is
        // asked for.
        if (!file.exists()) {
            // The lavfi generator is the input, the caller's extra arguments follow, and the
            // output path goes last as ffmpeg expects; e.g. photo() adds -frames:v 1 to write a
            // single 320x240 frame.
            List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", source));
            Collections.addAll(cmd, args);
            cmd.add(file.getPath());
            // inheritIO shows ffmpeg's errors in the test output, and a non-zero exit code fails
            // the test here rather than later on a missing file.
            assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
            // Only files made by this run are marked for deletion when the JVM exits.
            file.deleteOnExit();
        }
        return file;
    }

    private static File photo() throws Exception {
        return make("photo.jpg", "testsrc=size=320x240", "-frames:v", "1");
    }

    /** Starts the app logged in as anna (through the login screen on the first start). */
    private void open() {
        // A userId of -1 is taken as no stored login, so the login screen must be passed;
        // otherwise the test waits until the init screen is gone after the automatic login.
        if (Store.instance.userId == -1) {
            startLoggedIn("anna@example.com", PW);
        } else {
            startApp();
            waitFor("the login with the stored credentials", () -> fragment(InitFragment.class) == null);
        }
    }

    /** On a profile on screen, opens its photos (0) or videos (1) page. */
    private RecyclerView page(int page) {
        UserProfileFragment profile = waitForFragment(UserProfileFragment.class);
        ((TabLayout) profile.getView().findViewById(R.id.profile_tab_layout)).getTabAt(page).select();
        // Lets the tab change settle before the page's fragment is looked up.
        idle();
        // Tab 0 maps to the photos fragment, any other index to the videos fragment.
        return grid(page == 0 ? PhotosFragment.class : VideosFragment.class);
    }

    /** The grid of the photos or videos page on screen. */
    private RecyclerView grid(Class<? extends MediaPickerFragment> page) {
        // The grid counts as ready only when its view is attached and the fragment's private
        // loading flag, read by reflection, is false; a grid still loading would give a stale item
        // count.
        waitFor("the loaded grid", () -> fragment(page).getView().isAttachedToWindow()
                && !(Boolean) ReflectionHelpers.getField(fragment(page), "loading"));
        return fragment(page).getView().findViewById(R.id.recyclerview);
    }

    /** Taps the grid's add button and answers the system picker with the file under a media URI. */
    private void pick(RecyclerView grid, String uri, File file) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ((View) grid.getParent()).findViewById(R.id.add).performClick();
        idle();
        // The add button must have started a GET_CONTENT request; its recorded intent is reused
        // below to send back the result.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri picked = Uri.parse(uri);
        // The shadow resolver serves a fresh stream of the local file each time the app opens this
        // URI, so no media store row is needed; the supplier cannot throw checked exceptions,
        // hence the wrapping.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // Replies to that same request with RESULT_OK and the URI as data, the way a picker would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    /** Types the title on the post (or edit) screen and saves. */
    private void save(String title) {
        View edit = waitForFragment(PhotoEditFragment.class).getView();
        type(edit, R.id.title, title);
        edit.findViewById(R.id.save).performClick();
        // Twenty 50 ms frames give one second of clock time for the click animation before callers
        // go on.
        for (int i = 0; i < 20; i++) {
            frame();   // the button's click animation
        }
    }

    /** Posts the picked item with a title; waits until the grid shows more items, the new one last. */
    private RecyclerView post(Class<? extends MediaPickerFragment> page, String title, int before) {
        save(title);
        // grid() looks the fragment up anew on each check; a count above the earlier one means the
        // new item is shown.
        waitFor("the new item in the grid", () -> grid(page).getAdapter().getItemCount() > before);
        return grid(page);
    }

    /** Anna posts a photo to her gallery and opens it from the grid. */
    private View postOwnPhoto(String title) throws Exception {
        open();
        click(activity.findViewById(android.R.id.content), R.id.tab_profile);
        // The count before the pick lets post tell when one more item has arrived.
        int before = page(0).getAdapter().getItemCount();
        pick(grid(PhotosFragment.class), "content://media/external/images/media/41", photo());
        return openLast(post(PhotosFragment.class, title, before));
    }

    /** Taps the grid's last cell and waits for the gallery page of that item. */
    private View openLast(RecyclerView grid) {
        // The newest item is expected last, so its position is count minus one; e.g. with three
        // items it taps position 2.
        int position = grid.getAdapter().getItemCount() - 1;
        // A view holder exists only after a layout pass, so each check first advances a frame.
        waitFor("the grid cell", () -> frame() && grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        ViewPager pager = waitForFragment(GalleryFragment.class).getView().findViewById(R.id.viewpager);
        // The page is taken as loaded once its username text is not empty.
        waitFor("the item's page", () -> frame() && !text(currentPage(pager), R.id.username).isEmpty());
        return currentPage(pager);
    }

    /**
     * The view of the fragment the pager's adapter gives for the current position.
     */
    private static View currentPage(ViewPager pager) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /** Lets the clock run one frame (layout passes, animations, delayed posts). */
    private static boolean frame() {
        // Returns true so it can lead a condition joined with &&, advancing the clock before each
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return true;
    }

    private View toolbar(int id) {
        View button = activity.findViewById(id);
        // The button is looked up once by id and then waited on until it turns visible.
        waitFor("the toolbar action", () -> frame() && button.getVisibility() == View.VISIBLE);
        return button;
    }

    /** The row of a list on screen that shows the text. */
    private static View row(RecyclerView list, String text) {
        // Only rows currently laid out as children are searched, so a row scrolled off screen
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }


    /** Ben posts a photo from his own phone. */
    private static void benPostsPhoto(String title) throws Exception {
        // The second account posts from a separate Phone; the upload's return value is passed as
        // the media ticket of the new gallery item.
        Phone ben = Phone.login("ben@example.com");
        ben.call("addGalleryItem", new JSONObject().put("type", "image").put("ticketIdMedia", ben.upload("image", photo())).put("title", title));
        ben.goOffline();
    }

    @Test
    public void postPhotoShowsInGridAndOpensInGallery() throws Exception {
        View page = postOwnPhoto("Harbour at dusk");
        assertEquals("Harbour at dusk", text(page, R.id.title));
        assertEquals("Anna Albers", text(page, R.id.username));
        // The date is expected as today in day.month.year form, so the post must be dated the day
        // the test runs.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(page, R.id.date));
        // Opening one's own photo leaves the view count at zero.
        assertEquals("0 views", text(page, R.id.visitors));
    }

    @Test
    public void postVideoThroughFfmpegAndPlayIt() throws Exception {
        open();
        click(activity.findViewById(android.R.id.content), R.id.tab_profile);
        RecyclerView grid = page(1);
        int before = grid.getAdapter().getItemCount();
        // The clip is 2.5 s of 160x120 test pattern at 10 frames per second, in the yuv420p pixel
        // format.
        pick(grid, "content://media/external/video/media/42",
                make("clip.mp4", "testsrc=size=160x120:rate=10:duration=2.5", "-pix_fmt", "yuv420p"));
        // The wait covers the steps named in its message: thumbnail, scaling and both uploads,
        // before the edit screen appears.
        waitFor("the post screen after thumbnail, scaling and both uploads", () -> fragment(PhotoEditFragment.class) != null);
        // Only checks that some shown dialog holds a progress bar.
        assertTrue("the progress dialog", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.progress_bar) != null));
        View page = openLast(post(VideosFragment.class, "Short clip", before));
        assertEquals("Short clip", text(page, R.id.title));

        click(page, R.id.card_image);
        // The player is read from the video screen's private field.
        SimpleExoPlayer player = ReflectionHelpers.getField(waitForFragment(VideoFragment.class), "player");
        String url = player.getCurrentMediaItem().playbackProperties.uri.toString();
        // The player streams from the server's media path, not from the picked local file.
        assertTrue(url, url.startsWith(AppConfig.SERVER + "/media/"));
        // ffprobe reads the file straight from the server URL and prints only the first video
        // stream's width.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width", "-of", "csv=p=0", url).start();
        // The 160-pixel-wide source is expected on the server 480 pixels wide.
        assertEquals("the scaled video's width", "480", new String(probe.getInputStream().readAllBytes()).trim());
        waitFor("the player to load the video", () -> player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);

        // Kept before leaving so the audio focus check compares against this very screen instance.
        VideoFragment screen = fragment(VideoFragment.class);
        activity.onBackPressed();
        idle();
        // The player's private playerReleased flag shows it was released when the screen went
        // away.
        assertTrue("the player released with its screen", (Boolean) ReflectionHelpers.getField(player, "playerReleased"));
        AudioManager audio = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The screen itself is the audio focus listener, so leaving must abandon focus with that
        // same object.
        assertSame("the audio focus given back", screen, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    /** A video item without its video gives the video screen no URL; the screen still pauses, saves and resumes. */
    @Test
    public void videoScreenWithoutAUrl() {
        open();
        // Opens the video screen directly with a null URL, without any gallery item.
        activity.showFullscreenFragment(VideoFragment.newInstance(null), false, false, FragmentReplacer.AnimationType.NO_ANIMATION);
        waitForFragment(VideoFragment.class);
        // Pausing, saving state and resuming is the lifecycle of leaving and returning to the app;
        // the test passes if nothing throws and the screen is still found.
        controller.pause().saveInstanceState(new Bundle()).resume();
        waitForFragment(VideoFragment.class);
    }

    /** Taps on a photo's page as soon as it shows, before its item has come from the server: nothing opens. */
    @Test
    public void photoPageTappedBeforeItsItemHasLoaded() throws Exception {
        open();
        // The last argument true makes the callback fire for fragments in child managers too.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
                if (fragment instanceof PhotoFragment) {
                    // The taps are posted so they run just after view creation, as early as the
                    // page can be tapped.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (!text(view, R.id.username).isEmpty()) return;   // the server was quicker
                        // None of these three taps may open the picture screen while the item is
                        // missing.
                        view.findViewById(R.id.card_image).performClick();
                        view.findViewById(R.id.username).performClick();
                        view.findViewById(R.id.download).performClick();
                    });
                }
            }
        }, true);
        click(activity.findViewById(android.R.id.content), R.id.tab_profile);
        int before = page(0).getAdapter().getItemCount();
        pick(grid(PhotosFragment.class), "content://media/external/images/media/41", photo());
        View page = openLast(post(PhotosFragment.class, "Quick tap", before));
        assertEquals("Quick tap", text(page, R.id.title));
        // A picture screen opened by an early tap would still be found here, after the post and
        // open.
        assertNull("no picture opened", fragment(PictureFragment.class));
    }

    @Test
    public void othersPhotoCountsTheViewAndIsReportedWithAReason() throws Exception {
        // The other account's photo must exist on the server before this app logs in and lists
        // singles.
        benPostsPhoto("Ben at the lake");
        open();
        click(activity.findViewById(android.R.id.content), R.id.tab_singles);
        RecyclerView singles = waitForFragment(ContactsSearchFragment.class).getView().findViewById(R.id.recyclerview);
        waitFor("ben in the singles", () -> frame() && row(singles, "Ben Brandt") != null);
        row(singles, "Ben Brandt").performClick();
        idle();
        // Waits until the profile screen has been given arguments, as one opened from the singles
        // list is.
        waitFor("ben's profile", () -> fragment(UserProfileFragment.class).getArguments() != null);
        // On another user's profile the add button is hidden on both pages.
        assertEquals("no add button on ben's videos", View.GONE, ((View) page(1).getParent()).findViewById(R.id.add).getVisibility());
        RecyclerView grid = page(0);
        // Exactly one photo is expected, the one just posted.
        waitFor("ben's photo", () -> grid.getAdapter().getItemCount() == 1);
        assertEquals("no add button on ben's photos", View.GONE, ((View) grid.getParent()).findViewById(R.id.add).getVisibility());
        View page = openLast(grid);
        assertEquals("Ben at the lake", text(page, R.id.title));
        assertEquals("Ben Brandt", text(page, R.id.username));
        // Opening another user's photo raises its counter to one, shown in the singular.
        waitFor("the counted view", () -> text(page, R.id.visitors).equals("1 view"));

        // The server's log goes to standard output, so it is captured for the report check and
        // restored in finally even if a wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream server = new ByteArrayOutputStream();
        System.setOut(new PrintStream(server, true));
        try {
            toolbar(R.id.actionbarTextButton).performClick();   // "Report"
            idle();
            RecyclerView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.list);
            waitFor("the reasons", () -> frame() && row(reasons, "Sexual content") != null);
            row(reasons, "Sexual content").performClick();
            // The log must name a gallery item id and reason 2 for the chosen row; (?s) lets .*
            // cross line breaks.
            waitFor("the report on the server", () -> server.toString().matches("(?s).*reports \\{\"galleryItem\":\\d+\\} for reason 2.*"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void ownPhotoTitleIsEditedAndThePhotoDeleted() throws Exception {
        postOwnPhoto("Frist draft");
        toolbar(R.id.actionbarImageButton).performClick();   // edit
        idle();
        // The edit screen fills in asynchronously, so the test waits for the old title before
        // replacing it.
        waitFor("the item on the edit screen", () -> text(fragment(PhotoEditFragment.class).getView(), R.id.title).equals("Frist draft"));
        save("First draft");
        RecyclerView grid = grid(PhotosFragment.class);
        // Editing keeps the item count, which is kept to detect the delete later.
        int count = grid.getAdapter().getItemCount();
        // The edited item is still last in the grid.
        assertEquals("First draft", text(openLast(grid), R.id.title));

        toolbar(R.id.actionbarImageButton).performClick();
        idle();
        waitFor("the item on the edit screen", () -> text(fragment(PhotoEditFragment.class).getView(), R.id.title).equals("First draft"));
        // On the edit screen the same toolbar image button deletes the item.
        toolbar(R.id.actionbarImageButton).performClick();   // delete
        idle();
        // Done when the grid holds one item fewer than after the edit.
        waitFor("the grid without the photo", () -> grid(PhotosFragment.class).getAdapter().getItemCount() == count - 1);
    }

    @Test
    public void pictureOpensFullScreenAndIsSavedToTheDevice() throws Exception {
        View page = postOwnPhoto("Keep this one");
        click(page, R.id.card_image);
        SubsamplingScaleImageView picture = waitForFragment(PictureFragment.class).getView().findViewById(R.id.imageView);
        // hasImage turns true once the full-size image has been decoded.
        waitFor("the full-size picture", picture::hasImage);
        activity.onBackPressed();
        idle();

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.setNextDatabaseIdForInserts(0);   // the next insert gets id 1
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The download's insert will create row 1, so the bytes written to that URI land in this
        // buffer.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        click(page, R.id.download);
        waitFor("the snackbar", () -> frame() && showsText(activity.getWindow().getDecorView(), "Picture saved"));
        // The first recorded insert must carry the JPEG MIME type.
        assertEquals("image/jpeg", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue("the picture's bytes", saved.size() > 0);
    }
}
