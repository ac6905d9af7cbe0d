/*
 * Turns LibVLC player events into MooviEventListener notifications and keeps three timers. A
 * 10-second loading timeout starts on MediaChanged and is cancelled when playback begins. A
 * 2-second freeze timer is restarted on each time change and re-sends the last time if none
 * follows. A 500 ms aspect timer applies the current aspect after video output appears. Playback
 * start (Vout, or time moving again after buffering or a freeze) runs processAfterPlayActions,
 * which refreshes the player's audio tracks on the UI thread. setMooviPlayer must be called before
 * events arrive.
 */
package ru.seltalin.multiportal.players;

import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.MediaPlayer;

import ru.seltalin.multiportal.MainActivity;

class MooviVlcPlayerEventListener extends MooviEventListener implements MediaPlayer.EventListener {
    /**
     * This holds the last reported time in milliseconds, where 0 means none yet. While it is 0,
     * freeze detection and the freeze timer are off.
     */
    private long oldChangedTime = 0L;
    private Timer aspectTimeout;
    private Timer loadingTimeout;
    private Timer freezeTimeout;
    /**
     * This is set when the same time is reported twice, and cleared once time moves again.
     */
    private boolean videoFreezed = false;

    private MooviVlcPlayer mPlayer;

    public void setMooviPlayer(MooviVlcPlayer player) {
        mPlayer = player;
    }

    /**
     * Clearing the player first makes a pending after-play or aspect task skip its work.
     */
    public void release() {
        setMooviPlayer(null);
        resetLoadingTimer();
        resetAspectTimer();
        resetFreezeTimer();
    }

    /**
     * Cancelling a Timer drops its pending task, and clearing the field lets the next schedule
     * start fresh.
     */
    public void resetLoadingTimer() {
        if (loadingTimeout != null) {
            loadingTimeout.cancel();
        }
        loadingTimeout = null;
    }

    public void resetAspectTimer() {
        if (aspectTimeout != null) {
            aspectTimeout.cancel();
        }
        aspectTimeout = null;
    }

    public void resetFreezeTimer() {
        if (freezeTimeout != null) {
            makeLog("Clear freeze timeout");
            freezeTimeout.cancel();
        }
        freezeTimeout = null;
    }

    private void processAfterPlayActions() {
        sendPlayingBegin();
        // Cancelling here stops the 10-second timeout from reporting an error once playback has
        // begun.
        resetLoadingTimer();
          mContext.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  if (mPlayer == null) return;
                  mPlayer.prepareAudioTracks();
                  sendTracksChanged();
                  // Any earlier aspect task is replaced, so repeated playback starts apply the
                  // aspect only once, 500 ms after the latest.
                  resetAspectTimer();
                  aspectTimeout = new Timer();
                  aspectTimeout.schedule(new TimerTask() {
                      @Override
                      public void run() {
                          try {
                              if (mPlayer != null)
                                  mPlayer.setVideoAspect(MainActivity.currentAspect);
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                      }
                  }, 500);
              }
          });
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        try {
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    // The flag comes from the base class, so repeated Buffering events send only
                    // one buffering notification.
                    if (!bufferingInProgress) {
                        sendBufferingBegin();
                    }
                    break;
                case MediaPlayer.Event.Vout:
                    // The appearance of video output is treated as the start of playback.
                    processAfterPlayActions();
                    break;
                case MediaPlayer.Event.EncounteredError:
                    sendPlayerError("Vlc error");
                    resetFreezeTimer();
                    break;
                case MediaPlayer.Event.EndReached:
                    sendEndOfVideo();
                    break;
                case MediaPlayer.Event.MediaChanged:
                    // Each media change restarts the countdown. The error is sent after 10 s
                    // unless processAfterPlayActions cancels it first.
                    resetLoadingTimer();
                    loadingTimeout = new Timer();
                    loadingTimeout.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        sendPlayerError("Timeout error: video was not loaded in 10 sec.");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }
                    }, 10000);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    // For example, times 5000, 5000 and then 5400 first mark a freeze and start
                    // buffering, and then resume playback through the branch below.
                    sendTimeChanged(event.getTimeChanged());
                    // Playback resumed after buffering or a freeze
                    if (bufferingInProgress && oldChangedTime != 0 && oldChangedTime != event.getTimeChanged() ||
                            videoFreezed && oldChangedTime != event.getTimeChanged()) {
                        videoFreezed = false;
                        processAfterPlayActions();
                    }
                    // Same time reported twice: video is frozen
                    if (event.getTimeChanged() != 0 && oldChangedTime == event.getTimeChanged()) {
                        videoFreezed = true;
                        makeLog("Moovi detected video freezing: event.getTimeChanged() = " + event.getTimeChanged() + "; oldChangedTime = " + oldChangedTime);
                        if (!bufferingInProgress) {
                            sendBufferingBegin();
                        }
                    }
                    // The freeze timer is restarted on every time change and never scheduled for
                    // the first one. Its task reads oldChangedTime when it runs, which by then
                    // holds this event's time.
                    resetFreezeTimer();
                    if (oldChangedTime != 0) {
                        makeLog("Schedule freeze timeout in 2 sec");
                        freezeTimeout = new Timer();
                        freezeTimeout.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            sendTimeChanged(oldChangedTime);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                        }, 2000);
                    }
                    // This is updated last, so the checks above compare against the previous
                    // event.
                    oldChangedTime = event.getTimeChanged();
                    break;
                case MediaPlayer.Event.Playing:
                case MediaPlayer.Event.Paused:
                case MediaPlayer.Event.Stopped:
                case MediaPlayer.Event.PositionChanged:
                    // These events need no action.
                    break;
                default:
                    makeLog("Vlc event catched: " + event.type);
            }
        } catch (Exception e) {
            // Exceptions are caught so that none escapes into LibVLC's event callback.
            e.printStackTrace();
        }
    }

}
