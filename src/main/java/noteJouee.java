// note en cours de lecture
class noteJouee {
	int canal,
		volume,
		demi_ton;
	double t,		// temps écoulé depuis le début de la note (s)
		t2eon,		// temps restant avant la fin de la note (s)
		f;			// fréquence (Hz)
	enregistrement inst_rec;
	instrument inst;
	// rempli par Mid2Wav4.readperc
	percussion perc = new percussion();
}
