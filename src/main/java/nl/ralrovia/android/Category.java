/*
 * Lists the eight article categories as lowercase constants.
 */
package nl.ralrovia.android;

public enum Category {
	abdomen,
	breast,
	cardio,
	chest,
	headneck,
	msk,
	neuro,
	ped
}
