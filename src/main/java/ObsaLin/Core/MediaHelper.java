/*
 * Reads media attributes into a DictionaryExtend: audioAttr opens the file as a sound clip to
 * measure it, and getAttr passes the path to FileExtend.GetAttr.
 */
package ObsaLin.Core;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * 媒体文件类
 */
public class MediaHelper {
    public static String path(){
        return null;
    }
    public static DictionaryExtend audioAttr(File file){
        DictionaryExtend dict = new DictionaryExtend();
        //load the file to an AudioInputStream:
        try (AudioInputStream ais = AudioSystem.getAudioInputStream(file); Clip clip = AudioSystem.getClip()) {
            // The length is stored in milliseconds (microseconds / 1000, so 2,500,000 gives 2500);
            // any exception is caught and its message stored under error.
            clip.open(ais);
            //get the time length of the WAV File
            dict.keyvalue("time", clip.getMicrosecondLength() / 1000L);

        } catch (Exception ex) {
            dict.keyvalue("error", ex.getMessage());
        }
        return dict;
    }
    public static DictionaryExtend getAttr(String path){
        return FileExtend.GetAttr(path);
    }
}
