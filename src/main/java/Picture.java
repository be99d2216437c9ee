/**
 * Reusable frame buffer whose first len bytes hold one received frame.
 */
public class Picture 
{
    public byte[] framepic;
    public int len;

    Picture(int piclen)
    {
        framepic = new byte[piclen];
        len = 0;
    }

}
