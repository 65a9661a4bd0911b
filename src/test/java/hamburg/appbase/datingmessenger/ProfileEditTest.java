/*
 * Edits the logged-in user's profile through ProfileEditFragment and its pickers, then checks the
 * result on UserProfileFragment or on the server. Each test starts with ProfileTest.start and
 * reaches the edit form through openEdit(), which waits until the first name has loaded so later
 * reads never see an empty form. The photo test answers the app's outside activities itself:
 * answer() replies to the gallery request, and the crop request is answered by writing a cropped
 * file to its output URI. Colours are read from the centre pixel of the shown bitmap and snapped
 * to full channels to absorb JPEG rounding.
 */
package hamburg.appbase.datingmessenger;

import static hamburg.appbase.datingmessenger.ProfileTest.back;
import static hamburg.appbase.datingmessenger.ProfileTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdeferred.Promise;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import hamburg.appbase.datingmessenger.fragments.ProfileEditFragment;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.pickers.BirthdayFragment;
import hamburg.appbase.datingmessenger.pickers.CountryFragment;
import hamburg.appbase.datingmessenger.pickers.GenderFragment;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.SyncStore;

/**
 * Anna edits her own profile and its photo. A class of its own, since the edits stay on
 * the server that ProfileTest reads Anna's profile from.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileEditTest extends AppTest {

    /**
     * Gender, country and birthday pickers, then names and city saved from the toolbar; the
     * profile shows the new values after a reload.
     */
    @Test
    public void editProfileSavesPickersNamesAndCity() {
        start(this);
        View edit = openEdit();
        pick(R.id.gender, GenderFragment.class, "Male");
        pick(R.id.country, CountryFragment.class, "Österreich");
        click(edit, R.id.birthday);
        BirthdayFragment birthday = waitForFragment(BirthdayFragment.class);
        ((DatePicker) birthday.getView().findViewById(R.id.date_picker)).updateDate(2000, 0, 2);
        back(this);
        View again = waitForFragment(ProfileEditFragment.class).getView();
        waitFor("the picked values", () -> text(again, R.id.value_gender).equals("Male")
                && text(again, R.id.value_country).equals("Österreich") && text(again, R.id.value_birthday).contains("2000"));
        type(again, R.id.firstname, "annika2");
        type(again, R.id.lastname, "Berg");
        // The check below expects "Annika Berg" and "Köln" from these inputs, so saving or display
        // must capitalise the names and city and drop the trailing digit of the first name.
        type(again, R.id.city, "köln");
        click(activity.getWindow().getDecorView(), R.id.actionbarTextButton);
        View profile = waitForFragment(UserProfileFragment.class).getView();
        // The pattern accepts any age in the twenties, so the check does not depend on the day the
        // test runs.
        waitFor("the saved profile", () -> text(profile, R.id.displayname).equals("Annika Berg")
                && text(profile, R.id.city).matches("2\\d years, Köln") && text(profile, R.id.country).equals("Österreich"));
    }

    /** The reset buttons of the gender, country and birthday pickers clear the saved values. */
    @Test
    public void editProfilePickersReset() {
        start(this);
        click(openEdit(), R.id.gender);
        click(waitForFragment(GenderFragment.class).getView(), R.id.reset);
        click(waitForFragment(ProfileEditFragment.class).getView(), R.id.country);
        clickAnimated(waitForFragment(CountryFragment.class).getView(), R.id.reset);
        click(waitForFragment(ProfileEditFragment.class).getView(), R.id.birthday);
        clickAnimated(waitForFragment(BirthdayFragment.class).getView(), R.id.reset);
        // The first back leaves the birthday picker, the second leaves the edit form without the
        // toolbar save, so the resets alone must have reached the profile.
        back(this);
        waitForFragment(ProfileEditFragment.class);
        back(this);
        View profile = waitForFragment(UserProfileFragment.class).getView();
        // An empty country hides its field instead of showing blank text.
        waitFor("the country to go", () -> profile.findViewById(R.id.country).getVisibility() == View.GONE);
        click(profile, R.id.profile_background);
        View edit = waitForFragment(ProfileEditFragment.class).getView();
        waitFor("the loaded user", () -> !text(edit, R.id.firstname).isEmpty());
        // Concatenating the three values checks in one assertion that all of them are empty.
        assertEquals("", text(edit, R.id.value_gender) + text(edit, R.id.value_country) + text(edit, R.id.value_birthday));
    }

    /**
     * Without a photo "edit" picks one from the gallery, uploads it and the screens show it;
     * with one, "edit" picks a new one and crops it 1:1 (UCrop), and "delete" removes it.
     */
    @Test
    public void profilePhotoPickCropDelete() throws Exception {
        start(this);
        // Granted before the first edit tap, since the picked file is read from external storage.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(openEdit(), R.id.edit);
        // With no photo yet, no dialog comes first, so the gallery request is the next activity
        // started for a result.
        answer(Intent.ACTION_GET_CONTENT, new Intent().setData(image(Color.RED, 90, 90)));
        waitFor("the red photo", () -> colour(fragment(ProfileEditFragment.class).getView()) == Color.RED);

        click(fragment(ProfileEditFragment.class).getView(), R.id.edit);
        // With a photo present, edit opens a dialog: its positive button picks a new photo, and
        // its negative button, used further down, deletes it.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // A 160x100 picture is not square, so the crop step has to change its shape.
        answer(Intent.ACTION_GET_CONTENT, new Intent().setData(image(Color.BLUE, 160, 100)));
        // UCropActivity cannot run here: answered as it does, with the crop written to its output URI.
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0) / crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try (InputStream in = new FileInputStream(((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
             OutputStream out = new FileOutputStream(output.getPath())) {
            // Takes the 100x100 square starting at x = 30 from the 160x100 picture, which is the
            // centred square since (160 - 100) / 2 = 30.
            Bitmap.createBitmap(BitmapFactory.decodeStream(in), 30, 0, 100, 100).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result data carries EXTRA_OUTPUT_URI, the extra from which UCrop.getOutput reads the
        // cropped file's location.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        waitFor("the cropped blue photo", () -> colour(fragment(ProfileEditFragment.class).getView()) == Color.BLUE);
        // A width of 100 shows that the cropped file is displayed, not the 160-wide original.
        assertEquals(100, shown(fragment(ProfileEditFragment.class).getView()).getWidth());
        back(this);
        waitFor("the photo on the profile", () -> colour(fragment(UserProfileFragment.class).getView()) == Color.BLUE);

        click(openEdit(), R.id.edit);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Without a photo, the edit button's label switches back to the add-photo string.
        waitFor("no photo", () -> text(fragment(ProfileEditFragment.class).getView(), R.id.edit).equals(activity.getString(R.string.add_profile_pic)));
        back(this);
        // The check only needs the blue photo gone, whatever picture replaces it.
        waitFor("no photo on the profile", () -> colour(fragment(UserProfileFragment.class).getView()) != Color.BLUE);
    }

    /** A name of digits only is refused with the dialog, as an empty one is. */
    @Test
    public void aNameOfDigitsOnlyIsRefused() {
        start(this);
        type(openEdit(), R.id.firstname, "123");
        click(activity.getWindow().getDecorView(), R.id.actionbarTextButton);
        // The refusal is recognised by the dialog's message matching the name_dialog string.
        assertEquals(activity.getString(R.string.name_dialog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The birthday picker left before it has loaded (the connection is down): the saved birthday stays. */
    @Test
    public void birthdayPickerLeftBeforeItLoadsKeepsTheBirthday() throws Exception {
        start(this);
        long birthday = 768700800000L;   // 12 May 1994
        // A known birthday is stored on the server first, so the final read can tell whether
        // leaving the picker overwrote it.
        await(Store.instance.server.query(new ListPath("updateUserById"), new JSONObject().put("birthday", birthday)));
        View edit = openEdit();
        Store.instance.server.disconnect();
        // Waiting for UNAVAILABLE makes sure the store has really dropped before the picker opens,
        // so the picker cannot load the birthday.
        waitFor("the connection to drop", () -> Store.instance.server.getState() == SyncStore.State.UNAVAILABLE);
        click(edit, R.id.birthday);
        settle();
        // The picker must be resumed, that is actually on screen, before it is left.
        assertTrue(waitForFragment(BirthdayFragment.class).isResumed());
        back(this);
        Promise<Object, Exception, Object> after = Store.instance.server.query(new ListPath("updateUserById"), new JSONObject());   // queued behind what leaving sent
        Store.instance.server.connect();
        await(after);
        Phone phone = Phone.login("anna@example.com");   // a fresh read, past the app's cache
        // getLong returns -1 when the server answer has no birthday, which would fail the
        // comparison.
        assertEquals(birthday, phone.watch(new ListPath("usersById", phone.id, "birthday")).get().getLong(-1, "usersById", phone.id, "birthday"));
    }

    /**
     * Goes to the own profile tab, waits for the display name so the profile has loaded, and opens
     * the edit form by tapping the header background; returns the form's view once the first name
     * is filled.
     */
    private View openEdit() {
        click(activity.findViewById(android.R.id.content), R.id.tab_profile);
        View profile = waitForFragment(UserProfileFragment.class).getView();
        waitFor("the own profile", () -> !text(profile, R.id.displayname).isEmpty());
        click(profile, R.id.profile_background);
        View edit = waitForFragment(ProfileEditFragment.class).getView();
        waitFor("the loaded user", () -> !text(edit, R.id.firstname).isEmpty());
        return edit;
    }

    /** Opens a list picker from the edit screen and taps the row with the given text. */
    private void pick(int row, Class<? extends Fragment> picker, String item) {
        // The wait is needed because the picker fills its list after it opens; once the row is
        // tapped, waiting for the edit form confirms that the picker closed itself.
        click(fragment(ProfileEditFragment.class).getView(), row);
        RecyclerView list = waitForFragment(picker).getView().findViewById(R.id.recyclerview);
        waitFor(item, () -> rowWith(list, item) != null);
        rowWith(list, item).performClick();
        idle();
        waitForFragment(ProfileEditFragment.class);
    }

    /**
     * Only the list's current child views are searched, so an item that is not laid out gives null
     * and the caller's waitFor keeps polling.
     */
    private static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.text).equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }


    private static void dialogButton(int which) {
        // idle() then runs the work the button posted, such as closing the dialog or starting the
        // next activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Answers the activity the app started for a result, as the device's picker does. */
    private void answer(String action, Intent result) {
        // Fails unless the next activity started for a result has the expected action, so an
        // unexpected request stops the test here.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** A picture in the gallery: a one-coloured PNG file. */
    private Uri image(int colour, int width, int height) throws Exception {
        // The width is part of the file name, so the 90- and 160-wide pictures of one test do not
        // overwrite each other.
        File file = new File(activity.getExternalCacheDir(), "picked" + width + ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the file holds the exact colour; the quality argument has no
            // effect for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The profile picture's colour in its centre, as shown (JPEG-rounded to pure red or blue). */
    private static int colour(View screen) {
        Bitmap shown = shown(screen);
        int c = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Each channel above 200 becomes 255 and any other becomes 0, so for example (250, 3, 5)
        // comes out as pure red (255, 0, 0).
        return Color.rgb(Color.red(c) > 200 ? 255 : 0, Color.green(c) > 200 ? 255 : 0, Color.blue(c) > 200 ? 255 : 0);
    }

    private static Bitmap shown(View screen) {
        // The cast expects the image view to hold a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.profileImage)).getDrawable()).getBitmap();
    }
}
