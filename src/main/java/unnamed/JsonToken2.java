/*
 * Ten token kinds of a JSON stream, closing with END_DOCUMENT.
 */
package unnamed;

public enum JsonToken2 {
  BEGIN_ARRAY,
  END_ARRAY,
  BEGIN_OBJECT,
  END_OBJECT,
  NAME,
  STRING,
  NUMBER,
  BOOLEAN,
  NULL,
  END_DOCUMENT
}
