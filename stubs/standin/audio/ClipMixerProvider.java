// Stand-in for an audio device, which these machines lack: a mixer whose only line is a Clip that
// plays nothing and reports the frame and microsecond length of the stream opened on it.
// Registered in META-INF/services so that AudioSystem.getClip() finds it.
package standin.audio;

import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class ClipMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Clip stand-in", "ObsaLin", "A clip without a device", "1.0") {
    };

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("unknown mixer " + info);
        }
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    return ((Line.Info) args[0]).getLineClass().isAssignableFrom(Clip.class);
                // Ignores the requested Line.Info and returns a new Clip even for a class
                // isLineSupported refuses, where a real Mixer throws IllegalArgumentException.
                case "getLine":
                    return clip();
                default:
                    return defaultValue(method.getReturnType());
            }
        });
    }

    private static Clip clip() {
        AudioInputStream[] opened = new AudioInputStream[1];
        // Nothing plays: start, loop and drain return at once and positions stay 0, and
        // open(format, data, offset, size) stores no stream, so the clip stays closed.
        return (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] {Clip.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "open":
                    opened[0] = args != null && args.length == 1 ? (AudioInputStream) args[0] : null;
                    return null;
                case "isOpen":
                    return opened[0] != null;
                case "close":
                    opened[0] = null;
                    return null;
                case "getFrameLength":
                    return (int) opened[0].getFrameLength();
                case "getMicrosecondLength":
                    return (long) (opened[0].getFrameLength() * 1000000.0 / opened[0].getFormat().getFrameRate());
                case "getFormat":
                    return opened[0].getFormat();
                default:
                    return defaultValue(method.getReturnType());
            }
        });
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        return type.isArray() ? java.lang.reflect.Array.newInstance(type.getComponentType(), 0) : null;
    }
}
