// Stand-in for com.swetake.util.Qrcode, which no registry serves: hands on to com.google.zxing:core
// (error correction M, the bytes encoded as they are).
package com.swetake.util;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

public class Qrcode {

    /** 0 chooses the smallest version the data fits in */
    private int version = 0;

    public void setQrcodeVersion(int version) {
        this.version = version;
    }

    /**
     * @return the modules as [x][y], true for a dark one
     */
    public boolean[][] calQrcode(byte[] data) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        if (version > 0) {
            hints.put(EncodeHintType.QR_VERSION, version);
        }
        // Zxing may pick numeric or alphanumeric mode here; swetake defaults to byte mode.
        ByteMatrix matrix = Encoder.encode(new String(data, StandardCharsets.ISO_8859_1), ErrorCorrectionLevel.M, hints).getMatrix();
        boolean[][] modules = new boolean[matrix.getWidth()][matrix.getHeight()];
        for (int x = 0; x < modules.length; x++) {
            for (int y = 0; y < modules[x].length; y++) {
                modules[x][y] = matrix.get(x, y) == 1;
            }
        }
        return modules;
    }
}
