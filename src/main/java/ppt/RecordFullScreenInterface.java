/*
 * Accepts a block of bytes tagged with an integer timestamp.
 */
package ppt;

public interface RecordFullScreenInterface
{
	public int write( byte[] data, int timeStamp );
}
