/*
 * Shows one chat message in full, with its sent and read times, and lets the sender set when it
 * expires or delete it. onCreate reads the ids from the arguments and starts loadData, whose
 * server callback stores the message, conversation and user settings. onCreateView caches and
 * hides every bubble view and starts a 100 ms audio timer. Both paths call bindMessage, which
 * renders only once the view and the data are both present. The expiry slider and checkbox send
 * the new deadline to the server through updateAvailableUntil.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Conversation;
import hamburg.appbase.datingmessenger.model.Message;
import hamburg.appbase.datingmessenger.model.Setting;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.datingmessenger.views.CustomSwitch;
import hamburg.appbase.datingmessenger.views.HeadlinedCheckbox;
import hamburg.appbase.datingmessenger.views.InputFormSlider;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.DateTimeUtils;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.FragmentReplacer;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.audio.AudioPlayer;
import hamburg.appbase.lib.picturetools.PictureView;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This instance is the listener for the copy and delete buttons, the expiry checkbox and the days
 * slider, all registered in onCreateView.
 */
public class MessageDetailFragment extends BaseGalleryFragment implements View.OnClickListener, CustomSwitch.OnCheckListener, InputFormSlider.OnValueSelectedListener, VisibilityListener {

    /**
     * Null until the first query in loadData succeeds; bindMessage returns early while it is null.
     */
    private Message message = null;
    private Conversation conversation = null;
    /**
     * Loaded together with the message; its font options, bubble colours and background drive the
     * styling in bindMessage.
     */
    private Setting userSettings;
    /**
     * Emptied and refilled each time the typing-users query in loadData succeeds.
     */
    private List<Integer> typingUserIds = new ArrayList<Integer>();
    /**
     * Set only by bindMessage for audio messages (type 2); the click handler and the timer use it
     * only for that type.
     */
    private ImageView audioPlayButton;
    private SeekBar audioProgress;
    private PictureView chatBackground;
    /**
     * Comes from the arguments; a message counts as received or read only when every id in this
     * list has received or read it.
     */
    ArrayList<Integer> otherUserIds = new ArrayList<Integer>();

    private CustomFontTextView readTime;
    private CustomFontTextView sentTime;
    private InputFormSlider daysSlider;
    private HeadlinedCheckbox visibilityCheckbox;
    private View visibilitySetup;

    private View copyTextButton;

    /**
     * One own/other pair of bubbles per message kind; all start hidden, and bindMessage shows
     * exactly the one that fits the message's type and sender.
     */
    private View ownMessage;
    private View ownMediaMessage;
    private View otherMessage;
    private View otherMediaMessage;
    private View ownVideoMessage;
    private View otherVideoMessage;
    private View ownAudioMessage;
    private View otherAudioMessage;
    private View ownPdfMessage;
    private View otherPdfMessage;
    private View ownContactMessage;
    private View otherContactMessage;
    /**
     * Stays -1 until onCreate reads the arguments; loadData uses these ids in every path it
     * requests.
     */
    private int messageId = -1;
    private int conversationId = -1;
    /**
     * Created in onCreateView and cancelled in onDestroyView, so each view lifetime owns one
     * timer.
     */
    private Timer audioTimer;

