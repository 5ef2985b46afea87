/*
 * A Hashtable subclass that adds no members, so it behaves exactly as Hashtable.
 */
package solberel.util;

import java.util.Hashtable;

public class FastHashtable extends Hashtable {
}
