/*
 * Plays looping music tracks through the media API and keeps at most one Player at a time. load
 * records the resource names and their matching MIME types and must come first. play loads the
 * track for an id when it differs from the one held, sets its volume, rewinds it and starts it
 * looping; stop halts it. currentIndex tracks which track the Player holds and playingIndex tracks
 * the last one started. Nothing runs while loaded or enabled is false.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * 负责音乐播放
 */
public final class SoundPlayer implements PlayerListener {
    private Player player;				//播放器
    private String[] resourceNames;		//音乐的名称数组
    private String[] mimeTypes;			//音乐的格式数组
    private boolean loaded;				//是否已经加载
    private int currentIndex = -1;		//已加载音乐的序号
    private int playingIndex = -1;		//正在播放音乐的序号
    private boolean enabled = true;		//是否激活
    private int volume = 70;				//音量

    /**
     * Bit n is set when track n starts and cleared when stop halts the track at playingIndex.
     */
    private long playingMask;		//音乐播放的控制码

    /** Creates a new instance of SoundPlayer */
    public SoundPlayer() {
    }

	/** 装载声音的方法
	 * @param resNames 装载声音的数组
	 * @param mimeType 声音数组对应的音乐类型
	 */
    public final void load(String[] resNames, String[] mimeType ) {
        // Names and types are paired by index, so null or mismatched arrays are ignored and any
        // earlier list stays in place.
        if( resNames == null || mimeType == null || resNames.length != mimeType.length ) return ;
        resourceNames = new String[resNames.length] ;
        System.arraycopy(resNames, 0, resourceNames, 0, resNames.length) ;
        mimeTypes = new String[mimeType.length] ;
        System.arraycopy(mimeType, 0, mimeTypes, 0, mimeType.length) ;
        loaded = true ;
    }

    /**
     * 播放方法
     */
    public final void play(int id , boolean sound) {
        if( !loaded || !enabled ) return ;
        try{
            // Asking for the track that is already running does nothing, so the track is not
            // restarted from its beginning.
            if (id == playingIndex && (playingIndex != -1)
                    && ((player != null) && player.getState() == Player.STARTED)) {
                return;
            }

            stop();

            // A reload happens only when no Player exists or when the id matches neither the
            // loaded track nor the last started one; otherwise the held Player is rewound and
            // reused.
            if( ( player == null ) || (id != playingIndex && id != currentIndex ) )
                loadMusic(id);
            ((VolumeControl) ((Controllable) player).getControl(
                          "VolumeControl")).setLevel(70);
            VolumeControl control = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            control.setLevel(this.volume);

            playingMask |= (1<<id);

            // A loop count of 255 repeats the track that many times rather than playing it once.
            player.setLoopCount(255);
            player.setMediaTime(0L);

            // The loop below busy-waits on the state, so playingIndex is set only once playback
            // has begun; any exception skips that update.
            player.start() ;
            while( player.getState() != Player.STARTED ) Thread.yield() ;
            playingIndex = id ;
        }
        catch( final Exception ex ) {
        }
    }

    /**加载音乐*/
    private void loadMusic(int id) {
        if (loaded && ((id >= 0) && (id <= resourceNames.length))) {
            Player p = null;
            try {
                try {
                    // The old Player is stopped and closed first, so only one Player holds the
                    // media resources.
                    this.stop();
                    if (player != null) {
                        player.close();
                        player = null;
                    }
                }
                catch (Exception ex) {}
                InputStream is = null;
                String res = resourceNames[id];
                // Resource paths are made absolute; for example, music.mid becomes /music.mid.
                if (!res.startsWith("/")) {
                    res = "/" + res;
                }

                is = new ByteArrayInputStream(PackageLoader.loadFile(res));
                p = Manager.createPlayer(is, mimeTypes[id]);
                // realize and prefetch are each followed by yield loops until that state is
                // reached, so the Player is ready to start by the time it is stored.
                p.realize();
                while (p.getState() != Player.REALIZED) {
                    Thread.yield();
                }
                p.prefetch();
                while (p.getState() != Player.PREFETCHED) {
                    Thread.yield();
                }
                p.addPlayerListener(this);
                is.close();
                player = p;
                currentIndex = id;
            }
            catch (Exception ex) {
                // On failure, the half-built Player is closed and never stored, and currentIndex
                // keeps its old value.
                if (p != null) {
                    p.close();
                }
            }
        }
    }
	/** 音乐的停止方法*/
    public final void stop() {
        if( !loaded || !enabled ) return ;
        try{
            if(player != null && player.getState() == Player.STARTED){
                player.stop() ;
                // Only the bit of the last started track is cleared.
                playingMask &= ~(1<<playingIndex);
            }
        }
        catch( final Exception e ) {}
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }


    public final int getPlayingIndex(){
        return playingIndex ;
    }
}
