// wavetable
class echantillon {
	int fe;			// fréquence d'échantillonnage (Hz)
	float e[];		// échantillons
	float arms,		// amplitude quadratique moyenne
		ff;			// fréquence fondamentale (Hz)
	String name;
	echantillon next;	// wavetable suivant chargé pour le même instrument
}
