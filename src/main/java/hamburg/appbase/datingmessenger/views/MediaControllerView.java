/*
 * A playback-control strip that mirrors a shared ExoAudioPlayer instance and sends the user's
 * button, tap and seek input back to it. The player's PlaybackListener callbacks switch the strip
 * between three placements: the full controller, a small draggable thumbnail (the mini
 * controller), or both slid off to the right. Either view is moved by setting its translationX to
 * its own width. A Timer ticks once a second and posts to the UI thread to refresh the elapsed
 * time, remaining time and seek bar. viewState records the current placement, so later callbacks
 * keep the mini view when it was chosen, and it is saved and restored with the view state.
 */
package hamburg.appbase.datingmessenger.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.helper.ExoAudioPlayer;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.AudioItem;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.CustomIconButton;
import hamburg.appbase.lib.androidutilities.DateTimeUtils;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.Timer;
import java.util.TimerTask;

public class MediaControllerView extends LinearLayout implements View.OnClickListener
		, SeekBar.OnSeekBarChangeListener, ExoAudioPlayer.PlaybackListener {

	/*
	*
	*  PlaybackListener
	*
	* */
	@Override
	public void onPlaybackStopped() {
		// The first stop passes hiddenInstantly while it is still false, so the hide is instant
		// and hideController sets the flag; every later stop passes true and the hide is animated.
		logDebug("setStateStop");
		setTitle("");
		playing = false;
		playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mc_play_arrow_black));
		if (controllerVisible)
			hideController(hiddenInstantly);
		loadingIndicator.setVisibility(View.GONE);
	}

	/**
	 * While loading, the controls become INVISIBLE, not GONE, so they keep their layout space
	 * while the spinner shows in their place.
	 */
	@Override
	public void onPlayStateChanged(Boolean loading, AudioItem audioItem) {

		loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
		playPauseButton.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		skipPrevButton.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		skipNextButton.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		titleView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		timeLeftView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		timePlayedView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		progressBar.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);

		// Any state other than mini, including the initial 0 and hidden, brings back the full
		// controller without animation.
		if (viewState != VIEW_STATE_MINI) {
			showController(false);
		} else {
			showMiniController();
		}
	}

	@Override
	public void onTrackStarted(AudioItem audioItem) {
		logDebug("setState", "onPlayerStatePlay");
		// The thumbnail URL must be non-null, because setMiniControllerImage calls isEmpty on it.
		this.currentItem = audioItem;
		setMiniControllerImage(audioItem.thumbnailUrl);
		playing = true;
		// Each call schedules another refresh task, since any earlier task cancels itself once
		// playback stops.
		startProgressUpdates();
		playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mc_pause_black));
		setTitle(audioItem.title);
		loadingIndicator.setVisibility(View.GONE);
		playPauseButton.setVisibility(View.VISIBLE);
		skipPrevButton.setVisibility(View.VISIBLE);
		skipNextButton.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
		timeLeftView.setVisibility(View.VISIBLE);
		timePlayedView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		if (viewState != VIEW_STATE_MINI) {
			showController(false);
		} else {
			showMiniController();
		}
	}

	@Override
	public void onTrackStopped(AudioItem audioItem) {
		logDebug("setState", "onPlayerStatePause");
		// The refresh task stops itself on its next tick because the player no longer reports
		// playing.
		playing = false;
		playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mc_play_arrow_black));
		loadingIndicator.setVisibility(View.GONE);
	}

	CustomIconButton playPauseButton;
	CustomIconButton stopButton;
	CustomIconButton skipNextButton;
	CustomIconButton skipPrevButton;
	CustomIconButton hideButton;
	private PictureView miniController;
	View controllerView;
	CustomFontTextView titleView;
	CustomFontTextView timePlayedView;
	CustomFontTextView timeLeftView;
	private SeekBar progressBar;
	private Timer timer;
	private String title = "";
	boolean playing = false;
	/**
	 * Set false by a drag move on the mini controller and set true again when a gesture ends as a
	 * drag.
	 */
	boolean notDragging = true;
	boolean controllerVisible = true;
	private boolean hiddenInstantly = false;
	private Context context;
	private ProgressBar loadingIndicator;
	private AudioItem currentItem;
	/**
	 * Starts at 0, which matches none of the VIEW_STATE constants, and is handled like the normal
	 * and hidden states.
	 */
	private int viewState = 0;
	private static final int VIEW_STATE_MINI = 1;
	private static final int VIEW_STATE_NORMAL = 2;
	private static final int VIEW_STATE_HIDDEN = 3;

	public MediaControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		// Inflates into this LinearLayout and finds every child view; no listener call may run
		// before these fields are set.
		View root = inflate(context, R.layout.media_controller_view, this);
		playPauseButton = root.findViewById(R.id.play_pause);
		stopButton = root.findViewById(R.id.stop);
		skipNextButton = root.findViewById(R.id.skip_to_next);
		skipPrevButton = root.findViewById(R.id.skip_to_prev);
		miniController = root.findViewById(R.id.mini_controller);
		hideButton = root.findViewById(R.id.hide);
		controllerView = root.findViewById(R.id.controller);
		titleView = root.findViewById(R.id.title);
		loadingIndicator = root.findViewById(R.id.loader);
		timeLeftView = root.findViewById(R.id.time_left);
		timePlayedView = root.findViewById(R.id.time_played);
		progressBar = root.findViewById(R.id.audio_progress);
		progressBar.setOnSeekBarChangeListener(this);


		timeLeftView.setAnimatedClickListener(this, R.anim.buttonanimation);
		timePlayedView.setAnimatedClickListener(this, R.anim.buttonanimation);
		playPauseButton.setAnimatedClickListener(this, R.anim.buttonanimation);
		stopButton.setAnimatedClickListener(this, R.anim.buttonanimation);
		skipNextButton.setAnimatedClickListener(this, R.anim.buttonanimation);
		skipPrevButton.setAnimatedClickListener(this, R.anim.buttonanimation);
		titleView.setAnimatedClickListener(this, R.anim.buttonanimation);
		miniController.setAnimatedClickListener(this, R.anim.buttonanimation);
		hideButton.setOnClickListener(this);

		// Registration with the player waits for a layout that gives the mini controller a
		// non-zero width, because the show and hide methods slide views by their widths; the
		// listener stays attached until such a layout happens.
		miniController.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (miniController.getWidth() == 0) return;   // laid out inside a hidden (GONE) screen
				miniController.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				ExoAudioPlayer.INSTANCE.addListener(MediaControllerView.this);
			}
		});
		this.context = context;
		startProgressUpdates();

		//Set drag touch for mini controller
		Display display = ((MainActivity) getContext()).getWindowManager().getDefaultDisplay();
		// Captured once, so the drag limits below use the screen height from the time of creation.
		final int screenHeight = display.getHeight();

		miniController.setOnTouchListener(new OnTouchListener() {
			private float downY = 0f;

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) miniController.getLayoutParams();

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downY = event.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						notDragging = false;
						logDebug("MotionEvent", "ACTION_MOVE");
						// The raw Y is clamped to screenHeight - 400 and then shifted up by 400 to
						// give the top margin; with a height of 2000, a touch at 1900 gives a
						// margin of 1200 and a touch at 300 gives -100.
						int yPos = (int) event.getRawY();
						if (yPos > screenHeight - 400)
							yPos = screenHeight - 400;
						yPos -= 400;
						layoutParams.topMargin = yPos;
						miniController.setLayoutParams(layoutParams);
						break;
					case MotionEvent.ACTION_UP:
						logDebug("MotionEvent", "ACTION_UP");
						// A move of less than 50 pixels between down and up counts as a tap and
						// opens the full controller; a longer move leaves the thumbnail where it
						// was dropped.
						float yDiff = Math.abs(event.getRawY() - downY);

						if (yDiff < 50) {
							showController(true);
						} else {
							notDragging = true;
						}
						break;
				}
				return true;
			}
		});
	}

	/**
	 * The full controller slides to translationX 0 and the mini controller moves right by its own
	 * width, out of view.
	 */
	private void showController(boolean animate) {
		viewState = VIEW_STATE_NORMAL;
		controllerVisible = true;

		if (animate) {
			controllerView
					.animate()
					.translationX(0)
					.setInterpolator(new DecelerateInterpolator())
					.start();
			miniController
					.animate()
					.translationX(miniController.getWidth())
					.setInterpolator(new DecelerateInterpolator())
					.start();

		} else {

			controllerView.setTranslationX(0);
			miniController.setTranslationX(miniController.getWidth());
		}
	}

	/**
	 * The full controller slides right by its width while the thumbnail slides back to 0; this is
	 * always animated.
	 */
	private void showMiniController() {
		viewState = VIEW_STATE_MINI;
		controllerVisible = true;

		controllerView
				.animate()
				.translationX(controllerView.getWidth());
		miniController
				.animate()
				.translationX(0)
				.setInterpolator(new DecelerateInterpolator())
				.start();

	}

	/**
	 * Both views are pushed right by their own widths, so the strip stays in the layout but shows
	 * nothing.
	 */
	private void hideController(boolean animate) {
		viewState = VIEW_STATE_HIDDEN;
		controllerVisible = false;

		if (animate) {
			controllerView
					.animate()
					.translationX(controllerView.getWidth());
			miniController
					.animate()
					.translationX(miniController.getWidth())
					.setInterpolator(new DecelerateInterpolator())
					.start();
		} else {
			hiddenInstantly = true;
			controllerView.setTranslationX(controllerView.getWidth());
			miniController.setTranslationX(miniController.getWidth());
		}
	}

	private static void logDebug(Object... message) {
		AppConfig.logEvent("MediaControllerView", message);
	}

	////////////////////////////////// Progress stuff

	private void startProgressUpdates() {
		// onDetachedFromWindow sets the timer to null, so the next call here makes a new one.
		if (timer == null) {
			timer = new Timer();
		}

		// The task runs on the Timer's background thread with no initial delay and then every 1000
		// ms.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Views may only be changed on the UI thread, so the work is posted through one of
				// the views.
				timeLeftView.post(new Runnable() {
					@Override
					public void run() {

						if (ExoAudioPlayer.INSTANCE.isPlaying()) {
							timePlayedView.setText(DateTimeUtils.formatMillisOrDate(
									ExoAudioPlayer.INSTANCE.getCurrentPosition(),
									context.getString(R.string.date_format_mm_ss)));


							timeLeftView.setText(DateTimeUtils.formatMillisOrDate(
									ExoAudioPlayer.INSTANCE.getRemaining(),
									context.getString(R.string.date_format_mm_ss)));
							// The seek bar works in the player's position units: its max is the
							// duration and its progress is the current position, which
							// onProgressChanged passes back unchanged to seekTo.
							progressBar.setMax(ExoAudioPlayer.INSTANCE.getDuration());
							progressBar.setProgress(ExoAudioPlayer.INSTANCE.getCurrentPosition());
						} else {
							// This cancels the enclosing TimerTask, not the Timer, so only this
							// refresh schedule ends and the Timer can take new tasks.
							cancel();
						}
					}
				});
			}
		}, 0, 1000);
	}

	public void setTitle(String title) {
		this.title = title;
		// The text is replaced only when it differs, and the view is always kept selected, which a
		// TextView needs for marquee scrolling.
		if (!titleView.getText().equals(this.title))
			titleView.setText(this.title);
		titleView.setSelected(true);
	}

	@Override
	protected void onAttachedToWindow() {
		logDebug("onAttachedToWindow");
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		logDebug("onDetachedFromWindow");
		// Unregisters from the player before the timer is torn down, so no further callbacks reach
		// this detached view.
		ExoAudioPlayer.INSTANCE.removeListener(this);
		// Ends the progress timer's thread, which would otherwise keep this view and its context;
		// startProgressUpdates makes a new timer.
		timer.cancel();
		timer = null;
		super.onDetachedFromWindow();
	}

	@Override
	public void onClick(View v) {


		switch (v.getId()) {
			case R.id.hide:
				logDebug("hide");
				showMiniController();
				break;

			case R.id.play_pause:
				logDebug("play_pause");
				// Pause or resume is chosen from the playing flag; the icon swap comes later
				// through the player callbacks, not from here.
				if (playing) {
					ExoAudioPlayer.INSTANCE.pause();
				} else {
					currentItem = ExoAudioPlayer.INSTANCE.resume();
				}
				break;
			case R.id.stop:
				logDebug("onPlayerStateStop");
				ExoAudioPlayer.INSTANCE.stop();
				break;
			case R.id.skip_to_next:
				logDebug("skip_to_next");
				ExoAudioPlayer.INSTANCE.next();
				break;

			case R.id.skip_to_prev:
				logDebug("skip_to_prev");
				ExoAudioPlayer.INSTANCE.previous();
				break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// setProgress calls from the refresh task also arrive here, so only user drags seek;
		// otherwise every tick would seek.
		if (!fromUser)
			return;

		ExoAudioPlayer.INSTANCE.seekTo(progress);
	}

	@Override
	protected Parcelable onSaveInstanceState() {

		// The superclass state is wrapped in a Bundle next to viewState, and
		// onRestoreInstanceState unwraps it before passing it on.
		Bundle bundle = new Bundle();
		bundle.putParcelable("superState", super.onSaveInstanceState());
		bundle.putInt("state", viewState);

		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {

		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// The restored state takes effect at the next player callback, which uses it to choose
			// between the mini and full controller.
			viewState = bundle.getInt("state");
			state = bundle.getParcelable("superState");
		}
		super.onRestoreInstanceState(state);
	}

	public void setMiniControllerImage(String imageUrl) {

		logDebug("miniControllerImage", imageUrl);
		// An empty URL is passed as the literal string "null", with ic_audio as the fallback
		// drawable.
		miniController.loadUrl(imageUrl.isEmpty() ? "null" : imageUrl, R.drawable.ic_audio);
	}
}
