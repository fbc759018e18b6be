import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the sounds /<id>.mid through MMAPI players, one player per sound id, at the volume of the
 * chosen volume level.
 */
public final class Sound {
    public static boolean musicOn;
    /**
     * Index into volumes: 0 is silent and the last entry the loudest.
     */
    public static int volumeLevel;
    public static final int[] volumes = {0, 30, 60, 100};
    public static Player[] players = new Player[10];
    /**
     * True while at least one player is running; GameLoop.pauseGame waits for it to turn false.
     */
    public static boolean playing;

    private Sound() {
    }

    public static void init() {
        release();
    }

    /**
     * Starts sound id from the start position n (microseconds) when music is on.
     */
    public static void playMusic(byte id, int n) {
        if (!musicOn) {
            return;
        }

        try {
            Player player = Manager.createPlayer(Sound.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
            player.realize();
            player.prefetch();
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");

            if (volume != null) {
                volume.setLevel(volumes[volumeLevel]);
            }

            player.setMediaTime(n);
            player.start();
            players[id] = player;
            playing = true;
        } catch (Exception e) {
        }
    }

    /**
     * Stops and releases every player.
     */
    public static void release() {
        stop();

        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }

    public static void stop() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }

        playing = false;
    }

    /**
     * Frees the players that have finished and keeps playing true while one still runs.
     */
    public static void update() {
        playing = false;

        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                if (players[i].getState() == Player.STARTED) {
                    playing = true;
                } else {
                    players[i].close();
                    players[i] = null;
                }
            }
        }
    }
}
