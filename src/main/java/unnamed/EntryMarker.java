/*
 * Declares no members of its own and only extends BaseRecord.
 */
package unnamed;

public interface EntryMarker extends BaseRecord {
}
