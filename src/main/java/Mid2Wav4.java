import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Renders a MIDI file of format 0 or 1 to WAV. Wavetable voices are summed one sample at a time
 * into a temporary float file, then normalized to the peak.
 */
class Mid2Wav4 {
	
	// fréquence d'échantillonnage (Hz)
	static final int fq = 44100;
	static final int MAXNOTES = 128;
	
	static final double dt = 1 / (double) fq;
	// note de référence
	static final double DIAPASON = 440;
	
	static final double MAXDOUBLE = 1E300;
	
	// permet de savoir si un canal est un canal de percussions
	static final boolean[] is_perc = {
		false, false, false, false, false, false, false, false,
		false, true,  false, false, false, false, false, true
	};
	
	// attention au passage de data en short
	static final short MAXSHORT = 0x7FFF;
	
	
	static final String sitePA = "http://instruments.example/winstrs/";
	
	static String instrFile;
	static FileInputStream inputFile;
	static RandomAccessFile tempFile,
							outputFile;
	
	static MIDIheader mh;

	static boolean pedale[] = {
		false, false, false, false,
		false, false, false, false,
		false, false, false, false,
		false, false, false, false
	};
	
	static int nnotes = 0;
	static int volume[] = {
		127, 127, 127, 127,
		127, 127, 127, 127,
		127, 127, 127, 127,
		127, 127, 127, 127
	};

	static float sg,
					sd;
	
	static double tempo;
	
