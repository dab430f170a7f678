package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 屏幕波纹效果
 */
public final class WaveEffect {
    private static long t = 0;
    private static long oldTime = 0;

	/** 绘制波纹效果的方法
	 *  @param g  显示的设备接口
	 *  @param image  显示的图片
	 *  @param height  波纹区域的高度
	 *  */
    public static void drawWave(Graphics g, Image image, boolean bShowOnly,
                                int speed, int viewLeft, int viewRight,
                                int viewTop, int height,
                                int region_x, int region_y, int width) {
        if (height < 0 || 240 > image.getWidth()
                || 0 + height > image.getHeight())
            throw new IllegalArgumentException();

        final long o = height >> 3;
        if (System.currentTimeMillis() - oldTime > 150) {
            t++;
            oldTime = System.currentTimeMillis();
        }

        int max = height;
        for (int y = 0; y < max; ++y) {
            int r = (int) (o * (y + 20) * MathUtil.mix(o * (max - y) / (y + 1) + t << 20) / max * 5 / 10 >> 20);
            if (y + r < 0) r = -y;
            else if (y + r >= max) r = max - y - 1;
            g.setClip(0, 160 + y, 240, 1);
            g.drawImage(image, 0, 160 - height + 1 + (y << 1) + r, 20);
        }
    }
}
