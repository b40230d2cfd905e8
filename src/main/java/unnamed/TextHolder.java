/*
 * Holds mutable text. The constructor ignores its argument, so text starts null.
 */
package unnamed;

public final class TextHolder {

	public String text;

	public TextHolder(TextSource textView) {
	}
}
