class instrument {
	enregistrement E[];
	echantillon samples_pool;	// wavetables déjà chargés
	float a_max;	// plus grand rel_amp des enregistrements
}
