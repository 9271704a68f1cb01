/*
 * Three fill levels a buffer can be in: empty, partly filled or full.
 */
package JalmeRen;

enum BufferState {
	
	Empty,
	Partial,
	Full;

}
