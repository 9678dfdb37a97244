// Stand-in for it.sauronsoftware.jave, which no registry serves: hands on to ws.schild:jave-core.
package it.sauronsoftware.jave;

import java.io.File;

import ws.schild.jave.EncoderException;
import ws.schild.jave.MultimediaObject;

public class Encoder {

    /**
     * Throws jave-core's EncoderException, unlike JAVE's own.
     */
    public MultimediaInfo getInfo(File source) throws EncoderException {
        return new MultimediaInfo(new MultimediaObject(source).getInfo());
    }
}
