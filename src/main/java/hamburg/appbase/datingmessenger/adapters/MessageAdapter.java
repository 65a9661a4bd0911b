/*
 * Binds a list of chat messages to RecyclerView rows, picking a row layout from each message's
 * type and sender side, and opens screens or plays audio when a row is tapped or long-pressed.
 * getItemViewType returns a layout resource id that onCreateViewHolder inflates directly, and
 * onBindViewHolder fills whichever views that layout has, using the reader ids and chat settings
 * passed in through the setters. The adapter tracks one seek bar and play button for the playing
 * audio message, and a Timer that runs while the list is attached to its window refreshes them
 * every 100 ms on the UI thread. MessageDiffCallback compares old and new lists by message id,
 * pending flag and statuses.
 */
package hamburg.appbase.datingmessenger.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Message;
import hamburg.appbase.datingmessenger.model.Setting;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.fragments.MessageDetailFragment;
import hamburg.appbase.datingmessenger.fragments.PictureFragment;
import hamburg.appbase.datingmessenger.fragments.VideoFragment;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.DateTimeUtils;
import hamburg.appbase.lib.androidutilities.FragmentReplacer;
import hamburg.appbase.lib.audio.AudioPlayer;
import hamburg.appbase.lib.audio.SoundPlayer;
import hamburg.appbase.lib.picturetools.PictureView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MessageAdapter extends RecyclerView.Adapter {

  /**
   * Rows are read by position straight from this list, so it must hold the same items the
   * RecyclerView was last notified about.
   */
  private final ArrayList<Message> messages;
  private ArrayList<Integer> readerIds = new ArrayList<>();
  private int conversationId = -1;
  private Setting chatInfo = null;
  /**
   * -1 means the colour resource has not been read yet; it is loaded on the first own text message
   * bound and then reused.
   */
  private int ownBackgroundColor = -1;
  /**
   * The seek bar and play button of the row whose audio is playing; the timer updates only these,
   * and bind and click change which row they point to.
   */
  private SeekBar audioSeekBar;
  private ImageView audioButton;
  /**
   * Runs while the list showing this adapter is attached to its window, so that its thread does
   * not keep the adapter, its views and the activity once the list is gone.
   */
  private Timer timer;
  /**
   * Starts the timer when the list joins a window and cancels it when the list leaves, so progress
   * ticks run only while the list can be seen.
   */
  private final View.OnAttachStateChangeListener listAttachListener = new View.OnAttachStateChangeListener() {
    @Override
    public void onViewAttachedToWindow(View list) {
      startTimer();
    }

    @Override
    public void onViewDetachedFromWindow(View list) {
      timer.cancel();
    }
  };

  public MessageAdapter(final ArrayList<Message> messages) {
    this.messages = messages;
  }


  @Override
  public void onAttachedToRecyclerView(RecyclerView list) {
    // The listener only reacts to later attach events, so a list that is already in a window needs
    // its timer started here at once.
    list.addOnAttachStateChangeListener(listAttachListener);
    if (list.isAttachedToWindow()) startTimer();
  }


  @Override
  public void onDetachedFromRecyclerView(RecyclerView list) {
    list.removeOnAttachStateChangeListener(listAttachListener);
    // Removing the listener and cancelling here keeps a detached adapter from being restarted or
    // kept alive by its timer thread.
    if (timer != null) timer.cancel();
  }


  private void startTimer() {
    // Cancelling any earlier timer first keeps a single timer running when attach events repeat.
    if (timer != null) timer.cancel();
    timer = new Timer();
    // Ticks start at once and repeat every 100 ms on the Timer's own thread; the update is posted
    // to the seek bar because views may only be changed on the UI thread.
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        if (audioSeekBar != null && audioSeekBar.isShown()) audioSeekBar.post(new Runnable() {
          @Override
          public void run() {
            // The timer passes a null URL here, while binding passes the row's own audio URL.
            updateAudioViews(audioSeekBar, audioButton, null);
          }
        });
      }
    }, 0, 100);
  }


  /**
   * Shows elapsed milliseconds and the pause icon when AudioPlayer reports the URL active,
   * otherwise resets progress to 0 with the play icon. The icon variant follows the button's id,
   * matching the two ids the view holder looks up. Hidden or missing seek bars are skipped, so a
   * recycled or scrolled-away row is left unchanged.
   */
  private void updateAudioViews(final SeekBar seeker, final ImageView button, String audioUrl) {
    if (seeker == null || !seeker.isShown()) return;

    if (button != null) {

      int stateIcon;

      if (AudioPlayer.INSTANCE.isActive(audioUrl)) {
        AudioPlayer.INSTANCE.elapsedMillis();
        seeker.setProgress(AudioPlayer.INSTANCE.elapsedMillis());
        stateIcon = (button.getId() == R.id.audioPlay) ?
            R.drawable.ic_chat_audio_bubble_pause :
            R.drawable.ic_chat_audio_bubble_pause_right;
      } else {
        seeker.setProgress(0);
        stateIcon = (button.getId() == R.id.audioPlay) ?
            R.drawable.ic_chat_audio_bubble_play :
            R.drawable.ic_chat_audio_bubble_play_right;
      }
      button.setImageResource(stateIcon);
    }
  }


  /**
   * Returns true only when the id changed; setting 5 twice returns true and then false. The stored
   * id is passed to the detail screen on long press.
   */
  public boolean setConversationId(int conversationId) {
    if (conversationId == this.conversationId) return false;
    this.conversationId = conversationId;
    return true;
  }


  public boolean setChatInfo(Setting chatInfo) {
    // The first call always stores the settings and returns true; later calls compare with equals
    // and return false when they match.
    if (this.chatInfo != null && chatInfo.equals(this.chatInfo)) return false;
    this.chatInfo = chatInfo;
    return true;
  }


  public boolean setReaderIds(ArrayList<Integer> readerIds) {
    // ArrayList equality compares elements in order, so [1, 2] replacing [2, 1] counts as a
    // change. The list reference is stored as given and used for the sent and read checks while
    // binding.
    if (readerIds.equals(this.readerIds)) return false;
    this.readerIds = readerIds;
    return true;
  }


  @Override
  public int getItemCount() {
    // A null message list gives an empty adapter.
    return (messages != null) ? messages.size() : 0;
  }


  /**
   * The returned layout id is inflated directly by onCreateViewHolder. Own messages use the
   * right-hand layouts and others the left-hand ones. Date changes share one layout, and maps
   * reuse the picture layout. Unknown types give -1, an empty row, and are logged.
   */
  @Override
  public int getItemViewType(int position) {
    // -1 stays for any type not handled below, for example 4, in both branches.
    int listItemId = -1;
    Message message = messages.get(position);

    int messageType = message.type;

    // Own messages take the right-hand layouts; messages from others take the left-hand ones in
    // the second switch.
    if (message.isFromCurrentUser()) {
      switch (messageType) {
        case 0: // text
          listItemId = R.layout.list_item_msg_right;
          break;

        case 2: // audio
          listItemId = R.layout.list_item_msg_audio_right;
          break;

        case 3: // video
          listItemId = R.layout.list_item_msg_video_right;
          break;

        case 5: // pdf
          listItemId = R.layout.list_item_msg_pdf_right;
          break;

        case 1: // picture
          listItemId = R.layout.list_item_msg_media_right;
          break;

        case 9: // vcard
          listItemId = R.layout.list_item_msg_vcard_right;
          break;

        case 6: // ringing
          listItemId = R.layout.list_item_msg_ring_right;
          break;

        case 7: // date changed
          listItemId = R.layout.list_item_msg_next_day;
          break;

        case 8: // map
          listItemId = R.layout.list_item_msg_media_right;
          break;

        default:
          // do nothing
          break;

      }

    } else {
      switch (messageType) {
        case 0: // text
          listItemId = R.layout.list_item_msg_left;
          break;

        case 2: // audio
          listItemId = R.layout.list_item_msg_audio_left;
          break;

        case 3: // video
          listItemId = R.layout.list_item_msg_video_left;
          break;

        case 5: // pdf
          listItemId = R.layout.list_item_msg_pdf_left;
          break;

        case 1: // picture
          listItemId = R.layout.list_item_msg_media_left;
          break;

        case 9: // vcard
          listItemId = R.layout.list_item_msg_vcard_left;
          break;

        case 6: // ringing
          listItemId = R.layout.list_item_msg_ring_left;
          break;

        case 7: // date changed
          listItemId = R.layout.list_item_msg_next_day;
          break;

        case 8: // map
          listItemId = R.layout.list_item_msg_media_left;
          break;

        default:
          // do nothing
          break;

      }
    }

    // RecyclerView asks for the type each time a position is laid out, so one unknown message can
    // be logged many times.
    if (listItemId == -1) {
      logMessage("invalid message type", message);
    }

    return listItemId;
  }


  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    // The cast holds because onCreateViewHolder only creates MessageViewHolder instances.
    MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
    Message message = messages.get(position);

    // A type without a layout has an empty row with nothing to bind.
    if (holder.getItemViewType() == -1) return;

    // Date change rows hold only the day text, so nothing else is bound.
    if (message.type == 7) {
      messageViewHolder.dayInfoText.setText(message.dayInfo);
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The shared transition name template has "xxx" replaced by the message id, so message 42
      // gets the template with 42 in it, which makes the name unique per row.
      messageViewHolder.rootView.setTransitionName(messageViewHolder.rootView.getResources().getString(R.string.transition_name_unique).replace("xxx", "" + message.messageId));
    }

    if (message.type == 0){
      if (message.isFromCurrentUser() && messageViewHolder.bubbleBackground != null){
        // MULTIPLY tints the existing bubble drawable with the own-message colour. The bubble
        // image is tried first and the background container is used only when the layout has no
        // bubble image.
        if (ownBackgroundColor == -1) ownBackgroundColor = messageViewHolder.bubbleBackground.getResources().getColor(R.color.chatBackgroundOwnMessage);
        Drawable background = messageViewHolder.bubbleBackground.getBackground();
        background.setColorFilter(ownBackgroundColor, PorterDuff.Mode.MULTIPLY);
      } else if (message.isFromCurrentUser() && messageViewHolder.backgroundContainer != null){
        if (ownBackgroundColor == -1) ownBackgroundColor = messageViewHolder.backgroundContainer.getResources().getColor(R.color.chatBackgroundOwnMessage);
        Drawable background = messageViewHolder.backgroundContainer.getBackground();
        background.setColorFilter(ownBackgroundColor, PorterDuff.Mode.MULTIPLY);
      }
    }
    // Recycled holders may still show the icon from an earlier message, so it is hidden first and
    // shown again only when the check below passes.
    if (messageViewHolder.stateIcon != null) messageViewHolder.stateIcon.setVisibility(View.GONE);
    
    // Pending messages show a placeholder text in place of their creation time.
    if (message.pending) {
      messageViewHolder.timeText.setText(R.string.msg_pending);
    } else {
      messageViewHolder.timeText.setText(message.getCreatedDate());
    }

    // show sent or read state on own messages received by all readers
    if (message.isFromCurrentUser() && message.isReceivedByAll(readerIds)) {
      // The icon is read when every reader has read the message and sent otherwise; these three
      // types use blue icons and the rest white ones.
      if (message.type == 6 || message.type == 9 || message.type == 2) {
        // ringing, vcard and audio messages get the blue state icon
        messageViewHolder.stateIcon.setImageResource(message.isReadByAll(readerIds) ? R.drawable.ic_chat_read_blue : R.drawable.ic_chat_sent_blue);
      } else {
        messageViewHolder.stateIcon.setImageResource(message.isReadByAll(readerIds) ? R.drawable.ic_chat_read_white : R.drawable.ic_chat_sent_white);
      }
      messageViewHolder.stateIcon.setVisibility(View.VISIBLE);
    }

    // bind data to holder views
    if (message.type == 9) {
      messageViewHolder.messageText.setText(message.text);
    }

    // Pictures, videos and maps share one media view, which is cleared before loading so a
    // recycled row does not keep the previous picture.
    if (message.type == 1 || message.type == 3 || message.type == 8) {
      messageViewHolder.mediaView.clear();
      messageViewHolder.mediaView.loadFromJson(message.picture);
    }

    // Ringing rows stop here, so they get no text, audio or user picture binding below.
    if (message.type == 6) return;

    if (message.type == 0) {
      messageViewHolder.messageText.setText(message.text);
      if (this.chatInfo != null) {
        // fontOptionItalic selects italic and fontOptionBold selects bold; both together give
        // BOLD_ITALIC.
        int fontEffect = Typeface.NORMAL;
        if (chatInfo.fontOptionItalic && chatInfo.fontOptionBold)
          fontEffect = Typeface.BOLD_ITALIC;
        else if (chatInfo.fontOptionItalic) fontEffect = Typeface.ITALIC;
        else if (chatInfo.fontOptionBold) fontEffect = Typeface.BOLD;

        messageViewHolder.messageText.setTypeface(Store.HELVETICA, fontEffect);
      }
      // Short emoji-only texts get the larger emoji font size; every other text gets the normal
      // size again, which a recycled row needs.
      if (isEmojiOnly(message.text)) {
        messageViewHolder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DatingMessengerApplication.instance.getResources().getDimensionPixelSize(R.dimen.font_text_chat_emoji));
      } else {
        messageViewHolder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DatingMessengerApplication.instance.getResources().getDimensionPixelSize(R.dimen.font_text));
      }
    }

    if (message.type == 2) {
      if (message.userFrom != null) {
        messageViewHolder.userPicture.loadFromJson(message.userFrom.profileImage);
      }
      if (messageViewHolder.audioDuration != null) {
        messageViewHolder.audioDuration.setText(DateTimeUtils.formatDuration(message.audioDuration));
      }
      // If this message's audio is playing, this holder's views become the ones the timer updates.
      if (AudioPlayer.INSTANCE.isActive(message.audioUrl)) {
        audioSeekBar = messageViewHolder.audioProgress;
        audioButton = messageViewHolder.audioPlayButton;
      }
      // If this recycled holder was being tracked but now shows a message that is not playing,
      // tracking is cleared so the timer stops moving its seek bar.
      if (this.audioSeekBar == messageViewHolder.audioProgress && !AudioPlayer.INSTANCE.isActive(message.audioUrl)) {
        this.audioSeekBar = null;
        this.audioButton = null;
      }
      // The seek bar only displays progress and cannot be dragged; it is moved by the timer and by
      // the update just below.
      messageViewHolder.audioProgress.setEnabled(false);
      this.updateAudioViews(messageViewHolder.audioProgress, messageViewHolder.audioPlayButton, message.audioUrl);
    }

    if (message.type == 5) {
      messageViewHolder.fileNameText.setText(message.pdfFilename);
      messageViewHolder.pdfThumbnail.loadFromJson(message.pdfThumbnail);
      // The size string from formatFileSize replaces "XX", giving that size followed by " • pdf".
      messageViewHolder.fileInfoText.setText("XX • pdf".replace("XX", message.formatFileSize(message.pdfFilesize)));
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && messageViewHolder.userPicture != null) {
      String transitionTemplate = messageViewHolder.userPicture.getResources().getString(R.string.transition_name_unique);
      // The user picture gets the same template keyed by sender id, so the profile screen opened
      // on tap can use it as its shared element.
      messageViewHolder.userPicture.setTransitionName(transitionTemplate.replace("xxx", "" + message.userFromId));
    }
  }


  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // A type without a layout gets an empty row, so the list skips it.
    if (viewType == -1) return new MessageViewHolder(new View(parent.getContext()));
    // The view type is a layout resource id, inflated without attaching because RecyclerView adds
    // the row itself.
    View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
    return new MessageViewHolder(itemView);
  }


  private static void logMessage(Object... msg) {
    // Every log entry from this adapter goes out under the "MessageAdapter" tag.
    AppConfig.logEvent("MessageAdapter", msg);
  }


  /**
   * Decides whether a short text should be shown with the larger emoji font.
   */
  private boolean isEmojiOnly(String message) {

    // Texts over 11 UTF-16 units or empty are never emoji-only; a character outside the basic
    // plane counts as two units.
    if (message.length() > 11 || message.isEmpty())
      return false;
    String encodedMessage;
    try {
      // UTF-8 percent encoding turns each byte of a non-ASCII character into a %XX group, so the
      // checks below work on byte patterns.
      encodedMessage = URLEncoder.encode(message, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return false;
    }
    // An unencoded first character, such as a letter or digit, rules the text out.
    if (encodedMessage.charAt(0)!='%')
      return false;

    // Patterns are tried in order and the first match decides; longer or repeated sequences are
    // rejected before the broader patterns that accept single ones.
    if(encodedMessage.matches("(((%F0%9F%91(%[0-F]{2}))(%E2([%][0-F]{2}){2})){2}((%F0%9F%91(%[0-F]{2})){2}))"))
      return false;
    else if(encodedMessage.matches("(%F0%9F%91(%[0-F]{2})){2,100}(%E2([%][0-F]{2}){4,100})"))
      return false;
    else if(encodedMessage.matches("((%F0%9F%91(%[0-F]{2})){2,100})"))
      return false;
    else if(encodedMessage.matches("(%F0%9F%91(%[0-F]{2}){1,4}){1,4}"))
      return true;
    else if(encodedMessage.matches("(%F0%9F%87(%[0-F]{2})){2}"))
      return true;
    else if(encodedMessage.matches("(%F0%9F(%[0-F]{2}){1,10}){2,100}"))
      return false;
    else if(encodedMessage.matches("%F0%9F(%[0-F]{2}){1,10}"))
      return true;
    else if(encodedMessage.matches("(%E2([%][0-F]{2}){4,100})"))
      return false;
    else if(encodedMessage.matches("(%E2([%][0-F]{2}){2,10})"))
      return true;

    // Any encoding matching none of the patterns is not emoji-only.
    return false;
  }


  /**
   * view holder template with click and long click listeners
   */
  private class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Layouts differ by message type, so any of these views can be null when the inflated layout
     * lacks its id, including every view of the empty row.
     */
    private final View rootView;
    private final CustomFontTextView timeText;
    private final CustomFontTextView messageText;
    private final CustomFontTextView dayInfoText;
    private final PictureView mediaView;
    private final PictureView userPicture;
    private final CustomFontTextView audioDuration;
    private final SeekBar audioProgress;
    private ImageView stateIcon;
    private final CustomFontTextView fileNameText;
    private final CustomFontTextView fileInfoText;
    private ImageView audioPlayButton;
    private final PictureView pdfThumbnail;
    private final ImageView bubbleBackground;
    private final View backgroundContainer;

    MessageViewHolder(View view) {

      super(view);
      rootView = view;
      backgroundContainer = view.findViewById(R.id.backgroundContainer);
      messageText = view.findViewById(R.id.messageContent);
      audioDuration = view.findViewById(R.id.audioDuration);
      timeText = view.findViewById(R.id.messageTime);
      dayInfoText = view.findViewById(R.id.dayInfo);
      fileNameText = view.findViewById(R.id.filename);
      fileInfoText = view.findViewById(R.id.fileInfoText);
      mediaView = view.findViewById(R.id.messageMedia);
      userPicture = view.findViewById(R.id.userPicture);
      pdfThumbnail = view.findViewById(R.id.pdfThumbnail);
      audioProgress = view.findViewById(R.id.audioProgress);
      stateIcon = view.findViewById(R.id.messageState);
      audioPlayButton = view.findViewById(R.id.audioPlay);
      // Own audio layouts use a different play button id, so the second id is tried when the first
      // is missing.
      if (audioPlayButton == null) audioPlayButton = view.findViewById(R.id.audioPlay_right);
      bubbleBackground = view.findViewById(R.id.chat_bg_bubble);
      // The whole row takes clicks and long clicks, and the user picture gets its own click so a
      // tap there opens the profile.
      view.setOnLongClickListener(this);
      view.setOnClickListener(this);

      if (userPicture != null) {
        userPicture.setOnClickListener(this);
      }
    }


    @Override
    public void onClick(View view) {
      // The host context must be a MainActivity, because the branches below cast to it. A row
      // without an adapter position (being removed, or not laid out again since the data changed)
      // ignores the tap.
      if (this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
      // The position is read at tap time, so the message matches the row's current place in the
      // list.
      Message message = messages.get(this.getAdapterPosition());

      // A tap on the sender picture opens that user's profile, using the picture as the shared
      // element where transitions are supported.
      if (view.getId() == R.id.userPicture) {
        UserProfileFragment profile = UserProfileFragment.newInstance(message.userFromId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          ((MainActivity) view.getContext()).showFragment(profile, new View[]{userPicture});
        } else ((MainActivity) view.getContext()).showFragment(profile);
        return;
      }

      switch (message.type) {
        case 1: // picture
          PictureFragment pictureFragment = PictureFragment.newInstance(message.mediaId, false);
          ((MainActivity) view.getContext()).showFullscreenFragment(pictureFragment, false, false, Color.BLACK, FragmentReplacer.AnimationType.SCALE_ANIMATION);
          break;

        case 3: // video
          VideoFragment videoFragment = VideoFragment.newInstance(message.videoUrl);
          ((MainActivity) view.getContext()).showFullscreenFragment(videoFragment, false, false, Color.BLACK, FragmentReplacer.AnimationType.SCALE_ANIMATION);
          break;

        case 0: // text
          ((MainActivity) view.getContext()).showMessageText(message.text);
          break;

        case 2: // audio
          // A tap stops whatever audio is active, even another row's; otherwise this row starts
          // playing and becomes the row the timer tracks.
          if (AudioPlayer.INSTANCE.isActive()) {
            AudioPlayer.INSTANCE.release();
          } else {
            MessageAdapter.this.audioSeekBar = audioProgress;
            MessageAdapter.this.audioButton = audioPlayButton;
            AudioPlayer.INSTANCE.play(message.audioUrl);
            // The maximum is set to the duration so that elapsed milliseconds from the player map
            // straight onto the bar.
            MessageAdapter.this.audioSeekBar.setMax(AudioPlayer.INSTANCE.getDuration());
          }
          // Refreshes the icon and progress at once, without waiting for the next timer tick.
          MessageAdapter.this.updateAudioViews(audioProgress, MessageAdapter.this.audioButton, message.audioUrl);
          break;

        case 5: // pdf
          logMessage("Message.PDF");
          ((MainActivity) view.getContext()).downloadPdf(AppConfig.SERVER + message.pdfUrl, message.pdfFilename);
          break;

        case 8: // map
          ((MainActivity) view.getContext()).openLocation(message.text, message.userFrom.getFullName());
          break;

        case 6: // ringing
          message.isFromCurrentUser();
          // Ringing rows replay the ring sound at full left and right volume.
          SoundPlayer.INSTANCE.play(R.raw.msg_ring, 1.0f, 1.0f);
          break;

        case 9: // vcard
          ((MainActivity) view.getContext()).openVCard(message.secondText);
          break;

        default:
          // do nothing

      }
    }


    /**
     * open detail screen with the message and reader ids
     *
     * @param view root view
     * @return whether the detail screen was opened
     */
    @Override
    public boolean onLongClick(View view) {
      view.getId();
      // Returning false leaves the long press unconsumed when the row has no position.
      if (this.getAdapterPosition() == RecyclerView.NO_POSITION) return false;
      Message message = messages.get(this.getAdapterPosition());

      // ringing and date changed items have no detail screen
      if (message.type == 6 || message.type == 7) return false;

      // conversationId is passed along with this message's id and the reader ids.
      MessageDetailFragment detailFragment = MessageDetailFragment.newInstance(conversationId, message.messageId, readerIds);

      // The row view is handed over as the shared element for the transition into the detail
      // screen.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        ((MainActivity) view.getContext()).showFragment(detailFragment, 3, new View[]{view});
      } else {
        ((MainActivity) view.getContext()).showFragment(detailFragment);
      }
      // Returning true marks the long press as consumed, so it is not also taken as a click.
      return true;
    }
  }


  /**
   * DiffUtil callback comparing an old and a new message list
   */
  public static class MessageDiffCallback extends DiffUtil.Callback {

    /**
     * The lists are held by reference and only read, so they must not change while the diff runs.
     */
    private final List<Message> oldList;
    private final List<Message> newList;


    public MessageDiffCallback(List<Message> oldList, List<Message> newList) {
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
      Message oldMessage = oldList.get(oldItemPosition);
      Message newMessage = newList.get(newItemPosition);
      // Messages with the same id are treated as the same row, so a changed message is updated in
      // place and not removed and inserted.
      return oldMessage.messageId == newMessage.messageId;
    }


    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
      Message oldMessage = oldList.get(oldItemPosition);
      Message newMessage = newList.get(newItemPosition);
      // Only these three are compared, so a pair that differs only in other fields counts as
      // unchanged and its row is not bound again.
      return oldMessage.messageId == newMessage.messageId && // same messageId
          oldMessage.pending == newMessage.pending && // same pending flag
          oldMessage.hasSameStatuses(newMessage); // same statuses
    }
  }
}
