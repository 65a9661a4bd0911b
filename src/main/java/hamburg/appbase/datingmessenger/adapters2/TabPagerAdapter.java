/*
 * Builds the profile tabs: positions 0 to 3 become the photos, videos, playlist and contacts
 * pages, each created for the given user, with the title of each page taken from the array at the
 * same position.
 */
package hamburg.appbase.datingmessenger.adapters2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.fragments.PhotosFragment;
import hamburg.appbase.datingmessenger.fragments.VideosFragment;
import hamburg.appbase.datingmessenger.fragments.ProfileContactsFragment;
import hamburg.appbase.datingmessenger.fragments.PlaylistFragment;

/**
 * The userId decides both the tab count and the content of each page.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private final String[] titles;
    private final int userId;

    public TabPagerAdapter(FragmentManager fm, String[] titles, int userId) {
        super(fm);
        this.titles = titles;
        this.userId = userId;
    }

    @Override
    public int getCount() {
        // Another user's profile gets one page fewer, which cuts the last position; with four
        // titles, positions 0 to 2 remain and the contacts page at 3 is never requested.
        return userId == Store.instance.userId ? titles.length : titles.length - 1;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return PhotosFragment.newInstance(userId);
            case 1:
                return VideosFragment.newInstance(userId);
            case 2:
                return PlaylistFragment.newInstance(userId);
            case 3:
                return ProfileContactsFragment.newInstance(userId);
        }

        // Positions above 3 have no page and get no fragment.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
