// enregistrement d'un instrument, joué pour les notes note1 à note2
class enregistrement {
	echantillon wt;
	short note1,
		note2;
	float rel_amp,
		decr_time,
		sust_decr_time,
		vbr_freq,
		vbr_amp,
		left,
		right;
}
