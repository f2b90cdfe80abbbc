// évènement MIDI, maillon de la liste fusionnée des pistes
class event {
	int type,		// voir Mid2Wav4.readEvent
		date,		// écart en ticks avec l'évènement précédent
		channel,
		data,
		data2;
	event suivant;
}
