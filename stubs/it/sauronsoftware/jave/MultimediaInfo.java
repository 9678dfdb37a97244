// Stand-in for it.sauronsoftware.jave, which no registry serves: hands on to ws.schild:jave-core.
package it.sauronsoftware.jave;

public class MultimediaInfo {

    private final ws.schild.jave.info.MultimediaInfo info;

    MultimediaInfo(ws.schild.jave.info.MultimediaInfo info) {
        this.info = info;
    }

    public String getFormat() {
        return info.getFormat();
    }

    public long getDuration() {
        return info.getDuration();
    }

    public AudioInfo getAudio() {
        return info.getAudio() == null ? null : new AudioInfo(info.getAudio());
    }

    public VideoInfo getVideo() {
        return info.getVideo() == null ? null : new VideoInfo(info.getVideo());
    }
}
