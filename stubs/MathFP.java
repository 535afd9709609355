/**
 * Stand-in for the MathFP fixed-point library that the phone build links in. Numbers are held in
 * a long with 16 fraction bits, so the canvas's products of two values of about 100 stay far
 * inside a long; the work is handed on to java.lang.Math.
 */
public class MathFP
{
    private static final int FRACTION = 16;
    private static final double ONE = 1L << FRACTION;

    public static final long PI = toFP(Math.PI);

    public static long toFP(long value)
    {
        return value << FRACTION;
    }

    public static long toLong(long fp)
    {
        return fp >> FRACTION;
    }

    public static long mul(long a, long b)
    {
        return (a * b) >> FRACTION;
    }

    public static long sqrt(long fp)
    {
        return toFP(Math.sqrt(fp / ONE));
    }

    public static long sin(long fp)
    {
        return toFP(Math.sin(fp / ONE));
    }

    public static long cos(long fp)
    {
        return toFP(Math.cos(fp / ONE));
    }

    private static long toFP(double value)
    {
        return Math.round(value * ONE);
    }
}
