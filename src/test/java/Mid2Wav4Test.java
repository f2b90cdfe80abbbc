import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mid2Wav4Test {
	@TempDir
	Path dir;

	// chaque rendu part d'un programme neuf, comme avec java -jar
	@BeforeEach
	void reset() {
		Mid2Wav4.nnotes = 0;
		Mid2Wav4.ins = new instrument[16];
	}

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

	/**
	 * Renders mid as java -jar target/Mid2Wav4.jar would, with instr4.zip beside the jar, and
	 * returns the WAV's bytes.
	 */
	ByteBuffer render(byte[] mid, String... mode) throws IOException {
		List<String> arg = new ArrayList<>(List.of(file("in.mid", mid).toString(), dir.resolve("out.wav").toString()));
		arg.addAll(List.of(mode));
		String classPath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", "target/Mid2Wav4.jar");
		try {
			out = run(arg.toArray(new String[0]));
		} finally {
			System.setProperty("java.class.path", classPath);
		}
		return ByteBuffer.wrap(Files.readAllBytes(dir.resolve("out.wav"))).order(ByteOrder.LITTLE_ENDIAN);
	}

	String out;

	static int frames(ByteBuffer wav) {
		return wav.getInt(40) / 4;
	}

	// un échantillon non nul entre les instants from et to (s)
	static boolean sounds(ByteBuffer wav, double from, double to) {
		for (int i = 44 + 4 * (int) (from * 44100);i < 44 + 4 * (int) (to * 44100);i += 2)
			if (wav.getShort(i) != 0) return true;
		return false;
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

	@Test
	void renderFormat0() throws IOException {
		// rendu par-dessus un WAV plus long
		file("out.wav", new byte[300000]);
		// tempo de 500000 µs, do puis mi d'une demi-seconde chacun; un argument en trop
		ByteBuffer wav = render(midi(0, track(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0x90, 60, 100,
			0x83, 0x60, 0x80, 60, 0, 0, 0x90, 64, 90, 0x83, 0x60, 0x90, 64, 0, 0, 0xFF, 0x2F, 0)), "l", "x");
		assertEquals("WARNING: unused arguments\nSynthesis.\nWriting..", out);
		assertEquals("RIFF", new String(wav.array(), 0, 4));
		assertEquals(wav.limit() - 8, wav.getInt(4));
		assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
		assertEquals(1, wav.getShort(20));
		assertEquals(2, wav.getShort(22));
		assertEquals(44100, wav.getInt(24));
		assertEquals(16, wav.getShort(34));
		assertEquals("data", new String(wav.array(), 36, 4));
		assertEquals(44100, frames(wav), 2);
		assertTrue(sounds(wav, 0, 0.5));
		assertTrue(sounds(wav, 0.5, 1));
		assertFalse(Files.exists(Path.of("mid2wav4.tmp")));
	}

	@Test
	void tracksMerged() throws IOException {
		// piste 1 : note 36 de 0 à 960 ticks, fin à 1920; piste 2 : tempo de 250000 µs, note 67
		// de 0 à 240 ticks, fin à 720
		ByteBuffer wav = render(midi(1,
			track(0, 0x90, 36, 100, 0x87, 0x40, 0x80, 36, 0, 0x87, 0x40, 0xFF, 0x2F, 0),
			track(0, 0xFF, 0x51, 3, 0x03, 0xD0, 0x90, 0, 0x91, 67, 100, 0x81, 0x70, 0x81, 67, 0, 0x83, 0x60, 0xFF, 0x2F, 0)), "l");
		assertEquals(44100, frames(wav), 2);
		// la note 36 est relâchée à 0,5 s et s'évanouit en 0,2 s
		assertTrue(sounds(wav, 0.55, 0.65));
		assertFalse(sounds(wav, 0.71, 1));
	}

	@Test
	void instrumentsAndPercussion() throws IOException {
		// programme 5 (sans 5.idt) au canal 1, percussions aux canaux 10 puis 16, puis do au canal 1
		ByteBuffer wav = render(midi(0, track(0, 0xC0, 5, 0, 0x99, 38, 100, 0x81, 0x70, 0x89, 38, 0,
			0, 0x9F, 40, 100, 0x81, 0x70, 0x8F, 40, 0, 0, 0x90, 60, 100, 0x83, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0)), "l");
		// un coup de 76.hit dure 0,05 s
		assertTrue(sounds(wav, 0, 0.05));
		assertFalse(sounds(wav, 0.06, 0.24));
		assertTrue(sounds(wav, 0.25, 0.3));
		assertFalse(sounds(wav, 0.31, 0.49));
		assertTrue(sounds(wav, 0.5, 0.6));
	}

	@Test
	void sustainAndAllNotesOff() throws IOException {
		// pédale, note 36 relâchée à 0,25 s, pédale levée à 0,5 s; note 48 à 0,75 s, tout éteint
		// à 0,875 s; fin à 1,25 s
		ByteBuffer wav = render(midi(0, track(0, 0xB0, 0x40, 127, 0, 0x90, 36, 100, 0x81, 0x70, 0x80, 36, 0,
			0x81, 0x70, 0xB0, 0x40, 0, 0x81, 0x70, 0x90, 48, 100, 0x78, 0xB0, 0x7B, 0, 0x82, 0x68, 0xFF, 0x2F, 0)), "l");
		assertTrue(sounds(wav, 0.45, 0.5));
		assertFalse(sounds(wav, 0.71, 0.74));
		assertTrue(sounds(wav, 0.76, 0.8));
		assertFalse(sounds(wav, 1.08, 1.2));
	}

	@Test
	void delaysKept() {
		// sans évènement de tempo (960 ticks par seconde) : panoramique (ignoré) à 0,25 s, note à
		// 0,5 s, marqueur (ignoré) puis fin de note à 1 s
		ByteBuffer wav = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> render(midi(0,
			track(0x81, 0x70, 0xB0, 10, 64, 0x81, 0x70, 0x90, 60, 100, 0x83, 0x60, 0xFF, 0x06, 1, 'A',
			0, 0x80, 60, 0, 0, 0xFF, 0x2F, 0)), "l"));
		assertEquals(44100, frames(wav), 2);
		assertFalse(sounds(wav, 0, 0.49));
		assertTrue(sounds(wav, 0.5, 0.6));
	}

	@Test
	void trackEndsEarly() throws IOException {
		render(midi(0, track(0, 0x90, 60, 100, 0x83, 0x60, 0x80, 60, 0)), "l");
		assertEquals("ERROR: corrupted MIDI file", out);
	}

	// le site d'instruments sur la boucle locale, atteint comme proxy HTTP
	static HttpServer site() throws IOException {
		byte[] zip = Files.readAllBytes(Path.of("target/instr4.zip"));
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/winstrs/instr4.zip", x -> {
			x.sendResponseHeaders(200, zip.length);
			x.getResponseBody().write(zip);
			x.close();
		});
		site.start();
		return site;
	}

	@Test
	void renderFromWebsite() throws IOException {
		// do au programme 5 et percussion au canal 10, un quart de seconde
		byte[] mid = midi(0, track(0, 0xC0, 5, 0, 0x90, 60, 100, 0, 0x99, 38, 100, 0x81, 0x70, 0x80, 60, 0, 0, 0xFF, 0x2F, 0));
		byte[] local = render(mid, "l").array();
		HttpServer site = site();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + site.getAddress().getPort());
		try {
			reset();
			assertArrayEquals(local, render(mid, "w").array());
			reset();
			assertArrayEquals(local, render(mid).array());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			site.stop(0);
		}
	}

	// code de sortie de java Mid2Wav4 in.mid out.wav w, avec le site au port donné
	int exitCode(byte[] mid, int port) throws Exception {
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port, "-cp", "target/classes", "Mid2Wav4",
			file("in.mid", mid).toString(), dir.resolve("out.wav").toString(), "w").start().waitFor();
	}

	@Test
	void exitCodes() throws Exception {
		// 129 notes à la fois au canal 1, en running status
		int[] ev = new int[392];
		ev[1] = 0x90;
		for (int n = 0;n < 129;n++) {ev[3 * n + 2] = n & 127;ev[3 * n + 3] = 100;}
		ev[389] = 0xFF;ev[390] = 0x2F;
		HttpServer site = site();
		int port = site.getAddress().getPort();
		try {
			assertEquals(5, exitCode(midi(0, track(ev)), port));
		} finally {
			site.stop(0);
		}
		// site injoignable : instrument, puis percussion
		assertEquals(4, exitCode(midi(0, track(0, 0x90, 60, 100, 0, 0xFF, 0x2F, 0)), port));
		assertEquals(7, exitCode(midi(0, track(0, 0x99, 38, 100, 0, 0xFF, 0x2F, 0)), port));
	}
}
