/*
 * Three priority levels, with ordinals from 0 for DEFAULT to 2 for HIGHEST.
 */
package unnamed;

public enum Priority {
	DEFAULT,
	VERY_LOW,
	HIGHEST
}
