// Stands in for the maker's deck/account/update/image servers, yugiohprices.com and eBay's Finding API: card pictures (PNG) and their zip.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Pictures {
    static final int WIDTH = 168;
    static final int HEIGHT = 246;

    // a card-coloured picture: a solid fill with a darker frame and a lighter diagonal band
    static byte[] png(int cardId, int width, int height) throws IOException {
        // The picture comes from the card id alone, as a flat fill with a frame and a band, rather
        // than the card artwork that the image servers hold.
        int[] fill = {64 + cardId * 73 % 160, 64 + cardId * 151 % 160, 64 + cardId * 37 % 160};
        int frame = Math.max(2, Math.min(width, height) / 16);
        double band = Math.min(width, height) / 8.0 * Math.hypot(width, height);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        byte[] row = new byte[1 + width * 3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean onFrame = x < frame || y < frame || x >= width - frame || y >= height - frame;
                boolean onBand = Math.abs((double) x * height - (double) y * width) < band;
                for (int c = 0; c < 3; c++) {
                    row[1 + x * 3 + c] = (byte) (onFrame ? fill[c] / 2 : onBand ? (fill[c] + 255) / 2 : fill[c]);
                }
            }
            deflater.write(row);
        }
        deflater.close();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerOut = new DataOutputStream(header);
        headerOut.writeInt(width);
        headerOut.writeInt(height);
        headerOut.write(new byte[]{8, 2, 0, 0, 0}); // 8 bits per channel, RGB, deflate, no filter, no interlace
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    static byte[] zip(Collection<Integer> cardIds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("card_images/"));
        zip.closeEntry();
        for (int id : cardIds) {
            zip.putNextEntry(new ZipEntry("card_images/" + id + ".webp"));
            zip.write(png(id, WIDTH, HEIGHT));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }
}
