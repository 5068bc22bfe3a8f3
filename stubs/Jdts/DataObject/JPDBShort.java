/*
 * Stand-in for the Jdts data-object library, which no registry serves: an out-parameter holder
 * with the one field that CSMSRqstr reads and sets.
 */
package Jdts.DataObject;

public class JPDBShort{
	public short value;
}
