package hu.selronia.mibandage.anr;

/*
 * Signals an Application Not Responding (ANR) error.
 */
public class AnrException extends Exception {

}
