/*
 * Displays contact search results in a RecyclerView, one row per ContactContainer, each with a
 * name, an age and city line, a profile picture and an action button. onBindViewHolder fills rows
 * through bindSearchResult. SearchViewHolder handles taps. The action button opens a four-entry
 * menu that starts a chat, adds or removes a bookmark, reports the user or blocks them, the last
 * three through Store.instance.server queries. A row tap on a contact opens the profile with the
 * picture as shared element. The contacts list is shared with the caller, which can compute
 * updates with SearchDiffCallback and DiffUtil, and report reasons come from setReportReasons.
 */
package hamburg.appbase.datingmessenger.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.ContactContainer;
import hamburg.appbase.datingmessenger.model.SimpleDataItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.datingmessenger.dialog.DataItemPickerDialog;
import hamburg.appbase.datingmessenger.fragments.ChatFragment;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.lib.androidutilities.CustomIconButton;
import hamburg.appbase.lib.picturetools.PictureView;
import hamburg.appbase.lib.sync.ListPath;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

/**
 * Every row uses the same layout, and getItemViewType returns that layout id so onCreateViewHolder
 * can inflate the view type directly.
 */
public class ContactSearchAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied: the adapter reads the caller's list, so the caller must
     * announce each change to it, for example by dispatching a DiffUtil result built with
     * SearchDiffCallback, before RecyclerView reads a changed position.
     */
    private final List<ContactContainer> contacts;
    /**
     * Filled by the fragment through setReportReasons, so the report picker shows whatever the
     * list holds when it opens.
     */
    private final List<SimpleDataItem> reportReasons = new ArrayList<>();

    public ContactSearchAdapter(List<ContactContainer> contacts) {
        this.contacts = contacts;
    }

    /**
     * Replaces the earlier reasons rather than appending to them. The elements are copied, so
     * later changes to the passed list do not reach the picker, and a null argument throws from
     * addAll.
     */
    public void setReportReasons(List<SimpleDataItem> reasons) {
        reportReasons.clear();
        reportReasons.addAll(reasons);
    }

    /**
     * The action button and the whole row both report to the single onClick below, which tells
     * them apart by view id.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final TextView statusView;
        public final PictureView picture;
        private CustomIconButton addButton;

        SearchViewHolder(View pItemView) {
            super(pItemView);
            nameView = pItemView.findViewById(R.id.name);
            statusView = pItemView.findViewById(R.id.status);
            picture = pItemView.findViewById(R.id.profileImage);
            addButton = pItemView.findViewById(R.id.addUser);
            // Registers this holder as the button's click listener, passing the buttonanimation
            // resource along with it.
            addButton.setAnimatedClickListener(this, R.anim.buttonanimation);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(final View v) {
            final Resources res = v.getResources();
            final Context context = v.getContext();
            // The user is looked up at click time from the current adapter position, not the
            // position it had when bound. A row without one (being removed, or not laid out again
            // since the data changed) ignores the tap.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // Captured as final so the dialog callbacks below act on the user that was tapped,
            // even if the list changes while a dialog is open.
            final User user = contacts.get(getAdapterPosition()).contact;
            if (v.getId() == R.id.addUser) {
                // The array order makes the position DialogInterface hands to the switch below
                // equal each entry's id: 0 chat, 1 bookmark, 2 report, 3 block. Reordering the
                // array changes which action a tap runs. Entry 1 reads bookmarkedByMe now, so it
                // offers removal for a bookmarked user and a friend request otherwise.
                final SimpleDataItem items[] = {new SimpleDataItem(0, res.getString(R.string.start_chat), R.drawable.ic_chat), new SimpleDataItem(1, res.getString(user.bookmarkedByMe ? R.string.remove_contact : R.string.send_friend_request), R.drawable.ic_contacts_green), new SimpleDataItem(2, res.getString(R.string.report), R.drawable.ic_report), new SimpleDataItem(3, res.getString(R.string.block), R.drawable.ic_block)};
                // Wraps the array so each menu row, built from the select_dialog_item layout,
                // shows its icon at the start of its text.
                ArrayAdapter<SimpleDataItem> adapter = new ArrayAdapter<SimpleDataItem>(context, R.layout.select_dialog_item, android.R.id.text1, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        //Use super class to create the View
                        final View v = super.getView(position, convertView, parent);
                        final TextView textView = v.findViewById(android.R.id.text1);
                        //Put the text and the image on the TextView
                        textView.setText(items[position].name);
                        textView.setCompoundDrawablesWithIntrinsicBounds(items[position].iconResId, 0, 0, 0);
                        //Add margin between image and text (support various screen densities)
                        int drawablePadding = (int) (16 * res.getDisplayMetrics().density + 0.5f);
                        textView.setCompoundDrawablePadding(drawablePadding);
                        // The same amount is used as start padding, so the icon sits that far from
                        // the row's start edge as well as from the text.
                        textView.setPaddingRelative(drawablePadding, 0, 0, 0);
                        textView.setIncludeFontPadding(false);
                        return v;
                    }
                };
                // which is the tapped position in items. The MainActivity casts throughout assume
                // the list is hosted by that activity and throw ClassCastException otherwise.
                new AlertDialog.Builder(context).setTitle("").setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: //Chat
                                ((MainActivity) context).showFragment((Fragment) ChatFragment.newInstance(user.userId, user.conversationIdWithMe));
                                break;
                            case 1://bookmark
                                // Removing a bookmark first asks for confirmation, while adding
                                // one is sent at once.
                                if (user.bookmarkedByMe) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                                            .setTitle(R.string.remove_contact)
                                            .setMessage(R.string.request_send_message)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface confirmDialog, int confirmWhich) {
                                                    // The query completes asynchronously. Success only
                                                    // shows a snackbar, and failure reports through
                                                    // handleError, prints the trace and closes the menu.
                                                    Store.instance.server.query(new ListPath("removeBookmark"), user.userId).done(new DoneCallback<Object>() {
                                                        @Override
                                                        public void onDone(Object result) {
                                                            ((MainActivity) context).showShortSnackbar(res.getString(R.string.removedBookmark));
                                                        }
                                                    }).fail(new FailCallback<Exception>() {
                                                        @Override
                                                        public void onFail(Exception e) {
                                                            ((MainActivity) context).handleError(R.string.main_error, e);
                                                            e.printStackTrace();
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface confirmDialog, int confirmWhich) {
                                                    // Cancel closes both the confirmation and the menu
                                                    // beneath it.
                                                    confirmDialog.dismiss();
                                                    dialog.dismiss();
                                                }
                                            })
                                            .create();
                                    alertDialog.show();
                                } else {
                                    // Both outcomes close the menu: success after the snackbar,
                                    // failure after handleError.
                                    Store.instance.server.query(new ListPath("addBookmark"), user.userId).done(new DoneCallback<Object>() {
                                        @Override
                                        public void onDone(Object result) {
                                            ((MainActivity) context).showShortSnackbar(res.getString(R.string.addedBookmark));
                                            dialog.dismiss();
                                        }
                                    }).fail(new FailCallback<Exception>() {
                                        @Override
                                        public void onFail(Exception e) {
                                            ((MainActivity) context).handleError(R.string.main_error, e);
                                            e.printStackTrace();
                                            dialog.dismiss();
                                        }
                                    });
                                }
                                break;
                            case 2: //report dialog
                                // Opens the picker over the current contents of reportReasons. The
                                // listener below runs once a reason is picked.
                                DataItemPickerDialog.show(reportReasons, context, res.getString(R.string.reportReasons), new SimpleDataAdapter.SimpleDataClickListener() {
                                    @Override
                                    public void onItemClick(final SimpleDataItem item) {
                                        try {
                                            // The report body carries the reported user's id and
                                            // the picked reason's id. JSONObject.put can throw
                                            // JSONException, which lands in the catch and is only
                                            // logged.
                                            JSONObject report = new JSONObject();
                                            report.put("reportedUser", user.userId);
                                            report.put("reportReasonId", item.id);
                                            // The query's result is not observed, and the menu is
                                            // dismissed right after sending.
                                            Store.instance.server.query(new ListPath("upsertReport"), report);
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            ContactSearchAdapter.this.log("Report Error", e.getMessage());
                                        }
                                    }
                                }, 0, false);
                                break;
                            case 3: //Block
                                // Blocking also asks for confirmation. On OK the query is sent
                                // without observing its result and both dialogs close.
                                AlertDialog alertDialog = new AlertDialog.Builder(context)
                                        .setTitle(res.getString(R.string.block_dialog))
                                        .setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface confirmDialog, int confirmWhich) {
                                                Store.instance.server.query(new ListPath("blockUser"), user.userId);
                                                confirmDialog.dismiss();
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface confirmDialog, int confirmWhich) {
                                                confirmDialog.dismiss();
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                break;
                        }
                    }
                }).show();
            } else {
                // A row tap acts only on entries flagged isContact, and other entries ignore it.
                if (contacts.get(getAdapterPosition()).isContact) {
                    // Sets the picture's transition name to the resource string with "xxx" left in
                    // place, then hands the picture to showFragment as the shared element.
                    picture.setTransitionName(picture.getContext().getString(R.string.transition_name_unique));
                    User contact = contacts.get(getAdapterPosition()).contact;
                    ((MainActivity) v.getContext()).showFragment(UserProfileFragment.newInstance(contact.userId), new View[]{picture});
                }
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type, which onCreateViewHolder passes straight to
        // inflate.
        return R.layout.list_item_contacts_search;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        return new SearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }


    /**
     * Calculates items to be updated in the list
     */
    public static class SearchDiffCallback extends DiffUtil.Callback {

        private final List<ContactContainer> oldList;
        private final List<ContactContainer> newList;

        public SearchDiffCallback(List<ContactContainer> oldList, List<ContactContainer> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Identity and content both rest on ContactContainer.equals. DiffUtil therefore pairs
            // only equal items, and for such pairs areContentsTheSame also returns true, so a
            // differing item is handled as a removal plus an insertion, never as a change.
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }
    }

    private void bindSearchResult(final SearchViewHolder holder, final int position) {
        // Everything is rebuilt on each bind from the container at this position, because holders
        // are reused for other rows.
        final User ux = contacts.get(position).contact;
        holder.nameView.setText(ux.getFullName());
        // When both age text and city are empty, the status line is hidden with INVISIBLE, so it
        // keeps its space. Otherwise both values fill the contacts_sub_text format.
        if (ux.getAgeText().isEmpty() && ux.city.isEmpty())
            holder.statusView.setVisibility(View.INVISIBLE);
        else {
            holder.statusView.setText(holder.statusView.getResources().getString(R.string.contacts_sub_text, ux.getAgeText(), ux.city));
            holder.statusView.setVisibility(View.VISIBLE);
        }
        // Runs before loadFromJson on every bind because holders are reused for other rows.
        holder.picture.clear();
        holder.picture.loadFromJson(ux.profileImage);
        // setTransitionName exists only from API 21, hence the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Each "xxx" in the resource text is replaced by the user's id, for example 42, so
            // each row's picture gets a shared-element name of its own.
            String tName = holder.picture.getResources().getString(R.string.transition_name_unique).replace("xxx", "" + ux.userId);
            holder.picture.setTransitionName(tName);
        }
        // Hides the action button on the row whose userId equals Store.instance.userId, and shows
        // it on every other row since the holder may have been hidden before.
        holder.addButton.setVisibility(ux.userId == Store.instance.userId ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder creates only SearchViewHolder instances.
        bindSearchResult((SearchViewHolder) holder, position);
    }

    private void log(Object... args) {
        // Tags the event with the runtime class's simple name, followed by the given values.
        AppConfig.logEvent(getClass().getSimpleName(), args);
    }
}
