package ru.seltalin.multiportal.players;

import java.util.ArrayList;

import ru.seltalin.multiportal.AudioLanguage;

/**
 * A video player the portal drives through MooviJavaInterface. MainActivity holds one in mPlayer.
 */
public interface MooviPlayer {
    void init();
    void release();
    void play(String url);
    void stop();
    void pause();
    void resume();
    void setPosition(int position);
    int getCurrentPosition();
    void setVideoAspect(String aspect);
    ArrayList<AudioLanguage> getAudioTracks();
    void setAudioPid(String newAudioPid);
    String getId();
}
