package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * 绘图指令
 */
public final class DrawCommand {
    private static int cellWidth = 16;
    private static int cellHeight = 16;

    private int type;				//类型: 0 绘制帧, 1 动画, 2 填充矩形
    private int color;				//颜色
    private Sprite sprite;			//精灵图片
    private int index;				//帧或动画的序号
    private static Hashtable cache;				//按ID缓存的动画精灵

	/**
	 * 创建绘图指令
	 * @param sprite 精灵
	 * @param type 类型
	 * @param value 值
	 */
    public DrawCommand(Sprite sprite, int type, int value) {
        this.sprite = sprite;
        this.type = type;
        if( type == 2 ) {
            this.color = value ;
        }
        else {
            // Only the low 8 bits are kept, so the frame or animation index is always 0 to 255;
            // for example, a value of 0x1234 gives index 0x34 (52).
            this.index = (short) (value & 0xff) ;
        }
    }

    /**
     * 重置缓存
     * @param cellWidth 宽度
     * @param cellHeight 高度
     */
    public static void resetCache(int cellWidth, int cellHeight) {
        DrawCommand.cellWidth = cellWidth ;
        DrawCommand.cellHeight = cellHeight ;
        cache = new Hashtable() ;
    }

	/**
	 * 绘制角色
	 * @param g 设备接口
	 * @param x x坐标
	 * @param y y坐标
	 * @param id 角色ID
	 */
    public final void draw(Graphics g, int x, int y, int id) {
        switch (type) {
        //渲染动画效果
        case 0:
            sprite.drawFrameAt(g, x, y, index);
            break;
        case 1:	//拾取指令
            // The cache is created only by resetCache, which must run before any type 1 draw. Each
            // id gets its own Sprite copy, so every character's animation advances on its own.
            Sprite s = (Sprite) cache.get("" + id) ;
            if (s == null) {
                s = new Sprite(sprite) ;
                s.setSequence(index) ;
                cache.put("" + id, s) ;
            }
            s.updateAndDraw(g, x, y) ;
            break;
        case 2:	//填充矩形
            g.setColor(this.color) ;
            // The cell is centred on (x, y). With the default 16x16 cell it is filled from (x-8,
            // y-8).
            g.fillRect(x-cellWidth/2,y-cellHeight/2,cellWidth,cellHeight) ;
            break ;
        }
    }
}
