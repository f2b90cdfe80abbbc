// en-tête MThd d'un fichier MIDI
class MIDIheader {
	int SMFtype,	// format (0, 1 ou 2)
		tracks,		// nombre de pistes
		ticks4;		// ticks par noire
}
