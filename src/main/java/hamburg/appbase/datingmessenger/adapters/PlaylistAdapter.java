package hamburg.appbase.datingmessenger.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.model.AudioItem;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for playlist rows. All rows use one layout, and its resource id serves as the view type.
 */
public class PlaylistAdapter extends RecyclerView.Adapter {

  private final ArrayList<AudioItem> playlistItems;
  private PlaylistListener itemListener;
  private boolean hideDownloads = false;


  /**
   * The list is kept as given, not copied, so changes to it need a notify call or a diff update.
   */
  public PlaylistAdapter(ArrayList<AudioItem> foodItems) {
    this.playlistItems = foodItems;
  }


  public void setItemListener(PlaylistListener menuItemListener) {
    this.itemListener = menuItemListener;
  }


  @Override
  public int getItemCount() {
    return playlistItems.size();
  }


  @Override
  public int getItemViewType(int position) {
    return R.layout.list_item_playlist;
  }


  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    PlaylistViewHolder playlistViewHolder = (PlaylistViewHolder) holder;
    AudioItem audioItem = playlistItems.get(position);

    String pictureUrl = audioItem.thumbnailUrl.isEmpty() ? "null" : audioItem.thumbnailUrl;
    playlistViewHolder.cardImage.loadUrl(pictureUrl);
    playlistViewHolder.titleText.setText(audioItem.getTitle());
    // playing drives the pause icon and preparing drives the loader. The diff callback compares these
    // flags along with the rest of what the row shows.
    playlistViewHolder.pauseButton.setVisibility(audioItem.playing ? View.VISIBLE : View.GONE);
    playlistViewHolder.loader.setVisibility(audioItem.preparing ? View.VISIBLE : View.GONE);
    // The download icon is shown only when downloads are not hidden for the whole list and the
    // item is not in the user's own playlist yet.
    playlistViewHolder.downloadButton.setVisibility((!hideDownloads && !audioItem.inOwnPlaylist) ? View.VISIBLE : View.GONE);
    playlistViewHolder.privateListIcon.setVisibility(!audioItem.isPrivate() ? View.GONE : View.VISIBLE);

  }


  /**
   * This setting affects every row, so the whole list is rebound.
   */
  public void setHideDownloads(boolean hideDownloads) {
    this.hideDownloads = hideDownloads;
    this.notifyDataSetChanged();
  }


  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
    return new PlaylistViewHolder(itemView);

  }


  /**
   * view holder template with click listeners
   */
  class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final PictureView cardImage;
    private final CustomFontTextView titleText;
    private final ImageView pauseButton;
    private final ProgressBar loader;
    private final ImageView downloadButton;
    private final ImageView privateListIcon;
    private final View foreground;
    private final View background;


    public PlaylistViewHolder(View itemView) {
      super(itemView);

      cardImage = itemView.findViewById(R.id.card_image);
      titleText = itemView.findViewById(R.id.title);
      pauseButton = itemView.findViewById(R.id.pause);
      loader = itemView.findViewById(R.id.loader);
      downloadButton = itemView.findViewById(R.id.download);
      privateListIcon = itemView.findViewById(R.id.privateList);
      foreground = itemView.findViewById(R.id.forground);
      background = itemView.findViewById(R.id.background);
      itemView.setOnClickListener(this);
      downloadButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {

      // Clicks are ignored until a listener is set, and on a row without an adapter position
      // (being removed, or not laid out again since the data changed).
      if (PlaylistAdapter.this.itemListener == null || getAdapterPosition() == RecyclerView.NO_POSITION) return;

      // A download click hands over the item itself, while any other click passes only the
      // position.
      if (v.getId() == R.id.download) {
        AudioItem audioItem = playlistItems.get(this.getAdapterPosition());
        PlaylistAdapter.this.itemListener.onDownloadClick(audioItem);
      } else
        PlaylistAdapter.this.itemListener.onItemClick(this.getAdapterPosition());

    }

  }


  /**
   * interface for item listener with callback methods
   */
  public interface PlaylistListener {

    /**
     * called on click
     *
     * @param itemIndex Position in data set
     */
    void onItemClick(int itemIndex);


    /**
     * called on download icon click
     *
     * @param audioItem Audio item
     */
    void onDownloadClick(AudioItem audioItem);

  }


  public static class PlaylistDiffCallback extends DiffUtil.Callback {

    private final List<AudioItem> oldList;
    private final List<AudioItem> newList;


    public PlaylistDiffCallback(List<AudioItem> oldList, List<AudioItem> newList) {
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


    /**
     * Rows are matched by itemId.
     */
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
      AudioItem oldAudioItem = oldList.get(oldItemPosition);
      AudioItem newAudioItem = newList.get(newItemPosition);

      return oldAudioItem.itemId == newAudioItem.itemId;
    }


    /**
     * Compares everything a row shows: the flags that drive its icons, the private flag, the title
     * and the thumbnail.
     */
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {

      AudioItem oldAudioItem = oldList.get(oldItemPosition);
      AudioItem newAudioItem = newList.get(newItemPosition);

      return oldAudioItem.itemId == newAudioItem.itemId &&
          newAudioItem.preparing == oldAudioItem.preparing &&
          newAudioItem.playing == oldAudioItem.playing &&
          oldAudioItem.inOwnPlaylist == newAudioItem.inOwnPlaylist &&
          oldAudioItem.isPrivate() == newAudioItem.isPrivate() &&
          oldAudioItem.getTitle().equals(newAudioItem.getTitle()) &&
          java.util.Objects.equals(oldAudioItem.thumbnailUrl, newAudioItem.thumbnailUrl);
    }

  }

}
