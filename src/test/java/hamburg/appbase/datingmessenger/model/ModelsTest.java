package hamburg.appbase.datingmessenger.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;

/** The models' own logic, without Android. */
public class ModelsTest {

    @Test
    public void audioItemsWithOneIdAreOneInASet() {
        AudioItem a = new AudioItem(), b = new AudioItem();
        a.itemId = 7;
        b.itemId = 7;
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
    }

    @Test
    public void galleryItemsOrderByTimeAndGiveTheirPicturesUrl() throws Exception {
        GalleryItem a = new GalleryItem(), b = new GalleryItem(), newer = new GalleryItem();
        a.createdAt = -1;   // neither has a time
        b.createdAt = -1;
        newer.createdAt = 1000;
        assertEquals(0, a.compareTo(b));
        assertEquals(-1, a.compareTo(newer));   // older first

        GalleryItem video = new GalleryItem();   // as populate fills it
        video.media = new JSONObject("{\"size\":{\"original\":\"/media/8/picture.jpg\"}}");
        video.video = new JSONObject("{\"size\":{\"original\":\"/media/9/video.mp4\"}}");
        video.videoUrl = AppConfig.SERVER + "/media/9/video.mp4";
        assertEquals(AppConfig.SERVER + "/media/8/picture.jpg", video.getOriginalPictureUrl());   // its picture, which a download saves
    }

    @Test
    public void ageCountsTheFullYearsSinceTheBirthday() {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -28);   // a year of the same leap kind as this one
        User user = new User();
        user.birthday = birthday.getTimeInMillis();
        assertEquals(28, user.getAge());   // the birthday is today
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        user.birthday = birthday.getTimeInMillis();
        assertEquals(27, user.getAge());   // tomorrow
        birthday.add(Calendar.DAY_OF_MONTH, -2);
        user.birthday = birthday.getTimeInMillis();
        assertEquals(28, user.getAge());   // yesterday
    }
}
