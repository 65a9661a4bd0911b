/*
 * Displays a contact list in a RecyclerView where header rows, each showing a character string,
 * are mixed with contact rows, the kind being chosen per entry by ContactContainer.isContact.
 * Contact rows show a name, a picture and either an online label or the last-online time.
 * ContactViewHolder gives them tap behavior. Its action button opens a menu for chat, bookmark,
 * report and block, the last three sent as Store.instance.server queries. A row tap opens the
 * profile with a shared-element picture. The contacts list is shared with the caller, who can
 * compute updates with ContactsDiffCallback, and report reasons accumulate through
 * addReportReasons.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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
import hamburg.appbase.lib.androidutilities.DateTimeUtils;
import hamburg.appbase.lib.picturetools.PictureView;
import hamburg.appbase.lib.sync.ListPath;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

/**
 * Two view types share one list: entries with isContact true become contact rows and all others
 * become header rows showing their character field.
 */
public class ContactsAdapter2 extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied: changes the caller makes to this list must be announced to
     * the adapter, for example through a DiffUtil result from ContactsDiffCallback, before
     * RecyclerView reads a changed position.
     */
    private final List<ContactContainer> contacts;
    /**
     * Stays empty until addReportReasons is called. The report picker shows whatever this list holds when
     * the picker opens.
     */
    private final List<SimpleDataItem> reportReasons = new ArrayList<>();

    public ContactsAdapter2(List<ContactContainer> contacts) {
        this.contacts = contacts;
    }

    /**
     * Created only for entries whose isContact is true. The button and the row both route to
     * onClick below, which separates them by view id.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final TextView statusView;
        public final PictureView picture;
        private ImageView addButton;

        ContactViewHolder(View pItemView) {
            super(pItemView);
            nameView = pItemView.findViewById(R.id.name);
            statusView = pItemView.findViewById(R.id.onlineStatus);
            picture = pItemView.findViewById(R.id.profileImage);
            addButton = pItemView.findViewById(R.id.addUser);
            // A plain click listener, with no animation attached.
            addButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(final View v) {
            final Resources res = v.getResources();
            final Context context = v.getContext();
            // The user is looked up at click time from the current adapter position. It therefore
            // follows the list as it is now, not the position it had when bound. A row without one
            // (being removed, or not laid out again since the data changed) ignores the tap.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // Captured as final so the dialog callbacks below act on the user tapped, even if the
            // list changes while a dialog is open.
            final User user = contacts.get(getAdapterPosition()).contact;
            if (v.getId() == R.id.addUser) {
                // The array order makes the position passed to the switch below equal each entry's
                // id: 0 chat, 1 bookmark, 2 report, 3 block, so reordering the array changes which
                // action runs. Entry 1 reads bookmarkedByMe now and offers removal for a
                // bookmarked user, a friend request otherwise.
                final SimpleDataItem items[] = {new SimpleDataItem(0, res.getString(R.string.start_chat), R.drawable.ic_chat), new SimpleDataItem(1, res.getString(user.bookmarkedByMe ? R.string.remove_contact : R.string.send_friend_request), R.drawable.ic_contacts_green), new SimpleDataItem(2, res.getString(R.string.report), R.drawable.ic_report), new SimpleDataItem(3, res.getString(R.string.block), R.drawable.ic_block)};
                // Wraps the array so each menu row, built from select_dialog_item, shows its icon
                // at the start of its text.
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
                // which is the tapped position in items. The MainActivity casts below assume the
                // list is hosted by that activity and throw ClassCastException otherwise.
                new AlertDialog.Builder(context).setTitle("").setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: //Chat
                                ((MainActivity) context).showFragment((Fragment) ChatFragment.newInstance(user.userId, user.conversationIdWithMe));
                                break;
                            case 1://bookmark
                                // Removing a bookmark asks for confirmation first, while adding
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
                                                            ((MainActivity) context).showShortSnackbar(context.getResources().getString(R.string.removedBookmark));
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
                                // Lists the reasons collected through addReportReasons. Picking one sends
                                // a report about this user.
                                DataItemPickerDialog.show(reportReasons, context, res.getString(R.string.reportReasons), new SimpleDataAdapter.SimpleDataClickListener() {
                                    @Override
                                    public void onItemClick(final SimpleDataItem item) {
                                        try {
                                            // The report body carries the reported user's id and
                                            // the picked reason's id. A JSONException from put is
                                            // caught and only logged, and the query's result is
                                            // not observed.
                                            JSONObject report = new JSONObject();
                                            report.put("reportedUser", user.userId);
                                            report.put("reportReasonId", item.id);
                                            Store.instance.server.query(new ListPath("upsertReport"), report);
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            ContactsAdapter2.this.log("Report Error", e.getMessage());
                                        }
                                    }
                                }, 0, false);
                                break;
                            case 3: //Block
                                // Blocking also asks for confirmation. On OK the query is sent
                                // without observing its result and both dialogs close, and on
                                // Cancel both dialogs close with nothing sent.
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
                // Contact holders exist only for isContact entries, so this check decides anything
                // only when the entry now at this position differs in kind from the one bound.
                if (contacts.get(getAdapterPosition()).isContact) {
                    // Sets the picture's transition name to the resource string with "xxx" left in
                    // place before handing the picture to showFragment as the shared element.
                    picture.setTransitionName(picture.getContext().getString(R.string.transition_name_unique));
                    User contact = contacts.get(getAdapterPosition()).contact;
                    ((MainActivity) v.getContext()).showFragment(UserProfileFragment.newInstance(contact.userId), new View[]{picture});
                }
            }
        }
    }

    //header row showing the character of a contact group
    public class CharacterViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private View background;

        CharacterViewHolder(View pItemView) {
            super(pItemView);
            nameView = pItemView.findViewById(R.id.character);
            background = pItemView.findViewById(R.id.background);
        }
    }
    /**
     * Appends without clearing, so each call adds to the reasons from earlier calls, duplicates
     * included.
     */
    public void addReportReasons(ArrayList<SimpleDataItem> reasons){
        reportReasons.addAll(reasons);
    }


    @Override
    public int getItemViewType(int position) {
        // The choice rests only on isContact. The returned layout id is the view type that
        // onCreateViewHolder switches on and inflates.
        ContactContainer currentItem = contacts.get(position);
        if(currentItem.isContact) return R.layout.list_item_contacts;
        return R.layout.list_item_character;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // The case labels are the same layout ids getItemViewType returns. Both rows inflate with
        // attachToRoot false because RecyclerView attaches them itself.
        switch (viewType) {
            case R.layout.list_item_contacts:
                viewHolder = new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
                break;
            case R.layout.list_item_character:
                viewHolder = new CharacterViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
                break;
        }
        return viewHolder;
    }


    /**
     * Calculates items to be updated in the list
     */
    public static class ContactsDiffCallback extends DiffUtil.Callback {

        private final List<ContactContainer> oldList;
        private final List<ContactContainer> newList;

        public ContactsDiffCallback(List<ContactContainer> oldList, List<ContactContainer> newList) {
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
            // Identity and content both rest on ContactContainer.equals, so a matched pair is
            // always reported as unchanged content. A differing entry, header or contact, is
            // handled as a removal plus an insertion.
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }
    }

    private void bindCharacter(final CharacterViewHolder holder, final int position) {
        // A header row shows the container's character string exactly as stored.
        String name = contacts.get(position).character;
        holder.nameView.setText(name);
    }

    private void bindContact(@Nullable final ContactViewHolder holder, final int position) {


        final User ux = contacts.get(position).contact;
        // Resources come from the row's own view and supply the status strings and colors below.
        final Resources res = holder.itemView.getResources();


        holder.nameView.setText(ux.getFullName());
        // Loads the profile picture described by the user's profileImage value.
        holder.picture.loadFromJson(ux.profileImage);
        // setTransitionName exists only from API 21, hence the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Each "xxx" in the resource text is replaced by the user's id, for example 42, so
            // each row's picture gets its own shared-element name for the profile transition.
            String tName = holder.picture.getResources().getString(R.string.transition_name_unique).replace("xxx", "" + ux.userId);
            holder.picture.setTransitionName(tName);
        }
        // Hides the action button on the row whose userId equals Store.instance.userId, and shows
        // it again on every other row because holders are reused.
        holder.addButton.setVisibility(ux.userId == Store.instance.userId ? View.GONE : View.VISIBLE);
        // The icon is set on every bind, so a reused holder always shows ic_add_blue_filled
        // whatever it held before.
        holder.addButton.setImageDrawable(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ic_add_blue_filled));

        // Starts from the lastOnline template. Its "XX" placeholder is filled below for offline
        // users, while online users get online_now instead.
        String onlineText = res.getString(R.string.lastOnline);
        Calendar lastOnlineAt = DateTimeUtils.toCalendar(ux.lastOnlineAt);
        // Resetting to textColor on every bind keeps a reused holder that last showed an online
        // user from keeping the ios_blue color.
        holder.statusView.setTextColor(res.getColor(R.color.textColor));
        if (ux.online) {
            onlineText = res.getString(R.string.online_now);
            holder.statusView.setTextColor(res.getColor(R.color.ios_blue));
        } else {
            String fmt = "";
            // Picks the time text. Today uses the date_format_hm pattern, yesterday the yesterday
            // string, and any other day the date_format_ddmm pattern. For example, a user last
            // online yesterday gets the yesterday string in place of XX.
            if (DateTimeUtils.isToday(lastOnlineAt))
                fmt = DateTimeUtils.formatCalendar(lastOnlineAt, res.getString(R.string.date_format_hm));
            else if (DateTimeUtils.isYesterday(lastOnlineAt))
                fmt = res.getString(R.string.yesterday);
            else
                fmt = DateTimeUtils.formatCalendar(lastOnlineAt, res.getString(R.string.date_format_ddmm));
            // String.replace swaps every "XX" in the template, not only the first.
            onlineText = onlineText.replace("XX", fmt);
        }
        holder.statusView.setText(onlineText);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Dispatches by holder class, matching the two holder types onCreateViewHolder creates.
        if (holder instanceof ContactViewHolder) bindContact((ContactViewHolder) holder, position);
        else if (holder instanceof CharacterViewHolder)
            bindCharacter((CharacterViewHolder) holder, position);
    }

    private void log(Object... args) {
        // Tags the event with the runtime class's simple name, followed by the given values.
        AppConfig.logEvent(getClass().getSimpleName(), args);
    }
}
