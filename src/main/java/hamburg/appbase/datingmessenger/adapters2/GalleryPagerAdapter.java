/*
 * Supplies a view pager with one photo page per gallery item, reading the list it was handed by
 * reference, so its owner's in-place changes show once the owner calls notifyDataSetChanged.
 */
package hamburg.appbase.datingmessenger.adapters2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import hamburg.appbase.datingmessenger.model.GalleryItem;
import hamburg.appbase.datingmessenger.fragments.PhotoFragment;

import java.util.ArrayList;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<GalleryItem> items = null;

    public GalleryPagerAdapter(FragmentManager fm, ArrayList<GalleryItem> al) {
        super(fm);
        items = al;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A position past the end of the list yields no fragment instead of an index error.
        if (items.size() <= position) return null;

        return PhotoFragment.newInstance(items.get(position).id);
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return "";
    }
}
