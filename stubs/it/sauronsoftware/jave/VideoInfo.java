// Stand-in for it.sauronsoftware.jave, which no registry serves: hands on to ws.schild:jave-core.
package it.sauronsoftware.jave;

import ws.schild.jave.info.VideoSize;

public class VideoInfo {

    private final ws.schild.jave.info.VideoInfo info;

    VideoInfo(ws.schild.jave.info.VideoInfo info) {
        this.info = info;
    }

    /**
     * Returns jave-core's VideoSize, not JAVE's own it.sauronsoftware.jave.VideoSize.
     */
    public VideoSize getSize() {
        return info.getSize();
    }

    public String getDecoder() {
        return info.getDecoder();
    }

    public float getFrameRate() {
        return info.getFrameRate();
    }

    public int getBitRate() {
        return info.getBitRate();
    }
}
