package unnamed;

/**
 * 定点数学运算
 */
public final class MathUtil {
    /** 定点数的小数位数 */
    private static final int SHIFT = 20;

    /**
     * 波纹用的周期函数
     * @param angle 弧度，20位小数的定点数
     * @return 正弦值，20位小数的定点数
     */
    public static long sin(long angle) {
        // An angle of 1 << 20 means 1.0 radian and gives (int)(0.8415 * 1048576) = 882352. The
        // cast truncates toward zero.
        return (long) (Math.sin((double) angle / (1 << SHIFT)) * (1 << SHIFT));
    }
}