	static instrument ins[] = {
		null, null, null, null,
		null, null, null, null,
		null, null, null, null,
		null, null, null, null
	};
	/**
	 * Sounding notes occupy note[0..nnotes-1]. There are at most MAXNOTES; one more note on exits
	 * with code 5.
	 */
	static noteJouee note[];
	
	
	
	
/**
 * Big-endian 16-bit read: 0x01 0xE0 gives 480. If fewer than 2 bytes remain, they are skipped and
 * 0 is returned.
 */
static int getWORD() throws IOException {
	int i = inputFile.available();
	
	if (i < 2) // on va dépasser la fin du bloc
		{inputFile.skip(i);return 0;}
	
	i = inputFile.read();
	return (i << 8) + inputFile.read();
}



/**
 * Big-endian 32-bit read. If fewer than 4 bytes remain, they are skipped and 0 is returned.
 */
static int getDWORD() throws IOException {
	int i = inputFile.available();
	
	if (i < 4) // on va dépasser la fin du bloc
		{inputFile.skip(i);return 0;}
	
	i = inputFile.read();
	i = (i << 8) + inputFile.read();
	i = (i << 8) + inputFile.read();
	return (i << 8) + inputFile.read();
}



/**
 * Scans chunk headers (a 4-byte name and a 4-byte big-endian length), skipping bodies, and stops
 * at the body of the first match. A matching chunk of length 0 also returns 0.
 */
static int seekChunk(char n0, char n1, char n2, char n3) throws IOException {
	char[] chunk_name = new char[4];
	
	while (inputFile.available() >= 8) {
		chunk_name[0] = (char) inputFile.read();
		chunk_name[1] = (char) inputFile.read();
		chunk_name[2] = (char) inputFile.read();
		chunk_name[3] = (char) inputFile.read();
			
		int lg = getDWORD();
		
		if (chunk_name[0] == n0  &&
			chunk_name[1] == n1  &&
			chunk_name[2] == n2  &&
			chunk_name[3] == n3
		) return lg;
		inputFile.skip(lg);
	}
	
	// 0 si aucun bloc correspondant n'a été trouvé
	return 0;
}



static MIDIheader readHeader() throws IOException {
	MIDIheader retour;
	
	// The header body must be exactly 6 bytes: format, track count and ticks per quarter note.
	if (seekChunk('M', 'T', 'h', 'd') != 6) return null;
	if (inputFile.available() < 6) return null;
	
	retour = new MIDIheader();
	retour.SMFtype = getWORD();
	retour.tracks = getWORD();
	retour.ticks4 = getWORD();
	return retour;
}



/**
 * prev_c holds one pushed-back byte, or -1 when empty. prev_stat is the last channel status byte;
 * it is reused under running status and cleared by meta and system-exclusive events.
 */
static int
	prev_c = -1,
	prev_stat;

// renvoie ev tel quel s'il reste des octets dans le fichier MID
// sinon renvoie un évènement de type NULL
static event evreturn(event ev) throws IOException {
	if (inputFile.available() == 0) ev.type = 0;
	return ev;
}



/**
 * Returns the byte pushed back in prev_c first, so a data byte met where a status was expected
 * (running status) is read again as data. Returns -1 at end of input.
 */
static int getchar() throws IOException {
	if (prev_c != -1) {int i = prev_c;prev_c = -1;return i;}
	else if (inputFile.available() == 0) return -1;
	else return inputFile.read();
}



/**
 * Reads a MIDI variable-length quantity: up to 4 bytes of 7 bits each, with the high bit set on
 * all but the last. 0x81 0x00 gives 128, and 0x7F gives 127. A fourth byte is taken whatever its
 * high bit.
 */
static int getDeltaSize() throws IOException {
	int a = getchar();
	
	if ((a & 0x80) != 0) {
		a = (a & 127) << 7;
		
		int b = getchar();
		
		if ((b & 0x80) != 0) {
			a = (a | (b & 127)) << 7;
			b = getchar();
			if ((b & 0x80) != 0) return (((a | (b & 127)) << 7) | (getchar() & 127));
			else return (a | b);
		} else {
			return (a | b);
		}
	}
	else return a;
}



/**
 * Returns the next event with its delta date in ticks. Types: 0 end of data or unsupported, 1 end
 * of track, 2 tempo, 3 bender, 4 channel touch, 5 program change, 6 all notes off, 7 sustain, 8
 * reset controllers, 9 volume, 10 note off, 11 note on, 12 touch.
 */
static event readEvent() throws IOException {
	event ev = new event();
	int i1;	// octet lu

	do {
	
	ev.date += getDeltaSize();	// plus les délais des évènements sautés

	i1 = getchar();

	switch (i1) {
		case 0xFF: // extensions
			prev_stat = 0;
			switch (getchar()) {
				case 0x2F: // fin de piste
					// The end-of-track meta must carry a zero length byte; otherwise it counts as
					// end of data.
					if (getchar() != 0) ev.type = 0;
					else ev.type = 1;
					return ev;
				case 0x51: // vitesse du tempo
					// The meta length byte is read together with the three tempo bytes. Only
					// length 3 is accepted, and the low 24 bits are microseconds per quarter note.
					ev.data = getDWORD();
					if ((ev.data >> 24) == 3) {
						ev.data&=0xFFFFFF;
						ev.type = 2;
					} else ev.type = 1; // NULL...
					return evreturn(ev);
				default: // tous les autres évts FF (méta)
					break;
				}
			// les données de l'évènement sont sautées comme pour 0xF0
		case 0xF0: // exclusif système
		// Other meta events fall through to here: their length is a variable-length quantity and
		// their data is skipped.
		case 0xF7:
			prev_stat = 0;
			inputFile.skip(getDeltaSize());
			break;
		default: // évts de canal
			// octet de statut, ou donnée avec le statut précédent (running status)
			if ((i1 & 0x80) != 0) prev_stat = i1;
			else prev_c = i1;
			ev.channel = prev_stat & 0xF;
			switch (prev_stat >> 4) {
				case 8: // note off
					ev.type = 10;
					ev.data = getchar();
					getchar();
					return evreturn(ev);
				case 9: // note on
					ev.data = getchar();
					// A note on with velocity 0 is treated as a note off.
					if ((ev.data2 = getchar()) != 0) ev.type = 11;
					else ev.type = 10;
					return evreturn(ev);
				case 10: // touch
					ev.type = 12;
					ev.data = getchar();
					ev.data2 = getchar();
					return evreturn(ev);
				case 11: // c. and m. changes
					switch (getchar()) {
						case 0x40: // sustain
							ev.type = 7;
							ev.data = getchar();
							return evreturn(ev);
						case 0x7B: // all notes off
						case 0x78:
							ev.type = 6;
							if (getchar() != 0) ev.type = 0;	// NULL...
							return evreturn(ev);
						case 0x79: // reset controllers
							ev.type = 8;
							if (getchar() != 0) ev.type = 0;	// NULL...
							return evreturn(ev);
						case 7: // volume
							ev.type = 9;
							ev.data = getchar();
							return evreturn(ev);
						default: // les autres C. and M. (inexploitables)
							// For unused controllers, the value byte is consumed and reading goes
							// on with the next event.
							getchar();
							continue;	// skip!
					}
				case 12: // program change
					ev.type = 5;
					ev.data = getchar();
					return evreturn(ev);
				case 13: // channel touch
					ev.type = 4;
					ev.data = getchar();
					return evreturn(ev);
				case 14: // bender
					ev.type = 3;
					ev.data = getchar();
					ev.data |= getchar() << 7;
					return evreturn(ev);
				}

			// Any other status nibble ends reading with type 0. This includes 0 when a data byte
			// follows a meta or system-exclusive event.
			ev.type = 0;
			return ev;
	}

	} while (inputFile.available() != 0);

	ev.type = 0;
	return ev;
}



static void skipLine(StreamTokenizer input) throws IOException {
	input.eolIsSignificant(true);
	while (input.nextToken() != StreamTokenizer.TT_EOL)
		if (input.ttype == StreamTokenizer.TT_EOF) throw new IOException();
	input.eolIsSignificant(false);
}


/**
 * StreamTokenizer reads numbers without exponents. "2.5e+3" arrives as 2.5, the word "e", '+' and
 * 3, giving 2500. "2.5e-3" arrives as 2.5 and the word "e-3", giving 0.0025. If no number comes
 * next, the token is pushed back and false is returned.
 */
static boolean readCfloat(StreamTokenizer input) throws IOException {
	if (input.nextToken() != StreamTokenizer.TT_NUMBER) {input.pushBack();return false;}
	double f = input.nval;
	if (input.nextToken() != StreamTokenizer.TT_WORD
			|| !input.sval.startsWith("e") && !input.sval.startsWith("E"))
		{input.pushBack();input.nval = f;return true;}
	if (input.sval.equals("e") || input.sval.equals("E")) {
		if (input.nextToken() != '+' || input.nextToken() != StreamTokenizer.TT_NUMBER)
			{input.pushBack();input.nval = f;return true;}
		input.nval = f * Math.pow(10, input.nval);
	} else
		try {
			// exposant collé au 'e' (ex. e-5)
			input.nval = f * Math.pow(10, Integer.parseInt(input.sval.substring(1)));
		} catch (NumberFormatException x) {
			input.nval = f;input.pushBack();
		}
	return true;
}



/**
 * On true, the stream is positioned at the start of that entry's data. On false, the archive has
 * been read to its end.
 */
static boolean findEntry(ZipInputStream inputFile, String name) throws IOException {
	ZipEntry theEntry = inputFile.getNextEntry();
	while (theEntry != null) {
		if (theEntry.getName().equals(name))
			// fichier trouvé (on peut lire à partir de inputFile)
			return true;
		inputFile.closeEntry();
		theEntry = inputFile.getNextEntry();
	}
	// on n'a pas trouvé le fichier voulu
	return false;
}



/**
 * Entry layout: a comment line, the sampling rate, the sample count (> 0), the samples, then the
 * RMS amplitude and the fundamental frequency. Returns false on any malformed field or
 * IOException.
 */
static boolean readsample(echantillon w, String name) {
	ZipInputStream zis = null;
	try {
		// rien d'autre à faire pour dé-zipper...
		URL u = new URL(instrFile);
		InputStream is = u.openStream();
		zis = new ZipInputStream(is);
		
		findEntry(zis, name);
		StreamTokenizer input = new StreamTokenizer(new InputStreamReader(zis));
		
		skipLine(input);	// commentaire du fichier		
		if (input.nextToken() != StreamTokenizer.TT_NUMBER
				|| input.nval < 0)
			return false;
		// fréquence d'échantillonnage en Hz
		w.fe = (int) input.nval;					
		if (input.nextToken() != StreamTokenizer.TT_NUMBER
				|| input.nval <= 0)
			return false;
		// nombre d'échantillons du wavetable
		w.e = new float[(int) input.nval];
		// lecture de chaque échantillon sonore au format texte
		for (int n = 0;n < w.e.length;n++)
			if (!readCfloat(input)) return false;
			else w.e[n] = (float) input.nval;
		// amplitude quadratique moyenne
		if (!readCfloat(input)
			|| input.nval < 0
		) return false;
		else w.arms = (float) input.nval;
		// fréquence fondamentale du wavetable
		if (!readCfloat(input)
			|| input.nval < 0
		) return false;
		else w.ff = (float) input.nval;
		
		zis.close();
		return true;
	} catch (IOException x) {return false;}
	finally {if (zis != null) try {zis.close();} catch (IOException x) {}}
}



static boolean readperc(int note, percussion perc) {
	// allocation de mémoire + création du wavetable
	perc.wt = new echantillon();
	if (!readsample(perc.wt, note + ".hit")
		// on cherche le son par défaut (note 76)
		&& !readsample(perc.wt, "76.hit")) return false;
		
	ZipInputStream zis = null;
	try {
		URL u = new URL(instrFile);
		InputStream is = u.openStream();
		zis = new ZipInputStream(is);
		
		if (!findEntry(zis, note + ".pdt")) {
			// on ne parvient pas à trouver la bonne note, donc
			// on tente d'utiliser le son par défaut 76.pdt
			zis.close();
			is = u.openStream();
			zis = new ZipInputStream(is);
			if (!findEntry(zis, "76.pdt")) {zis.close();return false;}
		}
		
		StreamTokenizer input = new StreamTokenizer(new InputStreamReader(zis));
		skipLine(input);	// commentaire du fichier		
		if (input.nextToken() != StreamTokenizer.TT_NUMBER
			|| input.nval < 0
		) return false;
		// durée instantanée du son (en s)
		perc.decr_time = (float) input.nval;
		if (input.nextToken() != StreamTokenizer.TT_NUMBER
			|| input.nval < 0
		) return false;
		// durée d'évanouissement du son (en s) (si la pédale est enfoncée)
		perc.sust_decr_time = (float) input.nval;
		
		// amplitude du son dans l'oreille gauche
		if (input.nextToken() != StreamTokenizer.TT_NUMBER
			|| input.nval < 0
		) return false;
		else perc.left = (float) input.nval;	
			
		// amplitude du son dans l'oreille droite
		if (input.nextToken() != StreamTokenizer.TT_NUMBER
			|| input.nval < 0
		) return false;
		else perc.right = (float) input.nval;	
			
		zis.close();
		
		// Gains are normalized to sum to 1, e.g. 3 and 1 become 0.75 and 0.25.
		double sum = perc.left + perc.right;
		perc.left /= sum;
		perc.right /= sum;
		
		return true;
	} catch (IOException x) {return false;}
	finally {if (zis != null) try {zis.close();} catch (IOException x) {}}
}

		

/**
 * Loads "<n>.idt", or else "0.idt", whose wavetables are then looked up under prefix 0. Each
 * record names a wavetable that is shared by name through samples_pool, so it is loaded once per
 * instrument.
 */
static boolean readinst(int programme, instrument inst_rec) {
	ZipInputStream zis = null;
	try {
		URL u = new URL(instrFile);
		InputStream is = u.openStream();
		zis = new ZipInputStream(is);
		
		if (!findEntry(zis, programme + ".idt")) {
			// on essaye d'utiliser l'instrument par défaut (acoustic piano)
			zis.close();
			is = u.openStream();
			zis = new ZipInputStream(is);
			if (!findEntry(zis, "0.idt")) {zis.close();return false;}
			programme = 0;
		}
		
		StreamTokenizer input = new StreamTokenizer(new InputStreamReader(zis));
		skipLine(input);	// commentaire du fichier		
		if (input.nextToken() != StreamTokenizer.TT_NUMBER
				|| input.nval <= 0
			) return false;
		// enregistrements multiples
		inst_rec.E = new enregistrement[(int) input.nval];
		// liste des wavetables déjà chargés pour cet instrument
		inst_rec.samples_pool = null;
		inst_rec.a_max = 0;
		
		for (int q = 0;q < inst_rec.E.length;q++) {
			inst_rec.E[q] = new enregistrement();
			skipLine(input);	// commentaires d'enregistrement
			skipLine(input);
			if (input.nextToken() != StreamTokenizer.TT_WORD)
				return false;
			// quel wavetable correspond au nom trouvé
			echantillon a = inst_rec.samples_pool;
			while (a != null && !a.name.equals(input.sval)) a = a.next;
			if (a == null) {
				// on n'a pas le son souhaité en mémoire, on va le créer
				a = new echantillon();
				if (!readsample(a, programme + "." + input.sval + ".wt"))
					return false;
				a.name = input.sval;
				// ajout en tête de la liste des wavetables chargés
				a.next = inst_rec.samples_pool;
				inst_rec.samples_pool = a;
			}
			inst_rec.E[q].wt = a;
			// quelle est la note la plus basse déclenchant l'enregistrement
			if (input.nextToken() != StreamTokenizer.TT_NUMBER
				|| input.nval < 0
			) return false;
			else inst_rec.E[q].note1 = (short) input.nval;
			
			// idem avec la plus haute
			if (input.nextToken() != StreamTokenizer.TT_NUMBER
				|| input.nval < 0
			) return false;
			else inst_rec.E[q].note2 = (short) input.nval;
			
			// et quel est son niveau d'amplitude relatif
			if (input.nextToken() != StreamTokenizer.TT_NUMBER
				|| input.nval < 0
			) return false;
			else inst_rec.E[q].rel_amp = (float) input.nval;
			
			// durée max. instantanée du son (s)
			if (input.nextToken() != StreamTokenizer.TT_NUMBER
				|| input.nval < 0
			) return false;
			else inst_rec.E[q].decr_time = (float) input.nval;
			// idem avec durée max. d'évanouissement (s)
			if (input.nextToken() != StreamTokenizer.TT_NUMBER
				|| input.nval < 0
			) return false;
			else inst_rec.E[q].sust_decr_time = (float) input.nval;
			// fréquence de la vibration
			if (input.nextToken() != StreamTokenizer.TT_NUMBER
				|| input.nval < 0
			) return false;
			else inst_rec.E[q].vbr_freq = (float) input.nval;
			// amplitude de la vibration
			if (input.nextToken() != StreamTokenizer.TT_NUMBER
				|| input.nval < 0
			) return false;
			else inst_rec.E[q].vbr_amp = (float) input.nval;
			// amplitude dans l'oreille gauche
			if (input.nextToken() != StreamTokenizer.TT_NUMBER
				|| input.nval < 0
			) return false;
			else inst_rec.E[q].left = (float) input.nval;
			// idem pour l'oreille droite
			if (input.nextToken() != StreamTokenizer.TT_NUMBER
				|| input.nval < 0
			) return false;
			else inst_rec.E[q].right = (float) input.nval;
			
			double sum = inst_rec.E[q].left + inst_rec.E[q].right;
			inst_rec.E[q].left /= sum;
			inst_rec.E[q].right /= sum;
			
			// a_max is the largest rel_amp; doNote divides by it so the loudest record plays at
			// full scale.
			if (inst_rec.a_max < inst_rec.E[q].rel_amp)
				inst_rec.a_max = inst_rec.E[q].rel_amp;
		}
		zis.close();
		return true;
	} catch (IOException x) {return false;}
	finally {if (zis != null) try {zis.close();} catch (IOException x) {}}
}



static void doEvent(event ev) {
	int numnote;

	switch (ev.type) {
		case 2: // tempo
			// Converts microseconds per quarter note into ticks per output sample: ticks4 /
			// seconds per quarter * dt. With ticks4 = 480 and 500000 us, 480 / 0.5 = 960 ticks per
			// second, about 0.0218 ticks per sample.
			tempo = mh.ticks4 / (ev.data * 1e-6) * dt;
			break;
		case 11: // note on
			// saturer les notes
			if (nnotes == MAXNOTES) {
				// TROP DE NOTES !
				System.out.println();System.out.print("ERROR: too many notes (>" + MAXNOTES + ")");System.exit(5);
			}
			// allocation de mémoire pour l'enregistrement de l'évènement
			// avec ajout en fin du tableau des notes en cours de lecture
			note[nnotes] = new noteJouee();
			note[nnotes].canal = ev.channel;
			note[nnotes].volume = ev.data2;
			note[nnotes].demi_ton = ev.data;
			note[nnotes].t = 0;
			// t2eon is the time left before the note ends, in seconds. MAXDOUBLE marks a held note
			// that has not been released.
			note[nnotes].t2eon = MAXDOUBLE;
			// si percussions
			if (is_perc[ev.channel]) {
				// récupération des données sur les percussions
				if (!readperc(ev.data, note[nnotes].perc)) {
					System.out.println();System.out.print("ERROR: can't load percussion instrument data");System.exit(7);
				}
			} else {	// pas de percussions
				// si l'instrument n'a pas encore été chargé, le charger
				if (ins[ev.channel] == null
					// et s'il ne peut être chargé, arrêter
					&& !readinst(0, ins[ev.channel] = new instrument())
				) {System.out.println();System.out.print("ERROR: can't load instrument data");System.exit(4);}
				// rechercher l'enregistrement approprié
				int q = 0;
				// Picks the first record whose top note note2 is at or above the note. Notes above
				// every range use the last record.
				while (q < ins[ev.channel].E.length
						// imposer une limite à la recherche du bon enregistrement
						// (car il peut ne pas y en avoir !)
						&& note[nnotes].demi_ton > ins[ev.channel].E[q].note2
				) q++;
				if (q == ins[ev.channel].E.length) q--;
				// écho à la structure de la note
				note[nnotes].inst_rec = ins[ev.channel].E[q];
				note[nnotes].inst = ins[ev.channel];
				// Equal temperament from note 69 at 440 Hz: note 81 gives 880 Hz, and note 60
				// about 261.6 Hz.
				note[nnotes].f = DIAPASON * Math.pow(2, (ev.data - 69) / 12d);
			}
			// on a une note de plus...
			nnotes++;
			break;
		case 12: // touch
			// reconnaître la note à laquelle agir
			numnote = 0;
			while (numnote < nnotes
				// ce n'est pas la bonne note ou pas le bon canal
				&& (note[numnote].demi_ton != ev.data
					|| note[numnote].canal != ev.channel
			)) numnote++;
			// reconnue ?
			if (numnote < nnotes)	// oui
				// modification du volume de la note
				note[numnote].volume = ev.data2;
			break;
		case 10: // note off
			// reconnaître la note qui s'éteint
			numnote = 0;
			// Released notes have t2eon far below MAXDOUBLE, so only a still-held note with this
			// number and channel is released.
			while (numnote < nnotes
				// ce n'est pas la bonne note ou pas le bon canal
				&& (note[numnote].demi_ton != ev.data
					|| note[numnote].canal != ev.channel
					// la note est déjà relâchée
					|| note[numnote].t2eon < MAXDOUBLE / 100
			)) numnote++;
			// reconnue ?
			if (numnote < nnotes) {
				// lancer l'évanouissement de la note
				if (is_perc[note[numnote].canal])
					note[numnote].t2eon = (pedale[note[numnote].canal]? note[numnote].perc.sust_decr_time: note[numnote].perc.decr_time);
				else
					note[numnote].t2eon = (pedale[note[numnote].canal]? note[numnote].inst_rec.sust_decr_time: note[numnote].inst_rec.decr_time);
					// on ne détruit la note que lorsqu'elle s'évanouit !
			}
			break;
		case 5: // program change
			if (!is_perc[ev.channel]) {	// pas de percussions
				// installer le nouvel instrument
				ins[ev.channel] = new instrument();
				if (!readinst(ev.data, ins[ev.channel]))
					{System.out.println();System.out.print("ERROR: can't load instrument data");System.exit(4);}
			}
			break;
		case 7: // sustain
			// état de la pédale du canal
			pedale[ev.channel] = ev.data != 0;
			// si la pédale est relâchée, raccourcir l'évanouissement des notes de ce canal
			if (ev.data == 0) {
				// Only notes decaying with the sustained time (t2eon at most sust_decr_time) are
				// cut to the normal decay. Held notes keep MAXDOUBLE.
				if (is_perc[ev.channel]) { // percussions
					for (numnote = 0;numnote < nnotes;numnote++)
						if (note[numnote].canal == ev.channel
							&& note[numnote].t2eon <= note[numnote].perc.sust_decr_time
						// modifier le temps d'évanouissement de la note
						) note[numnote].t2eon = note[numnote].perc.decr_time;
				} else {	// pas de percussions
					for(numnote = 0;numnote < nnotes;numnote++)
						if (note[numnote].canal == ev.channel
							&& note[numnote].t2eon <= note[numnote].inst_rec.sust_decr_time
						// modifier le temps d'évanouissement de la note
						) note[numnote].t2eon = note[numnote].inst_rec.decr_time;
				}
			}
			break;
		case 9: // volume
			volume[ev.channel] = ev.data;
			break;
		case 6: // all notes off
			// lancer l'évanouissement de toutes les notes
			for (numnote = 0;numnote < nnotes;numnote++)
				if (is_perc[note[numnote].canal])
					note[numnote].t2eon = (pedale[note[numnote].canal]? note[numnote].perc.sust_decr_time: note[numnote].perc.decr_time);
				else
					note[numnote].t2eon = (pedale[note[numnote].canal]? note[numnote].inst_rec.sust_decr_time: note[numnote].inst_rec.decr_time);
			break;
		case 4: // channel touch
			// modification du volume des notes du canal
			for (numnote = 0;numnote < nnotes;numnote++)
				if (note[numnote].canal == ev.channel)
					note[numnote].volume = ev.data;
			break;
		case 3: // pitch bend : ignoré
			break;
		case 8: // reset controllers
			pedale[ev.channel] = false;
			break;
	}
}



/**
 * Linear interpolation between table[xe] and table[xe + 1]. x must be at least 0 and below
 * table.length - 1. At x = 2.25 the result is 0.75 * table[2] + 0.25 * table[3].
 */
static double interp(float[] table, double x) {
	int xe = (int) x;
	return table[xe] * (xe + 1 - x) + table[xe + 1] * (x - xe);
}



static void doNote() {
	sg = 0;sd = 0;
	
	for (int numnote = 0;numnote < nnotes;numnote++) {
		int canal = note[numnote].canal;
		double amp;

		if (is_perc[canal]) {
			// calcul de l'amplitude du son de la note
			if (note[numnote].t2eon > (pedale[canal]? note[numnote].perc.sust_decr_time: note[numnote].perc.decr_time))
				amp = 1;
			else
				// atténuation de l'amplitude du son de la note
				amp = note[numnote].t2eon / (pedale[canal]? note[numnote].perc.sust_decr_time: note[numnote].perc.decr_time);
			// la note est encore jouée ?
			double x;
			// The table is read at fe samples per second of note time. The bound is length - 1
			// because interp also reads index xe + 1. Past the end, the note is ended by setting
			// t2eon to 0.
			if ((x = note[numnote].perc.wt.fe * note[numnote].t) < note[numnote].perc.wt.e.length - 1)
				amp = volume[canal] / note[numnote].perc.wt.arms * note[numnote].volume * amp
					* interp(note[numnote].perc.wt.e, x);
			else {
				// fin d'exécution de la note
				note[numnote].t2eon = 0;
				amp = 0;
			}
			// amplitude du son reçu par les écouteurs
			sg += amp * note[numnote].perc.left;
			sd += amp * note[numnote].perc.right;
		} else {
			// même chose que la partie précédente
			if (note[numnote].t2eon > (pedale[canal]? note[numnote].inst_rec.sust_decr_time: note[numnote].inst_rec.decr_time))
				amp = 1;
			else
				amp = note[numnote].t2eon / (pedale[canal]? note[numnote].inst_rec.sust_decr_time: note[numnote].inst_rec.decr_time);
			double x;
			// Playback is resampled by f / ff. With fe = 44100, a table recorded at 440 Hz and
			// played at 880 Hz advances two table samples per output sample.
			if ((x = note[numnote].f / note[numnote].inst_rec.wt.ff * note[numnote].t * note[numnote].inst_rec.wt.fe) < note[numnote].inst_rec.wt.e.length - 1)
				amp = volume[canal] / note[numnote].inst_rec.wt.arms
					* note[numnote].inst_rec.rel_amp / note[numnote].inst.a_max
					* note[numnote].volume * amp
					* interp(note[numnote].inst_rec.wt.e, x);
			else {
				note[numnote].t2eon = 0;
				amp = 0;
			}
			sg += amp * note[numnote].inst_rec.left;
			sd += amp * note[numnote].inst_rec.right;
		}
		note[numnote].t += dt;
		note[numnote].t2eon -= dt;
		// Once t2eon is negative the note is removed and later notes shift down. numnote is
		// decremented so the note moved into this slot is still processed in this pass.
		if (note[numnote].t2eon < 0) {
			// élimination de la note
			nnotes--;
			// déplacement des notes suivantes vers le début du tableau
			int q = numnote;
			while (q < nnotes) {note[q] = note[q + 1];q++;}
			numnote--;
		}
	}
}



/**
 * Little-endian 16-bit write, as WAV requires.
 */
static void writeShort(int data) throws IOException {
	outputFile.write(data & 255);
	outputFile.write(data >> 8);
}



static void writeInt(int data) throws IOException {
	writeShort(data & 65535);
	writeShort(data >> 16);
}

/**
 * Input is expected in [-1, 1]. 16-bit samples are signed and scaled by 32767; 8-bit samples are
 * unsigned around 128.
 */
static void putech(double data, int bits) throws IOException {
	if (bits == 16) writeShort((int) (data * MAXSHORT));
	else outputFile.write((int) (data * 127 + 128));
}



static void write_wave(RandomAccessFile input, double maxamp, int d, int fq, int bits, boolean stereo) throws IOException {
	// Rounds the sample count down to even, e.g. 44101 becomes 44100.
	d &= -2;	// pour éventuellement enlever le dernier point inutile

	int data_size = (stereo? 2: 1) * (bits == 16? 2: 1) * d;
	int wave_lg = 16; // lg. des données à lire

	// The RIFF size counts everything after its own 8-byte header: "WAVE" (4), the fmt header (8)
	// and body (16), the data header (8) and the data. Stereo 16-bit with 44100 samples gives
	// 176400 + 36.
	int chunk_size = data_size + 8 + wave_lg + 8 + 4;

	outputFile.writeBytes("RIFF");
	writeInt(chunk_size);
	
	outputFile.writeBytes("WAVEfmt ");
	writeInt(wave_lg);	
	writeShort(1);	// PCM
	writeShort(stereo? 2: 1);	// mono ou stéréo
	
	writeInt(fq);
	// Byte rate: 44100 * 2 * 2 = 176400 bytes per second, with 4 bytes per frame.
	writeInt(fq * (stereo? 2: 1) * (bits == 16? 2: 1));
	writeShort((stereo? 2: 1) * (bits == 16? 2: 1));	// nombre d'octets par trame
	writeShort(bits);	// résolution en bits
	outputFile.writeBytes("data");
	writeInt(data_size);
	
	System.out.print("\nWriting");
	for (int i = 0;i < d;i++) {
		if (i % (Mid2Wav4.fq * 1) == 0) System.out.print(".");
		// The temp file holds one left/right float pair per sample, in the order main wrote them.
		float left = input.readFloat();
		float right = input.readFloat();
		// écriture du fichier WAV
		if (stereo) {putech(left / maxamp, bits);putech(right / maxamp, bits);}
		else putech((left + right) / 2 / maxamp, bits);
	}
}

	
	
