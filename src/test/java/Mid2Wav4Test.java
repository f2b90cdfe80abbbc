import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mid2Wav4Test {
	@TempDir
	Path dir;

	static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0;i < b.length;i++) r[i] = (byte) b[i];
		return r;
	}

	// bloc MTrk autour des évènements donnés, sans la fin de piste
	static byte[] track(int... ev) {
		byte[] r = new byte[ev.length + 8];
		System.arraycopy(bytes('M', 'T', 'r', 'k', 0, 0, ev.length >> 8, ev.length & 255), 0, r, 0, 8);
		System.arraycopy(bytes(ev), 0, r, 8, ev.length);
		return r;
	}

	// fichier MIDI de 480 ticks par noire
	static byte[] midi(int format, byte[]... tracks) {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.writeBytes(bytes('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, format, 0, tracks.length, 1, 0xE0));
		for (byte[] t : tracks) r.writeBytes(t);
		return r.toByteArray();
	}

	Path file(String name, byte[] content) throws IOException {
		return Files.write(dir.resolve(name), content);
	}

	static String run(String... arg) throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			Mid2Wav4.main(arg);
		} finally {
			System.setOut(out);
		}
		return b.toString();
	}

	@Test
	void usageWithoutArguments() throws IOException {
		assertTrue(run().startsWith("Mid2Wav4 source_file.mid dest_file.wav [l | w]\n"));
	}

	@Test
	void namesMissing() throws IOException {
		assertEquals("ERROR: source and/or destination file names missing", run("a.mid"));
	}

	@Test
	void readHeader() throws IOException {
		Mid2Wav4.inputFile = new FileInputStream(file("a.mid", midi(1, track(), track())).toFile());
		MIDIheader h = Mid2Wav4.readHeader();
		assertEquals(1, h.SMFtype);
		assertEquals(2, h.tracks);
		assertEquals(480, h.ticks4);
	}

	@Test
	void headerRejected() throws IOException {
		String wav = dir.resolve("a.wav").toString();
		assertEquals("ERROR: faulty MIDI header",
			run(file("a.mid", track(0, 0xFF, 0x2F, 0)).toString(), wav, "l"));
		assertEquals("ERROR: cannot process this MIDI file type (2)",
			run(file("b.mid", midi(2, track(0, 0xFF, 0x2F, 0))).toString(), wav, "l"));
	}

	@Test
	void readEvent() throws IOException {
		// note on de deux octets de délai, note on en running status à vélocité 0, fin de piste
		Mid2Wav4.inputFile = new FileInputStream(file("e", bytes(0x83, 0x60, 0x91, 60, 100, 0, 62, 0, 0, 0xFF, 0x2F, 0)).toFile());
		event e = Mid2Wav4.readEvent();
		assertEquals(480, e.date);
		assertEquals(11, e.type);
		assertEquals(1, e.channel);
		assertEquals(60, e.data);
		e = Mid2Wav4.readEvent();
		assertEquals(10, e.type);
		assertEquals(1, e.channel);
		assertEquals(62, e.data);
		assertEquals(1, Mid2Wav4.readEvent().type);
	}
}
