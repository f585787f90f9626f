package talbevel.siteminder.javaagent;

/**
 * A byte buffer: the first length bytes of data are its content.
 */
public class BinaryBuffer
{
    public int length;
    public byte[] data;

    public BinaryBuffer()
    {
    }

    public BinaryBuffer(byte[] data)
    {
        this.data = data;
        this.length = (data != null) ? data.length : 0;
    }
}