	public static void main(String arg[]) throws IOException {
		if (arg.length == 0)
			System.out.print("Mid2Wav4 source_file.mid dest_file.wav [l | w]" + "\n"
			+ "\n"
			+ "Create a 16 bits stereo WAV file (" + fq / 1000 + "kHz)." + "\n"
			+ "l : load instrument files locally, w : load instruments data from the Web" + "\n"
			+ "\n"
			+ "Copyright (C) Marc Lenoir, May 2000 - September 2002, all rights reserved.");
		else if (arg.length < 2) System.out.print("ERROR: source and/or destination file names missing");
		else {
			if (arg.length > 3) System.out.println("WARNING: unused arguments");
			if (arg.length >= 3
				// on a indiqué qu'on charge les instruments en local
				&& arg[2].equals("l")
			) {
				int from;
				String slashOK;
				String root = System.getProperty("file.separator");
				
				if (System.getProperty("os.name").startsWith("Windows"))
					{from = 1;slashOK = ":\\";}
				else {from = 0;slashOK = root;}
				
				String classPath = System.getProperty("java.class.path");
				
				// On Windows the drive letter is skipped to test for ":\". The last 12 characters
				// of the class path are cut off, leaving the directory where instr4.zip is looked
				// for.
				if (classPath.substring(from).startsWith(slashOK))
					// chemin absolu
					root = classPath.substring(0, classPath.length() - 12);
				else
					// chemin relatif
					root = System.getProperty("user.dir")
									+ root
									+ classPath.substring(0, classPath.length() - 12);
										
				// récupération en local du fichier "instr4.zip"
				instrFile = "file:///" + root + "instr4.zip";
			} else
				// récupération en ligne
				instrFile = sitePA + "instr4.zip";
			
			try {
				inputFile = new FileInputStream(arg[0]);
				tempFile = new RandomAccessFile("mid2wav4.tmp", "rw");
				outputFile = new RandomAccessFile(arg[1], "rw");
				outputFile.setLength(0);
			} catch (FileNotFoundException x) {System.out.print("ERROR: cannot open files");return;}
			mh = readHeader();
			// Format 2 is rejected. The tracks of formats 0 and 1 are merged into one list.
			if (mh == null) {System.out.print("ERROR: faulty MIDI header");return;}
			else if (mh.SMFtype > 1) {System.out.print("ERROR: cannot process this MIDI file type (2)");return;}
			// tempo par défaut : 500000 µs par noire, jusqu'au premier évènement de tempo
			tempo = mh.ticks4 / (500000 * 1e-6) * dt;
			
			// liste d'événements MID
			event trackList = null,
							evStr,	// les événements supplémentaires de ce bloc
							p,
							q;
		
			int track = 0;
			while (track < mh.tracks) {
				// chercher un bloc de piste
				if (seekChunk('M','T','r','k') == 0) {System.out.print("ERROR: corrupted MIDI file");return;}
				// déroulement d'une piste
				p = null;
				q = trackList;
				evStr = readEvent();
				while (evStr.type != 0) {
					// trackList keeps each date as a delta from the previous element. While
					// walking it, evStr.date is reduced by every earlier element, so inserting it
					// before q keeps all absolute times. A previous end-of-track reached this way
					// is dropped, because the current track runs later.
					if (q != null && q.date <= evStr.date)
						if (q.type == 1)
							// destruction de tous les événements restants s'il y en a
							// car celui de fin de piste est le plus lointain
							q = null;
						else {
							// le champ de évnt à insr. doit refléter l'écart re. avec l'évnt précédent.
							evStr.date -= q.date;
							p = q;
							q = q.suivant;
						}
						else {
						// An end-of-track is inserted only when it lies past every merged event (q
						// == null), so the list ends with a single type-1 event. After an
						// insertion, q's delta is reduced by the new one: q at 100 after p with a
						// new event at 30 leaves q at 70.
						if (evStr.type != 1 || q == null) {
								if (p == null) trackList = evStr;
								else p.suivant = evStr;
							p = evStr;
							evStr.suivant = q;
							// le nouv. evt. a une date ant. au suivant, donc on corrige la date
							if (q != null) q.date -= evStr.date;
						}
						// gagné... On peut fermer la piste...
						if (evStr.type == 1) break;
						// Sinon on charge l'événement suivant
						evStr = readEvent();
					}
				}
				// Type 0 means the data ran out, or an unhandled status appeared, before this
				// track's end-of-track, so the file is rejected.
				if (evStr.type == 0) {System.out.print("ERROR: corrupted MIDI file");return;}
				track++;
			}
			inputFile.close();
		
			System.out.print("Synthesis");
			int samples = 0;
			double dt1 = trackList.date;	// délai avant le premier évènement
			double peak = 0;
			note = new noteJouee[MAXNOTES];
			q = trackList;
			// Runs one output sample per pass until the end-of-track marker is reached and its
			// delay has elapsed; dt1 is the time in ticks still to wait before the next event is
			// applied.
			while (q.type != 1 || dt1 > 0) {
				while (dt1 <= 0 && q.type != 1) {
					doEvent(q);
					q = q.suivant;
					// Dates are deltas from the previous event, so every event with delta 0 is
					// applied before the same output sample.
					dt1 += q.date;
				}
				// Each output sample uses up tempo ticks of the wait.
				dt1 = dt1 - tempo;
				doNote();
				
				try {
					tempFile.writeFloat(sg);
					// sg is replaced by its absolute value only after it is written, so the file
					// keeps the sign. peak covers both channels and sets the normalization in
					// write_wave.
					if ((sg = Math.abs(sg)) > peak) peak = sg;
					tempFile.writeFloat(sd);
				} catch (IOException x) {
					System.out.println();System.out.print("ERROR: cannot write (disk full ?)");
					return;
				}
				if ((sd = Math.abs(sd)) > peak) peak = sd;
				
				samples++;
				if (samples % (fq * 1) == 0) System.out.print('.');
			}
				
			tempFile.seek(0);
			try {
				write_wave(tempFile, peak, samples, fq, 16, true);
			} catch (IOException x) {System.out.println();System.out.print("ERROR: writing (disk full ?)");return;}
			tempFile.close();
			outputFile.close();
			new File("mid2wav4.tmp").delete();
		}
	}
}
