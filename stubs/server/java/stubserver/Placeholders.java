package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Files the app downloads by name, made on request: a small PNG of one colour (taken from the
 * name), a quarter second of silent MP3 frames or WAV samples.
 */
class Placeholders {
	static byte[] png(String name) throws IOException {
		int size = 16, rgb = name.hashCode() & 0xFFFFFF;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
		for (int y = 0; y < size; y++) {
			deflate.write(0);
			for (int x = 0; x < size; x++) {
				deflate.write(rgb >> 16);
				deflate.write(rgb >> 8);
				deflate.write(rgb);
			}
		}
		deflate.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] typeAndData = new byte[4 + data.length];
		System.arraycopy(type.getBytes("US-ASCII"), 0, typeAndData, 0, 4);
		System.arraycopy(data, 0, typeAndData, 4, data.length);
		d.write(typeAndData);
		CRC32 crc = new CRC32();
		crc.update(typeAndData);
		d.writeInt((int) crc.getValue());
	}

	/** MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, mono, with all-zero (silent) data. */
	static byte[] mp3() {
		int frameLength = 417, frames = 10;
		byte[] out = new byte[frameLength * frames];
		for (int i = 0; i < frames; i++) {
			out[i * frameLength] = (byte) 0xFF;
			out[i * frameLength + 1] = (byte) 0xFB;
			out[i * frameLength + 2] = (byte) 0x90;
			out[i * frameLength + 3] = (byte) 0xC0;
		}
		return out;
	}

	/** 8 kHz 16-bit mono PCM. */
	static byte[] wav() throws IOException {
		int samples = 2000, rate = 8000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("RIFF".getBytes("US-ASCII"));
		littleEndian(out, 36 + samples * 2, 4);
		out.write("WAVEfmt ".getBytes("US-ASCII"));
		littleEndian(out, 16, 4);
		littleEndian(out, 1, 2);
		littleEndian(out, 1, 2);
		littleEndian(out, rate, 4);
		littleEndian(out, rate * 2, 4);
		littleEndian(out, 2, 2);
		littleEndian(out, 16, 2);
		out.write("data".getBytes("US-ASCII"));
		littleEndian(out, samples * 2, 4);
		out.write(new byte[samples * 2]);
		return out.toByteArray();
	}

	private static void littleEndian(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write(value >> (8 * i));
	}
}
