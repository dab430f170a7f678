/*
 * Lays out and draws text inside the Graphics clip rectangle in four ways: scrolling it upward
 * when it does not fit, typing it out one character at a time with colored spans, showing it one
 * page at a time, and sliding a single line sideways. All state is static and shared, so only one
 * text is laid out at a time. reset or clearAll mark the layout stale, and the next draw call then
 * wraps the new text to the clip width. The paged modes set linesPerPage and pageCount on that
 * first draw, and nextPage steps through the pages.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {   //文字显示类
    /**文本数组*/
    private static Vector lines = new Vector() ;

    /**需要重新排版的标记*/
    private static boolean needsLayout = false ;

    /**竖往上卷的文字当前偏移*/
    private static int scrollOffset = 0 ;

    /**分页文本的总页数*/
    public static int pageCount = 0 ;

    /**每页行数*/
    private static int linesPerPage = 0 ;

    /**当前页码,从0开始计算*/
    public static int currentPage = 0 ;

    /**当前行已显示的字符数*/
    private static int charCount = 1 ;

    /**已显示到的行(不含)*/
    private static int lineIndex = 1 ;

    /**
     * Set by drawHighlighted once the last line of the current page is fully typed; cleared by
     * nextPage and clearAll.
     */
    public static boolean finished = false ;

    private static String[] segments ;		//分页

    /**
     * Each entry holds one span split on ':', giving a start index, a color code and an end index,
     * all counted over the whole wrapped text.
     */
    private static String[][] colorSpans ;	//染色

    /**
     * Pixels the marquee line has slid to the left.
     */
    private static int marqueeOffset = 0 ;

    /**
     * Time of the last marquee restart; sliding waits 2 seconds after it.
     */
    private static long marqueeTime = 0 ;
    
	/** 按宽度把文本拆成多行的方法
	 *  @param f  显示用的字体
	 *  @param a_txt  要换行的String字符串
	 *  @param subWidth 换行范围
	 *  @return 返回已经换行的Vector
	 *  */
    private static Vector wrapText( Font f, String a_txt, int subWidth) {
        Vector ret= new Vector();			//建立临时文本数组
        int str_width = 0;					//文本宽度

        int strindex = 0;					//子字符串索引
        int lineStrWidth = 0;				//文本长度

        for (int i=0; i<( a_txt.length()); i++){
            char ch = a_txt.charAt(i);
            // A newline or '~' ends the line early and is itself dropped.
            boolean parag = '\n'==ch || '~'==ch;
            boolean punctuation = ('.'==ch || '?'==ch || ','==ch || '!'==ch
                              || '。'==ch || '？'==ch || '！'==ch || '，'==ch );
            int charWidth = f.charWidth(ch);
            lineStrWidth += charWidth;
            if(parag){
                ret.addElement(a_txt.substring(strindex,i));//换段落
                strindex = i+1; 								//新段落的开始位置
                lineStrWidth =0;
            }

            // Once the summed width reaches the limit, the line ends before the current character.
            // If that character is punctuation, the line ends one character earlier, so the
            // punctuation starts the next line together with the character before it.
            if(lineStrWidth>=subWidth){
                //换行
                int lineEnd = (punctuation)?i-1:i;
                ret.addElement(a_txt.substring(strindex,lineEnd));//开始位置，结束位置；
                strindex =lineEnd;
                // Setting i to one before lineEnd makes the loop measure the character at lineEnd
                // again as the first one of the new line. Example: with a width of 30 and 10-pixel
                // glyphs, "abcd" yields "ab" and "cd".
                i = lineEnd - 1;

                lineStrWidth =0;
            }
            else if( i == a_txt.length() -1){
                ret.addElement(a_txt.substring(strindex,a_txt.length()));//开始位置，结束位置；
            }
        }
        return ret;
    }
	/** 重置文本显示状态的方法 */
    public static void reset() {
        // Only the scroll and page counters are reset here; unlike clearAll, this leaves the
        // typing position as it is.
        needsLayout = true;
        //1.重置所有数据
        scrollOffset = 0;
        pageCount=0;
        linesPerPage=0;
        currentPage=0 ;
    }
	/** 重绘文本的方法
	 *  @param g  要显示在屏幕上文本的设备接口
	 *  @param txt  要换行的String字符串
	 *  @param font  显示用的字体
	 *  @param color 显示的文本信息颜色
	 *  */
    public static void drawText
    (Graphics g,String txt, Font font, int color) {
        int x_offs = g.getClipX() ;
        int y_offs = g.getClipY() ;
        int width = g.getClipWidth() ;
        int height = g.getClipHeight() ;

        if (needsLayout) {
            lines = wrapText(font,txt,width);
            needsLayout = false;
        }
        g.setFont(font);
        g.setColor(color);

        int len = lines.size();
        // Overflow is judged by comparing the total height of all lines against the clip height.
        boolean overflows = len * font.getHeight() > height ;

        if(overflows){
            for (int i=0 ; i<lines.size();i++) {
                // The lines start at the bottom of the clip and rise by scrollOffset, which grows
                // 2 pixels per call.
                g.drawString(lines.elementAt(i).toString(), x_offs, y_offs+height-scrollOffset, 0);
                y_offs += font.getHeight() ;
            }

            // Once the text has moved a full text height plus the clip height, the offset restarts
            // at 0 and that frame skips the step.
            if(scrollOffset > font.getHeight()*lines.size()+height){
                scrollOffset =0 ;
                return ;
            }
            scrollOffset+=2 ;
        }
        else{
            for (int i=0 ; i<lines.size();i++) {
                g.drawString(lines.elementAt(i).toString(), x_offs, y_offs, 0);
                y_offs += font.getHeight() ;
            }
        }
    }

    public static void nextPage(){
        // Wraps to page 0 after the last page. lineIndex is an exclusive bound, so setting it to
        // the page's first line plus one restarts typing on that line's first character.
        currentPage = (currentPage+1)%pageCount;
        charCount = 1 ;lineIndex = linesPerPage* currentPage+1;
        finished =false ;
    }

    public static boolean isLastPage(){
        return currentPage == pageCount - 1 ;
    }

    public static boolean hasMore(){
        return !finished ;
    }

    public static void clearAll(){
        needsLayout=true;pageCount=0;linesPerPage=0;
        currentPage=0;charCount = 1;lineIndex = 1;
        finished=false;segments=null;colorSpans=null;
    }

	/** 逐字显示并染色文本的方法
	 *  @param g  要显示在屏幕上文本的设备接口
	 *  @param txt  要换行的String字符串
	 *  @param font  显示用的字体
	 *  @param color 显示的文本信息颜色
	 *  */
    public static void drawHighlighted(Graphics g,String txt, Font font, int color) {
        int x_offs = g.getClipX() ;
        int y_offs = g.getClipY() ;
        int width = g.getClipWidth() ;
        int height = g.getClipHeight() ;
        g.setColor(color);
        g.setFont(font);
        if (needsLayout) {
            // Only the text before the first '#' is shown; each later part is split on '$' into
            // spans.
            segments = splitText( txt,'#');
            for(int i=1;i<segments.length;i++){
                String[] seg = splitText(segments[i],'$');
                colorSpans = new String[seg.length][];
                for(int j=0;j<seg.length;j++){
                    colorSpans[j] = splitText(seg[j], ':');
                }
            }

            lines = wrapText(font, segments[0], width);
            needsLayout = false;
            // The page count is the number of lines divided by lines per page, rounded up; for
            // example, 7 lines at 3 per page give 3 pages.
            linesPerPage = height/font.getHeight();
            pageCount = lines.size()%linesPerPage == 0 ? lines.size()/linesPerPage : lines.size()/linesPerPage + 1 ;
        }

        int pagedColors = 0;
        int start = linesPerPage* currentPage;
        // The last page ends at the final line, so it may be shorter than the others.
        int end = currentPage==pageCount-1? lines.size() : linesPerPage* (currentPage + 1);
        // The lines from the page start up to lineIndex are drawn, and the last of them is only
        // partly typed unless finished is set.
        for(int i=start;i<lineIndex;i++){
            // This is the line's character offset within the wrapped text, and span indexes are
            // compared against it.
            int indexOfAllTxt = 0;
            for(int j=0;j<i;j++){
                indexOfAllTxt += lines.elementAt(j).toString().length() ;
            }

            int t_x_offs = x_offs ;
            String line = lines.elementAt(i).toString() ;
            boolean isRunning = !finished && i==lineIndex-1;
            int runningCount = isRunning?Math.min(charCount, line.length()):line.length();
            for(int j=0 ;j<runningCount ;j++) {
                char c = line.charAt(j) ;
                g.setColor(0xffffff);
                if (colorSpans != null) {
                    for (int k = 0; k < colorSpans.length; k++) {
                        int beginIndex = Integer.parseInt(colorSpans[k][0]) ;
                        int endIndex = Integer.parseInt(colorSpans[k][2]) ;
                        // The first span covering this character's offset sets its color: code 1
                        // is red, 2 is yellow and 3 is green, and any other code stays white.
                        if(j+indexOfAllTxt>=beginIndex && j+indexOfAllTxt<=endIndex){
                            switch(Integer.parseInt(colorSpans[k][1])){
                                case 1: g.setColor(0xff0000); break;
                                case 2: g.setColor(0xffff00); break;
                                case 3: g.setColor(0x00ff00); break;
                            }	break;
                        }
                    }
                }

                g.drawChar(c, t_x_offs, y_offs, 0);
                t_x_offs += font.charWidth(c) ;
            }

            if(isRunning){
                // The count wraps to 0 when it reaches the line length, which signals a full line.
                // Example: for a line of length 5, the count runs 1, 2, 3, 4 and then 0.
                charCount = (charCount+1)%Math.max(line.length(), 1);
            }
            y_offs += font.getHeight() ;
        }

        if(finished){
            lineIndex = end ; return;
        }
        // A full line moves typing on to the next line, or marks the page finished if it was the
        // page's last line.
        if(charCount==0){
            if(lineIndex==end){
                finished=true;return;
            }

            lineIndex=(lineIndex+1)%end;charCount=1;
            // When lineIndex + 1 equals end, the modulo gives 0, so lineIndex is capped at end
            // instead.
            if(lineIndex==0){
                lineIndex=end;
            }
        }

        return;
    }

    public static void drawPaged (Graphics g,String txt, Font font, int color) {
        int x_offs = g.getClipX() ;
        int y_offs = g.getClipY() ;
        int width = g.getClipWidth() ;
        int height = g.getClipHeight() ;
        g.setColor(color);
        g.setFont(font);
        if (needsLayout) {
            lines = wrapText(font, txt, width);
            needsLayout = false;
            linesPerPage = height/font.getHeight();
            pageCount = lines.size()%linesPerPage == 0 ? lines.size()/linesPerPage : lines.size()/linesPerPage + 1 ;
        }

        // Only the lines of currentPage are drawn, using the same page split as drawHighlighted.
        int start = linesPerPage* currentPage;
        int end = currentPage==pageCount-1? lines.size() : linesPerPage* (currentPage + 1);
        for(int i=start ;i<end ;i++) {
            g.drawString(lines.elementAt(i).toString(), x_offs, y_offs, 0);
            y_offs += font.getHeight() ;
        }
    }

    public static void resetMarquee(){
        // Puts the marquee back at its left edge and starts the 2-second pause again.
        marqueeOffset = 0 ; marqueeTime = System.currentTimeMillis();
    }

    public static void drawMarquee(Graphics g, Font font, int color, String txt) {
        int x_offs = g.getClipX() ;
        int y_offs = g.getClipY() ;
        int width = g.getClipWidth() ;
        int height = g.getClipHeight() ;
        g.setFont(font);
        g.setColor(color);
        if(font.stringWidth(txt) > width){
            g.drawString(txt, x_offs-marqueeOffset, y_offs, 0);
            // The line slides one pixel per call, but only once 2 seconds have passed since the
            // last restart.
            if(System.currentTimeMillis()-marqueeTime>2000)	marqueeOffset++;
            // It restarts after moving 20 pixels past its hidden width; for example, 150-pixel
            // text in a 100-pixel clip resets once the offset passes 70.
            if(marqueeOffset > font.stringWidth(txt) - width + 20) {
                marqueeOffset = 0 ; marqueeTime = System.currentTimeMillis();
            }
        }
        else{
            g.drawString(txt,x_offs, y_offs, 0);
        }
    }
	/** 分割字符串的方法
	 *  @param txt  要分割的String字符串
	 *  @param pattern  分割字符
	 *  @return 已经分割好的子字符串数组
	 *  */
    private static String[] splitText(String txt, char pattern) {
        if (txt == null)
            return null;
        int startindex = 0 ; Vector elements = new Vector() ;
        int index = txt.indexOf(pattern);
        // Without a separator, the text comes back whole and untrimmed.
        if ( index < 0) {
            return new String[] {
                       txt
                   };
        }
        while (index >= 0){
            String send = txt.substring(startindex, index);
            send = send.trim();
            // Pieces are trimmed and empty ones are dropped; for example, "a$ $b" split on '$'
            // gives a and b.
            if(send.length()>0)
                elements.addElement(send) ;
            startindex = index+1 ;
            index = txt.indexOf(pattern, startindex);
        }

        if(startindex <= txt.length()-1){
            String send = txt.substring(startindex).trim();
            if(send.length()>0)
                elements.addElement(send) ;
        }

        String[] result = null ;
        if(elements.size() > 0) {
            result = new String[elements.size()] ;
        }
        elements.copyInto(result) ;
        return result;
    }
	/** 字符替换的方法
	 *  @param TEXT  要进行字符替换的字符串
	 *  @param FROM  所要替换的字符串
	 *  @param TO    要替换成的字符串
	 *  @return 返回已经替换的String字符串
	 *  */
    public static String replaceAll(String TEXT,final String FROM, final String TO){
        String ret = TEXT ;
        // An empty FROM leaves the text unchanged instead of matching everywhere.
        int index = FROM.length() > 0 ? ret.indexOf(FROM) : -1;
        while(index>=0){
            ret = ret.substring(0,index) + TO + ret.substring(index+FROM.length(), ret.length());
            // The search resumes after the inserted TO, so a TO that contains FROM is not replaced
            // again; for example, replacing a with ab in "aa" gives "abab".
            index = ret.indexOf(FROM, index + TO.length());
        }
        return ret;
    }
}
