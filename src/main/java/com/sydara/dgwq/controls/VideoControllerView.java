/*
 * Overlays a playback control bar on the bottom of an anchor view and drives a player only through
 * the MediaPlayerControl interface. setMediaPlayer and setAnchorView must both be called before
 * show() does anything. setAnchorView inflates the bar and wires the buttons and seek bar. Every
 * show() refreshes the button states, restarts the mShowProgress loop and re-arms mFadeOut.
 * mShowing and mDragging are shared by these runnables and the seek listener, which decide between
 * them whether the bar is attached and whether progress updates run.
 */
package com.sydara.dgwq.controls;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydara.dgwq.R;

import java.util.Locale;

/**
 * The video control bar, laid over the bottom of the anchor view (the video frame) by show(), with
 * play/pause, rewind, fast forward, a seek bar, the played and total times and a full-screen
 * button; it hides itself 3 s after the last show(). It drives the player through MediaPlayerControl.
 */
public class VideoControllerView extends FrameLayout {
	/**
	 * Milliseconds before the bar hides after the last show().
	 */
	private static final int TIMEOUT = 3000;
	private MediaPlayerControl mPlayer;
	private ViewGroup mAnchor;
	private SeekBar mProgress;
	private TextView mCurrentTime;
	private TextView mEndTime;
	private ImageButton mPauseButton;
	private ImageButton mRewButton;
	private ImageButton mFfwdButton;
	private Button mFullscreenButton;
	private boolean mShowing = false;
	private boolean mDragging = false;
	/**
	 * Runs mFadeOut and mShowProgress on the thread that created the view.
	 */
	private Handler mHandler = new Handler();

	public interface MediaPlayerControl {
		void start();
		void pause();
		int getDuration();
		int getCurrentPosition();
		void seekTo(int pos);
		boolean isPlaying();
		int getBufferPercentage();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
		boolean isFullScreen();
		void toggleFullScreen();
	}

	public VideoControllerView(Context context) {
		super(context);
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
	}

	/**
	 * 控制条显示在该view的底部
	 */
	public void setAnchorView(ViewGroup view) {
		mAnchor = view;
		// Rebuilt on every call, so the button fields always refer to the latest layout.
		removeAllViews();
		View root = LayoutInflater.from(getContext()).inflate(R.layout.media_controller, this, false);
		addView(root);
		mPauseButton = (ImageButton) root.findViewById(R.id.pause);
		mRewButton = (ImageButton) root.findViewById(R.id.rew);
		mFfwdButton = (ImageButton) root.findViewById(R.id.ffwd);
		mFullscreenButton = (Button) root.findViewById(R.id.fullscreen);
		mProgress = (SeekBar) root.findViewById(R.id.mediacontroller_progress);
		mCurrentTime = (TextView) root.findViewById(R.id.time_current);
		mEndTime = (TextView) root.findViewById(R.id.time);
		// The seek bar runs 0..1000, in thousandths of the duration.
		mProgress.setMax(1000);
		mPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer.isPlaying())
					mPlayer.pause();
				else
					mPlayer.start();
				show();
			}
		});
		mRewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps back 5 s, never below 0.
				mPlayer.seekTo(Math.max(0, mPlayer.getCurrentPosition() - 5000));
				show();
			}
		});
		mFfwdButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps ahead 15 s, capped at the duration.
				mPlayer.seekTo(Math.min(mPlayer.getDuration(), mPlayer.getCurrentPosition() + 15000));
				show();
			}
		});
		mFullscreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlayer.toggleFullScreen();
				show();
			}
		});
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				// 拖动时不自动隐藏,也不刷新进度
				mDragging = true;
				// Both callbacks are stopped so neither a timeout nor a progress tick interferes
				// with the thumb.
				mHandler.removeCallbacks(mFadeOut);
				mHandler.removeCallbacks(mShowProgress);
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (!fromUser)
					return;
				// Long math avoids int overflow, since a 2-hour duration of 7,200,000 ms times
				// 1000 exceeds an int. Example: a duration of 200000 with progress 250 seeks to
				// 50000.
				int pos = (int) ((long) mPlayer.getDuration() * progress / 1000);
				mPlayer.seekTo(pos);
				mCurrentTime.setText(stringForTime(pos));
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				mDragging = false;
				// Restarts the progress loop and the 3 s timer that onStartTrackingTouch stopped.
				show();
			}
		});
	}

	/**
	 * 显示控制条, 3秒后自动隐藏
	 */
	public void show() {
		// 视频还没准备好
		if (mAnchor == null || mPlayer == null)
			return;
		// Attaches itself to the anchor only once. The gravity in these FrameLayout params places
		// the bar at the bottom when the anchor is a FrameLayout.
		if (!mShowing) {
			mAnchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			mShowing = true;
		}
		mPauseButton.setEnabled(mPlayer.canPause());
		mRewButton.setEnabled(mPlayer.canSeekBackward());
		mFfwdButton.setEnabled(mPlayer.canSeekForward());
		mPauseButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
		mFullscreenButton.setText(mPlayer.isFullScreen() ? "退出全屏" : "全屏");
		// Removing before posting leaves one queued copy of each runnable, so repeated show()
		// calls restart the timeout instead of stacking.
		mHandler.removeCallbacks(mShowProgress);
		mHandler.post(mShowProgress);
		mHandler.removeCallbacks(mFadeOut);
		mHandler.postDelayed(mFadeOut, TIMEOUT);
	}

	private Runnable mFadeOut = new Runnable() {
		@Override
		public void run() {
			if (mShowing) {
				mAnchor.removeView(VideoControllerView.this);
				mShowing = false;
			}
			// Stops the progress loop once the bar is gone.
			mHandler.removeCallbacks(mShowProgress);
		}
	};

	// 播放时每秒刷新一次进度和时间
	private Runnable mShowProgress = new Runnable() {
		@Override
		public void run() {
			// Dragging or being hidden ends the loop; show() starts it again.
			if (mDragging || !mShowing)
				return;
			int position = mPlayer.getCurrentPosition();
			int duration = mPlayer.getDuration();
			if (duration > 0)
				mProgress.setProgress((int) (1000L * position / duration));
			// The 0..100 buffer percentage is scaled to the 0..1000 bar.
			mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
			mCurrentTime.setText(stringForTime(position));
			mEndTime.setText(stringForTime(duration));
			// The next tick lands on the next whole second: at position 12300 it waits 700 ms. The
			// loop stops when playback stops.
			if (mPlayer.isPlaying())
				mHandler.postDelayed(this, 1000 - (position % 1000));
		}
	};

	private String stringForTime(int timeMs) {
		// Example: 3725000 ms gives 1:02:05, and 65000 gives 01:05.
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		if (hours > 0)
			return String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.CHINA, "%02d:%02d", minutes, seconds);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 点在控制条上时保持显示
		show();
		// Consumes the touch so it does not reach the view underneath.
		return true;
	}
}
