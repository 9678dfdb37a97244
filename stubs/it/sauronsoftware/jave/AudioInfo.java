// Stand-in for it.sauronsoftware.jave, which no registry serves: hands on to ws.schild:jave-core.
package it.sauronsoftware.jave;

public class AudioInfo {

    private final ws.schild.jave.info.AudioInfo info;

    AudioInfo(ws.schild.jave.info.AudioInfo info) {
        this.info = info;
    }

    public String getDecoder() {
        return info.getDecoder();
    }

    public int getSamplingRate() {
        return info.getSamplingRate();
    }

    public int getChannels() {
        return info.getChannels();
    }

    public int getBitRate() {
        return info.getBitRate();
    }
}
