/**
 * Holds a percussion hit's wavetable with its decay times and left and right levels.
 */
class percussion {
	echantillon wt;
	float decr_time,
		sust_decr_time,
		left,
		right;
}