    /**
     * Puts the ids into the arguments bundle under the keys onCreate reads back, so they survive
     * when the system recreates the fragment.
     */
    public static MessageDetailFragment newInstance(int conversationId, int messageId, ArrayList<Integer> otherUserIds) {
        Bundle args = new Bundle();
        args.putInt("conversationId", conversationId);
        args.putInt("messageId", messageId);
        args.putIntegerArrayList("otherUserIds", otherUserIds);

        MessageDetailFragment fragment = new MessageDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Titles the toolbar with the conversation partner's full name and does nothing until the
     * conversation is loaded. The typing query and onShow call it as well.
     */
    private void updateToolbar() {
        if (conversation == null) return;
        User partner = conversation.getPartner();

        ((MainActivity)getActivity()).applyToolbarConfig(this, new DialogConfig().setTitle(partner.getFullName()));
    }

    /**
     * Falls back to getView() when called with null, as the loadData callback does.
     */
    private void bindMessage(View view) {
        if (view == null) view = getView();
          // Both the loadData callback and onCreateView call this method, so the check lets
          // whichever finishes last do the rendering.
          if (view == null || message == null || conversation == null) return;

        updateToolbar();

        View content = null;

        logDebug("Show detail message", message);

        // Each case shows the bubble for the current user or for the other side, hides its twin,
        // and keeps the shown one in content. Types 1 and 8 share the media bubble.
        switch (message.type) {
            case 0: // text message
                ownMessage.setVisibility(message.isFromCurrentUser() ? View.VISIBLE : View.GONE);
                otherMessage.setVisibility(!message.isFromCurrentUser() ? View.VISIBLE : View.GONE);

                content = message.isFromCurrentUser() ? ownMessage : otherMessage;


                // Two flags map to one style: bold and italic give BOLD_ITALIC, only bold gives
                // BOLD, only italic gives ITALIC, and neither keeps NORMAL.
                if (userSettings != null) {
                    int mode = Typeface.NORMAL;
                    if (userSettings.fontOptionBold && userSettings.fontOptionItalic) {
                        mode = Typeface.BOLD_ITALIC;
                    } else if (userSettings.fontOptionBold) {
                        mode = Typeface.BOLD;
                    } else if (userSettings.fontOptionItalic) {
                        mode = Typeface.ITALIC;
                    }
                    ((CustomFontTextView) content.findViewById(R.id.messageContent)).setTypeface(Store.HELVETICA, mode);
                }
                // Only text messages show the copy button; onCreateView hides it by default.
                copyTextButton.setVisibility(View.VISIBLE);

                ((CustomFontTextView) content.findViewById(R.id.messageContent)).setText(message.text);

                break;
            case 1: // image message
            case 8: // Location message
                ownMediaMessage.setVisibility(message.isFromCurrentUser() ? View.VISIBLE : View.GONE);
                otherMediaMessage.setVisibility(!message.isFromCurrentUser() ? View.VISIBLE : View.GONE);

                content = message.isFromCurrentUser() ? ownMediaMessage : otherMediaMessage;
                ((PictureView)content.findViewById(R.id.messageMedia)).loadFromJson(message.picture);

                break;
            case 2: // audio message
                ownAudioMessage.setVisibility(message.isFromCurrentUser() ? View.VISIBLE : View.GONE);
                otherAudioMessage.setVisibility(!message.isFromCurrentUser() ? View.VISIBLE : View.GONE);

                content = message.isFromCurrentUser() ? ownAudioMessage : otherAudioMessage;
                ((PictureView)content.findViewById(R.id.userPicture)).loadFromJson(message.userFrom.profileImage);

                ((CustomFontTextView)content.findViewById(R.id.audioDuration)).setText(DateTimeUtils.formatDuration(message.audioDuration));
                // Disabled so the user cannot drag it; only the timer moves it, in elapsed
                // milliseconds.
                audioProgress = content.findViewById(R.id.audioProgress);
                audioProgress.setEnabled(false);

                // If the chosen bubble has no audioPlay view, its audioPlay_right view is used
                // instead.
                audioPlayButton = content.findViewById(R.id.audioPlay);
                if (audioPlayButton == null) {
                    audioPlayButton = content.findViewById(R.id.audioPlay_right);
                }

                break;
            case 3: // video message
                ownVideoMessage.setVisibility(message.isFromCurrentUser() ? View.VISIBLE : View.GONE);
                otherVideoMessage.setVisibility(!message.isFromCurrentUser() ? View.VISIBLE : View.GONE);

                content = message.isFromCurrentUser() ? ownVideoMessage : otherVideoMessage;
                ((PictureView)content.findViewById(R.id.messageMedia)).loadFromJson(message.picture);

                break;
            case 5: // pdf message
                ownPdfMessage.setVisibility(message.isFromCurrentUser() ? View.VISIBLE : View.GONE);
                otherPdfMessage.setVisibility(!message.isFromCurrentUser() ? View.VISIBLE : View.GONE);

                content = message.isFromCurrentUser() ? ownPdfMessage : otherPdfMessage;

                ((CustomFontTextView) content.findViewById(R.id.filename)).setText(message.pdfFilename);
                ((PictureView) content.findViewById(R.id.pdfThumbnail)).loadFromJson(message.pdfThumbnail);
                ((CustomFontTextView) content.findViewById(R.id.fileInfoText)).setText("XX \u2022 pdf".replace("XX", message.formatFileSize(message.pdfFilesize)));

                break;
            case 9: // contact message
                ownContactMessage.setVisibility(message.isFromCurrentUser() ? View.VISIBLE : View.GONE);
                otherContactMessage.setVisibility(!message.isFromCurrentUser() ? View.VISIBLE : View.GONE);

                content = message.isFromCurrentUser() ? ownContactMessage : otherContactMessage;
                ((CustomFontTextView) content.findViewById(R.id.messageContent)).setText(message.text);

                break;
        }

        // Tapping the bubble branches on type: text shows the full text, an image opens
        // PictureFragment full screen, audio toggles playback, video opens VideoFragment, a pdf is
        // downloaded from the server base plus its path, a location opens with the message text
        // and the partner's name, and a contact opens the vCard kept in secondText.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (message.type) {
                    case 0:
                        ((MainActivity)view.getContext()).showMessageText(message.text);
                        break;
                    case 1:
                        PictureFragment fragment = PictureFragment.newInstance(message.mediaId, false);
                        ((MainActivity)view.getContext()).showFullscreenFragment(fragment, false, false, Color.BLACK, FragmentReplacer.AnimationType.SCALE_ANIMATION);
                        break;
                    case 2:
                        // The URL already playing is paused; otherwise playback starts and the
                        // bar's maximum is set to the player's duration so the timer's elapsed
                        // milliseconds fit its range. Within 100 ms the timer replaces the icon
                        // set here with one based on isActive.
                        if (AudioPlayer.INSTANCE.isActive(message.audioUrl)) {
                            audioPlayButton.setImageResource(R.drawable.ic_chat_audio_bubble_pause);
                            AudioPlayer.INSTANCE.pause();
                        } else {
                            audioPlayButton.setImageResource(R.drawable.ic_chat_audio_bubble_play);
                            AudioPlayer.INSTANCE.play(message.audioUrl);
                            audioProgress.setMax(AudioPlayer.INSTANCE.getDuration());
                        }
                        break;
                    case 3:
                        VideoFragment videoFragment = VideoFragment.newInstance(message.videoUrl);
                        ((MainActivity)view.getContext()).showFullscreenFragment(videoFragment, false, false, Color.BLACK,FragmentReplacer.AnimationType.SCALE_ANIMATION);
                        break;
                    case 5:
                        ((MainActivity)view.getContext()).downloadPdf(AppConfig.SERVER+message.pdfUrl, message.pdfFilename);
                        break;
                    case 8:
                        ((MainActivity)view.getContext()).openLocation(message.text, conversation.getPartner().getFullName());
                        break;
                    case 9:
                        ((MainActivity)view.getContext()).openVCard(message.secondText);
                        break;
                }
            }
        });


        // The code treats -1 as no expiry. setCheckedNoListener updates the box without calling
        // onChecked, so showing the state sends nothing to the server.
        int timeLeft = message.getSecondsUntilExpiry();

        if (timeLeft != -1) {
            visibilityCheckbox.setCheckedNoListener(true);
        } else {
            visibilityCheckbox.setCheckedNoListener(false);
        }
        // The slider gets one more than the seconds left. With no expiry that is -1+1 = 0, which
        // onValueSelected treats as no expiry; with 3600 seconds left it gets 3601.
        daysSlider.setSelectedSeconds(timeLeft+1);


        String sentDate = message.getDayLabel();
        // The read time is looked up for the partner; a null result means the partner has not read
        // the message, so the unread text is shown instead.
        String readDate = message.getReadAt(conversation.getPartner().userId);
        if (readDate == null) readDate = getString(R.string.unread);
        sentTime.setText(getString(R.string.xx).replace("XX", sentDate));
        readTime.setText(getString(R.string.xx).replace("XX", readDate));

        // Tints text bubbles only. It uses backgroundContainer, or chat_bg_bubble when that view
        // has no background. The settings' in and out colours only decide whether a tint is
        // applied; the tint itself is the fixed own-message colour or white, blended with
        // MULTIPLY.
        if (message.type == 0) {
            View circle = content.findViewById(R.id.backgroundContainer);
            if (circle.getBackground() == null) {
                circle = content.findViewById(R.id.chat_bg_bubble);
            }
            if (message.isFromCurrentUser()
                    && userSettings.textCircleOutColor != null
                    && circle.getBackground() != null
                    && message.type != 2) {
                    circle.getBackground().setColorFilter(getResources().getColor(R.color.chatBackgroundOwnMessage), PorterDuff.Mode.MULTIPLY);
            } else if (!message.isFromCurrentUser()
                    && userSettings.textCircleInColor != null
                    && circle.getBackground() != null) {
                circle.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            }
        }

        // The status icon applies to own messages only. It stays hidden until every other user has
        // received the message, then shows the blue read icon once all have read it and the sent
        // icon until then.
        ImageView state = content.findViewById(R.id.messageState);

        if (message.isFromCurrentUser()) {
            if (message.isReceivedByAll(otherUserIds)) {
                state.setImageResource(message.isReadByAll(otherUserIds) ? R.drawable.ic_chat_read_blue : R.drawable.ic_chat_sent);
                state.setVisibility(View.VISIBLE);
            } else {
                state.setVisibility(View.GONE);
            }
        }

        ((CustomFontTextView) content.findViewById(R.id.messageTime)).setText(message.getCreatedDate());

        // A background image wins over a colour. A colour that isDefaultBackground reports as the
        // default loads the bundled picture instead, and any other colour is painted directly.
        // With neither set, the background is left as it was.
        if (userSettings.chatBackgroundImage != null) {
            chatBackground.loadFromJson(userSettings.chatBackgroundImage);
        } else if (userSettings.chatBackgroundColor != null) {
            if (userSettings.isDefaultBackground()) {
                chatBackground.loadResource(R.mipmap.chat_default_background);
            } else {
                chatBackground.setBackgroundColor(userSettings.chatBackgroundInt);
            }
        }
        // Only the sender gets the expiry controls.
        visibilitySetup.setVisibility(message.isFromCurrentUser() ? View.VISIBLE : View.GONE);
    }


    /**
     * Tags each entry with this class's name before handing it to AppConfig.logEvent.
     */
    private static void logDebug(Object... params)
    {
        AppConfig.logEvent("MessageDetailFragment", params);
    }

    /**
     * i is in seconds. Below 1 the message gets no expiry (-1) and the box is unchecked. Otherwise
     * the deadline is now plus i * millisPerSecond and the box is checked. Both box changes skip
     * the listener, so only one update reaches the server.
     */
    @Override
    public void onValueSelected(int i) {
        Long time = -1L;
        if (i < 1) {
            if (visibilityCheckbox.isChecked()) {
                visibilityCheckbox.setCheckedNoListener(false);
            }
        } else {
            time = DateTimeUtils.currentTimeMillis() + i * DateTimeUtils.millisPerSecond;
            if (!visibilityCheckbox.isChecked()) {
                visibilityCheckbox.setCheckedNoListener(true);
            }
        }
        logDebug("Time to delete", "send to server seconds", i, "until", time);
        updateAvailableUntil(time);
    }

    /**
     * Checking sets a deadline one hour from now and unchecking sends -1; tag is ignored because
     * the box was registered with tag 0.
     */
    @Override
    public void onChecked(boolean isChecked, int tag) {
        updateAvailableUntil(isChecked ? DateTimeUtils.currentTimeMillis()+DateTimeUtils.millisPerHour : -1);
    }

    /**
     * Sends {_id, availableUntil} to the updateMessage endpoint. Success has no handler, so the
     * local message object keeps its old deadline. A failure is reported only while the fragment
     * still has an activity, and a JSON build error is only printed.
     */
    private void updateAvailableUntil(long date) {
        JSONObject updateData;
        try {
            updateData = new JSONObject();
            updateData.put("_id", message.messageId);
            updateData.put("availableUntil", date);

            Store.instance.server.
                    query(new ListPath("updateMessage"), updateData).
                    fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception result) {
                            if (getActivity() == null) return;
                            ((MainActivity)getActivity()).handleError(R.string.main_error, result);
                            result.printStackTrace();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a user id (-1) it only shows the loading state. onCreate registers USER_ID_CHANGED
     * as a listened event for the fragment.
     */
    @Override
    protected void loadData() {
        if (Store.instance.userId == -1) {
            setLoading(true);
            return;
        }
        // Requests only the listed fields: each ListPath walks from a root map through ids and
        // sub-objects, and listOf picks several leaf fields at once. Any field bindMessage reads
        // must be requested here, or the model lacks it.
        loadPaths(new ResultHandler() {
                  @Override
                  public void onSuccess(JsonWrapper data) {
                      logDebug("data", data);

                      // The models are read back under the same roots and ids the paths used; the
                      // settings come from the current user's "setting" object.
                      message = data.getModel(Message.class, "messagesById", messageId);
                      conversation = data.getModel(Conversation.class, "conversationsById", conversationId);
                      userSettings = data.getModel(Setting.class, "usersById", Store.instance.userId, "setting");

                      bindMessage(null);
                  }

                  @Override
                  public void onError(Exception ex) {
                      // Errors are printed and passed to the activity's error handler with the
                      // generic error text.
                      ex.printStackTrace();
                      ((MainActivity)getActivity()).handleError(R.string.main_error, ex);
                  }
              },
                new ListPath("messagesById", messageId, ListPath.listOf("availableUntil", "type", "_id", "createdAt", "text", "secondText", "userFromId", "readingStatus", "receiveStatus")),
                new ListPath("messagesById", messageId, "media", "size", ListPath.listOf("small", "tiny", "middle", "large")),
                new ListPath("messagesById", messageId, "media", "_id"),
                new ListPath("messagesById", messageId, "pdf", ListPath.listOf("url", "filesize", "filename")),
                new ListPath("messagesById", messageId, "pdf", "thumbnail", "size", ListPath.listOf("small", "tiny", "middle", "large")),
                new ListPath("messagesById", messageId, "user", "profileImage", "size", ListPath.listOf("small", "tiny", "middle")),
                new ListPath("messagesById", messageId, "audio", ListPath.listOf("url", "duration")),
                new ListPath("messagesById", messageId, "video", "size", "original"),
                new ListPath("conversationsById", conversationId, "users", "profileImage", "size", ListPath.listOf("small", "tiny", "middle")),
                new ListPath("conversationsById", conversationId, "users", ListPath.listOf("_id", "firstname", "lastname", "online", "lastOnlineAt", "status")),
                new ListPath("usersById", Store.instance.userId, "setting", ListPath.listOf("chatBackgroundColor", "textCircleInColor", "textCircleOutColor", "fontOptionItalic", "fontOptionBold")),
                new ListPath("usersById", Store.instance.userId, "setting", "chatBackgroundImage", "size", ListPath.listOf("small", "tiny", "middle")),
                new ListPath("usersById", Store.instance.userId, "setting", "theme", ListPath.listOf("name", "_id"))
        );
        // A separate query for the users typing in the conversation; it clears the list before
        // refilling it and leaves it empty when the server returns no list.
        loadPaths(new ResultHandler() {
                  @Override
                  public void onSuccess(JsonWrapper data) {
                      typingUserIds.clear();

                      List<Integer> typingUsers = data.getIntList("conversationsById", conversationId, "currentTypingUserIds");

                      if (typingUsers != null) {
                          typingUserIds.addAll(typingUsers);
                      }
                      updateToolbar();
                  }

                  @Override
                  public void onError(Exception ex) {
                      ex.printStackTrace();
                      ((MainActivity)getActivity()).handleError(R.string.main_error, ex);
                  }
              },
                new ListPath("conversationsById", conversationId, "currentTypingUserIds")
        );
    }

    /**
     * Re-applies the toolbar title whenever the fragment becomes visible again; onHide has nothing
     * to undo.
     */
    @Override
    public void onShow() {
        updateToolbar();
    }

    @Override
    public void onHide() {

    }

    /**
     * Copy puts the message text on the clipboard as plain text labelled "message" and confirms
     * with a snackbar. Delete asks first, and the server call is made only from the dialog's OK
     * button.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.copyText:
                ClipboardManager clipboard = (ClipboardManager) DatingMessengerApplication.instance.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("message", message.text));

                ((MainActivity)getActivity()).showShortSnackbar(getString(R.string.copy_text_done));
                break;
            case R.id.deleteNow:
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.delete_message)
                        .setMessage(R.string.delete_message_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the message id to the deleteMessage endpoint. On success
                                // it leaves the screen through the activity's back handling, since
                                // the message no longer exists. Both callbacks do nothing once the
                                // fragment has lost its activity.
                                Store.instance.server.
                                        query(new ListPath("deleteMessage"), message.messageId).
                                        done(new DoneCallback<Object>() {
                                            @Override
                                            public void onDone(Object result) {
                                                if (getActivity() == null) return;
                                                getActivity().onBackPressed();
                                            }
                                        }).
                                        fail(new FailCallback<Exception>() {
                                            @Override
                                            public void onFail(Exception result) {
                                                if (getActivity() == null) return;
                                                ((MainActivity)getActivity()).handleError(R.string.main_error, result);
                                                result.printStackTrace();
                                            }
                                        });
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
                // Logged when the dialog is shown, not when deletion is confirmed.
                logDebug("delete");
                break;
        }
    }

    /**
     * Every id falls back to -1 when its argument is missing.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageId = getArguments().getInt("messageId", -1);
        conversationId = getArguments().getInt("conversationId", -1);
        otherUserIds = getArguments().getIntegerArrayList("otherUserIds");

        setListenedEvents(Store.Event.USER_ID_CHANGED);

        // Loading starts before the view exists; if the data arrives first, bindMessage returns
        // early and onCreateView renders it later.
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Not attached to the container here; the fragment manager adds the returned view itself.
        final View view = inflater.inflate(R.layout.fragment_message_detail, container, false);

        ownMessage = view.findViewById(R.id.msg_own);
        ownMediaMessage = view.findViewById(R.id.msg_own_media);
        otherMessage = view.findViewById(R.id.msg_other);
        otherMediaMessage = view.findViewById(R.id.msg_other_media);
        ownVideoMessage = view.findViewById(R.id.msg_own_video);
        otherVideoMessage = view.findViewById(R.id.msg_other_video);
        ownAudioMessage = view.findViewById(R.id.msg_own_audio);
        otherAudioMessage = view.findViewById(R.id.msg_other_audio);
        ownPdfMessage = view.findViewById(R.id.msg_own_pdf);
        otherPdfMessage = view.findViewById(R.id.msg_other_pdf);
        ownContactMessage = view.findViewById(R.id.msg_own_contact);
        otherContactMessage = view.findViewById(R.id.msg_other_contact);

        // Hidden up front so that only the bubble chosen by bindMessage is ever visible.
        ownMessage.setVisibility(View.GONE);
        ownMediaMessage.setVisibility(View.GONE);
        otherMessage.setVisibility(View.GONE);
        otherMediaMessage.setVisibility(View.GONE);
        ownVideoMessage.setVisibility(View.GONE);
        otherVideoMessage.setVisibility(View.GONE);
        ownAudioMessage.setVisibility(View.GONE);
        otherAudioMessage.setVisibility(View.GONE);
        ownPdfMessage.setVisibility(View.GONE);
        otherPdfMessage.setVisibility(View.GONE);
        ownContactMessage.setVisibility(View.GONE);
        otherContactMessage.setVisibility(View.GONE);

        view.findViewById(R.id.deleteNow).setOnClickListener(this);
        copyTextButton = view.findViewById(R.id.copyText);
        copyTextButton.setOnClickListener(this);
        copyTextButton.setVisibility(View.GONE);

        readTime = view.findViewById(R.id.readTime);
        sentTime = view.findViewById(R.id.sentTime);
        daysSlider = view.findViewById(R.id.daysSeekbar);
        daysSlider.setValueSelectedListener(this);
        visibilityCheckbox = view.findViewById(R.id.visibilityCheckbox);
        visibilityCheckbox.setOnCheckListener(this, 0);
        // Starts unchecked without the listener until bindMessage knows the real expiry.
        visibilityCheckbox.setCheckedNoListener(false);
        visibilitySetup = view.findViewById(R.id.visibilitySetup);
        chatBackground = view.findViewById(R.id.chatBackground);

        // Transition names exist from API 21 (Lollipop) on; replacing xxx with the message id
        // gives each message's container its own name for shared-element transitions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById(R.id.messageContainer).setTransitionName(view.findViewById(R.id.messageContainer).getResources().getString(R.string.transition_name_unique).replace("xxx", ""+messageId));
        }

        // refreshes the audio play state and progress every 100 ms
        audioTimer = new Timer();
        // TimerTask runs on a background thread, so view changes are posted to the UI thread.
        // While this message's audio plays it shows the pause icon and elapsed progress, otherwise
        // the play icon and zero; own messages use the _right icon variants.
        audioTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task does nothing while the fragment is not visible or the message is not
                // audio, so the timer can run for any message type.
                if (!isVisible()) return;
                if (message != null && message.type == 2) {
                    if (getView() == null) return;
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (AudioPlayer.INSTANCE.isActive(message.audioUrl)) {
                                audioPlayButton.setImageResource(message.isFromCurrentUser() ? R.drawable.ic_chat_audio_bubble_pause_right : R.drawable.ic_chat_audio_bubble_pause);
                                audioProgress.setProgress(AudioPlayer.INSTANCE.elapsedMillis());
                            } else {
                                audioPlayButton.setImageResource(message.isFromCurrentUser() ? R.drawable.ic_chat_audio_bubble_play_right : R.drawable.ic_chat_audio_bubble_play);
                                audioProgress.setProgress(0);
                            }
                        }
                    });
                }
            }
        }, 0, 100);
        // Renders right away in case loadData has already delivered the data.
        bindMessage(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The timer's thread would otherwise keep firing after the view is gone, and the next
        // onCreateView starts a new timer of its own.
        audioTimer.cancel();
        super.onDestroyView();
    }
}
