/*
 * Lists the current user's conversations that are not hidden, sorted by Conversation's own order,
 * and lets each row open a chat, the partner's profile, or a one-sided delete. loadData fills
 * conversations, and refreshView diffs them into the adapter through displayedConversations. A
 * RecyclerTouchListener handles row clicks, the profile-image click and the swipe-revealed delete
 * button. setupSwipe builds that listener, onPause and onStop drop it, and onStart and onResume
 * rebuild it. updateSwipeListener attaches it only while the list has rows.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nikhilpanju.recyclerviewenhanced.RecyclerTouchListener;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.adapters.ConversationAdapter;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Conversation;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.picturetools.PictureView;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class ConversationsFragment extends BaseGalleryFragment implements VisibilityListener {
    private RecyclerView conversationList;
    /**
     * The adapter is constructed with conversations, and click and swipe positions index into it.
     */
    private final ArrayList<Conversation> conversations = new ArrayList<>();
    /**
     * The list the last diff moved the adapter to, kept so the next diff has an old side.
     */
    private final ArrayList<Conversation> displayedConversations = new ArrayList<>();
    private final ConversationAdapter adapter = new ConversationAdapter(conversations);
    private RecyclerTouchListener swipeListener;
    /**
     * Tracks whether swipeListener is on the list, so updateSwipeListener adds it once rather than
     * on every refresh.
     */
    private boolean swipeAttached = false;

    /**
     * Does nothing until both the list and the listener exist, for example after onStop has nulled
     * the listener. An empty list gets the listener removed, so it handles no touches while there
     * are no rows; the first non-empty refresh adds it back.
     */
    private void updateSwipeListener() {
        if (conversationList == null || swipeListener == null)
            return;
        if (conversations.isEmpty()) {
            conversationList.removeOnItemTouchListener(swipeListener);
            swipeAttached = false;
        } else if (!swipeAttached) {
            swipeAttached = true;
            conversationList.addOnItemTouchListener(swipeListener);
        }
    }

    private void refreshView(View v) {
        if (v != null || (v = getView()) != null) {
            updateList(conversations);
            updateSwipeListener();
        }
    }

    /**
     * The diff is computed from displayedConversations before that list is overwritten; after
     * copying, both sides would be equal and nothing would be dispatched. An empty list also gets
     * a full notifyDataSetChanged.
     */
    private void updateList(ArrayList<Conversation> newConversations) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ConversationAdapter.ConversationDiffCallback (displayedConversations, newConversations));
        displayedConversations.clear();
        displayedConversations.addAll(newConversations);
        diffResult.dispatchUpdatesTo(adapter);
        if (newConversations.size() == 0) {
            adapter.notifyDataSetChanged();
        }
    }

    private static void log(Object ... things) {
        AppConfig.logEvent("ConversationsFragment", things);
    }

    /**
     * Calls hideBackground on the holder of each row from the first to the last visible position;
     * both click handlers run it before leaving the list.
     */
    private void refreshVisibleItems() {
        LinearLayoutManager layout = ((LinearLayoutManager) conversationList.getLayoutManager());
        int first = layout.findFirstVisibleItemPosition();
        int last = layout.findLastVisibleItemPosition();
        for (int i = first; i <= last; i++)
            ((ConversationAdapter.ConversationViewHolder)conversationList.findViewHolderForAdapterPosition(i)).hideBackground();
    }

    /**
     * Returns at once when a listener already exists, so onStart followed by onResume builds only
     * one. conversation_rowFG and conversation_rowBG are passed as the swipeable foreground and
     * background, with delete as the swipe option.
     */
    private void setupSwipe() {
        if (swipeListener != null)
            return;
        swipeListener = new RecyclerTouchListener(getActivity(), conversationList);
        swipeListener.setSwipeOptionViews(R.id.delete)
                .setIndependentViews(new Integer[]{R.id.profileImage})
                .setClickable(new RecyclerTouchListener.OnRowClickListener() {
                    @Override
                    public void onRowClicked(int position) {
                        refreshVisibleItems();
                        Conversation conversation = conversations.get(position);
                        PictureView pictureView = ((ConversationAdapter.ConversationViewHolder)conversationList.findViewHolderForAdapterPosition(position)).pictureView;
                        ChatFragment chatFragment = ChatFragment.newInstance(conversation.getPartner().userId, conversation.conversationId);
                        // From Lollipop on, showFragment also gets the row's picture view; earlier
                        // versions call the plain overload.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ((MainActivity)getActivity()).showFragment(chatFragment, 10, new View[]{pictureView});
                        } else {
                            ((MainActivity)getActivity()).showFragment(chatFragment);
                        }
                    }
                    @Override
                    public void onIndependentViewClicked(int id, final int position) {
                        refreshVisibleItems();
                        final Conversation conversation = conversations.get(position);
                        final PictureView pictureView = ((ConversationAdapter.ConversationViewHolder)conversationList.findViewHolderForAdapterPosition(position)).pictureView;
                        // setupSwipe registers only profileImage as independent, so this is the
                        // one case that can arrive.
                        switch (id) {
                            case R.id.profileImage:
                                UserProfileFragment profileFragment = UserProfileFragment.newInstance(conversation.getPartner().userId);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    ((MainActivity) getActivity()).showFragment(profileFragment, 3, new View[]{pictureView});
                                } else
                                    ((MainActivity) getActivity()).showFragment(profileFragment);
                                break;
                        }
                    }
                })
                .setSwipeable(R.id.conversation_rowFG, R.id.conversation_rowBG, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
                    @Override
                    public void onSwipeOptionClicked(int viewID, final int position) {
                        // The id is read at swipe time, before the dialog. The confirmed delete
                        // therefore targets that row's conversation even if conversations is
                        // reloaded while the dialog is open.
                        final int conversationId = conversations.get(position).conversationId;
                        if (viewID == R.id.delete) {
                            // Not cancelable, so the dialog closes only through OK or Cancel.
                            new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.conversation_delete_dialog)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Sends the deleteConversationOneSided query with the
                                    // conversation id; conversations itself is not changed here.
                                    Store.instance.server.query(new ListPath("deleteConversationOneSided"), conversationId)
                                            .done(new DoneCallback<Object>() {
                                                @Override
                                                public void onDone(Object o) {
                                                    // getActivity is null once the fragment is detached,
                                                    // so a late reply is dropped.
                                                    if (getActivity() == null) return;
                                                    ((MainActivity)getActivity()).showShortSnackbar(getString(R.string.conversation_deleted));
                                                }
                                            }).fail(new FailCallback<Exception>() {
                                        @Override
                                        public void onFail(Exception error) {
                                            if (getActivity() == null) return;
                                            ((MainActivity)getActivity()).handleError(R.string.main_error, error);
                                            error.printStackTrace();
                                            // Redraws from conversations, which the failed delete
                                            // never changed.
                                            refreshView(null);
                                        }
                                    });
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {//do nothing
                                }
                            })
                            .create().show();
                        }
                    }
                });
    }

    /**
     * Applied from onCreateView, onShow and onResume, so the chat title and the add action return
     * whenever the fragment comes back.
     */
    private void setupToolbar() {
        ((MainActivity)getActivity()).applyToolbarConfig(this, new DialogConfig()
                .setTitle(getString(R.string.chat))
                .setActionIconResId(R.drawable.ic_add_white_24dp)
                .setActionListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity)getActivity()).showFragment(ContactSelectFragment.newInstance());
                    }
                })
        );
    }

    @Override
    protected void loadData() {
        // Without a user id (-1), nothing is requested and the loading state stays on; onCreate
        // registers for USER_ID_CHANGED.
        if (!(Store.instance.userId != -1)) {
            setLoading(true);
            return;
        }
        // The paths ask for each conversation's name and id, its users' ids, hiddenBy and the
        // unread count for the current user, the last message's fields and sender, three picture
        // sizes, and the ids of users typing.
        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper jsonResult) {
                conversations.clear();
                List<Conversation> conversations = jsonResult.getModelList(ConversationsFragment.this.conversations, Conversation.class, new Object[]{"usersById", Store.instance.userId, "conversations"});
                for (Conversation conversation : conversations) {
                    // Hidden conversations are skipped. The rest are logged, kept, and then sorted
                    // by Conversation's natural ordering.
                    if (!conversation.hidden) {
                        ConversationsFragment.this.conversations.add(conversation);
                        log("conv", conversation.conversationId, conversation.name);
                    }
                }
                Collections.sort(ConversationsFragment.this.conversations);
                refreshView(null);
            }

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
                ((MainActivity)getActivity()).handleError(R.string.main_error, error);
            }
        },  new ListPath("usersById", Store.instance.userId, "conversations", ListPath.listOf("name", "_id")),
                new ListPath("usersById", Store.instance.userId, "conversations", "users", "_id"),
                new ListPath("usersById", Store.instance.userId, "conversations", "hiddenBy", Store.instance.userId),
                new ListPath("usersById", Store.instance.userId, "conversations", "unreadMessagesCountBy", Store.instance.userId),
                new ListPath("usersById", Store.instance.userId, "conversations", "lastMessage", ListPath.listOf("receiveStatus", "readingStatus", "text", "createdAt", "type", "_id")),
                new ListPath("usersById", Store.instance.userId, "conversations", "lastMessage", "userFromId"),
                new ListPath("usersById", Store.instance.userId, "conversations", "picture", "size", ListPath.listOf("small", "tiny", "middle")),
                new ListPath("usersById", Store.instance.userId, "conversations", "currentTypingUserIds")
        );
    }

    @Override
    public void onShow() {
        setupToolbar();
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListenedEvents(new Store.Event[]{Store.Event.USER_ID_CHANGED});
        // Loading starts before any view exists. The handler's refreshView(null) does nothing
        // until there is one, and onCreateView then shows whatever conversations holds.
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_conversations, container, false);

        conversationList = v.findViewById(R.id.conversation_recyclerview);
        conversationList.addItemDecoration(new DividerItemDecoration(this.getContext(), DividerItemDecoration.VERTICAL));
        conversationList.setAdapter(adapter);
        conversationList.setHasFixedSize(true);
        // setupSwipe needs conversationList, so it runs after the list is found. refreshView then
        // attaches the listener if there are rows.
        setupSwipe();
        setupToolbar();
        refreshView(v);
        return v;
    }

    @Override
    public void onPause() {
        // The listener is removed and dropped here; onResume builds a new one.
        conversationList.removeOnItemTouchListener(swipeListener);
        swipeAttached = false;
        swipeListener = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the listener that onPause dropped.
        setupSwipe();
        // Attaches the rebuilt listener if there are rows.
        updateSwipeListener();
        setupToolbar();
    }

    @Override
    public void onStart() {
        super.onStart();
        // After onStop the listener is null, so this call returns at once. setupSwipe then builds
        // the listener, and onResume's updateSwipeListener attaches it.
        updateSwipeListener();
        setupSwipe();
    }

    @Override
    public void onStop() {
        // Same teardown as onPause, which has usually run just before, leaving swipeListener
        // already null here.
        conversationList.removeOnItemTouchListener(swipeListener);
        swipeAttached = false;
        swipeListener = null;
        super.onStop();
    }
}
