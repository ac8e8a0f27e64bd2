/*
 * Declares an empty public class with only Java's implicit default constructor.
 */
package teq.qDial2013Free;

public class Entry {
}
