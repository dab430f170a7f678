/*
 * Splits the event script table into groups and hands matching entries to the map screen as their
 * time and position come up. start must run first. It cuts StaticData.eventScripts into buckets,
 * each one closed by an entry whose byte 2 is 1, and then enters bucket 0. collectMatches runs the
 * matching entries of the current bucket through the sink and removes them, and it parks entries
 * flagged at byte 3 in items, which handleMode later checks by mode. nextBucket moves to the next
 * group, and getBucketIds and setBucketIds read or rebuild the current bucket by id.
 */
package unnamed;

import java.util.Vector;

/**
 * 按分组管理移动数据
 */
public final class MoveSelector {
    /**
     * Entries set aside by collectMatches; handleMode scans them and removeById drops them by
     * their byte 0.
     */
    public Vector items = new Vector() ;
    private Vector[] buckets ;
    /**
     * Set by nextBucket to the entry it takes out of the bucket it enters; left unchanged when
     * that bucket is empty or past the end.
     */
    public byte[] current ;
    /**
     * Filled by handleMode in mode 0 with the parked entry whose position matched.
     */
    public byte[] selected ;
    public int bucketIndex = 0 ;

    private MapScreen sink ;

    public MoveSelector(MapScreen sink){
        this.sink = sink ;
    }

	/**
	 * 把移动数据按分组整理并进入第一组
	 * @return 第一条数据的模式值
	 */
    public final byte start() {
        //得到模式分组
        byte mode = StaticData.eventScripts[0][1] ;
        // One bucket per closing entry plus one for the tail. Example: byte 2 flags 0, 1, 0 give
        // two buckets, [s0, s1] and [s2].
        int groups = 1 ;
        int i ;

        for( i=0 ; i<StaticData.eventScripts.length ; i++ ){
            if( StaticData.eventScripts[i][2] == 1 ) {
                groups++ ;
            }
        }

        buckets = new Vector[groups] ;

        int bucket = 0 ;
        for( i=0 ; i<StaticData.eventScripts.length ; i++ ){
            if(StaticData.eventScripts[i][2] != 1) {
                if( buckets[bucket] == null ) buckets[bucket] = new Vector() ;
                buckets[bucket].addElement( StaticData.eventScripts[i] ) ;
            }
            else{
                // A closing entry stays in the bucket it ends, and only the entries after it go to
                // the next bucket.
                if( buckets[bucket] == null ) buckets[bucket] = new Vector() ;
                buckets[bucket].addElement( StaticData.eventScripts[i] ) ;
                bucket ++ ;

            }
        }
        // 最后一条指令结束分组时，其后的空组
        if( buckets[bucket] == null ) buckets[bucket] = new Vector() ;

        // Starting at -1 lets nextBucket land on bucket 0 and pull its last entry into current.
        bucketIndex = -1 ; nextBucket() ;
        return mode ;
    }

	/**
	 * 找到对应的指令ID数组
	 * @return 一维数组 - 指令ID组
	 */
    public final byte[] getBucketIds() {
        byte[] ret = new byte[buckets[bucketIndex].size()] ;
        for( int i=0 ; i<ret.length ; i++ ) {
            // Byte 0 of each entry serves as its id.
            ret[i] = ( (byte[]) buckets[bucketIndex].elementAt(i) )[0] ;
        }
        return ret ;
    }

	/**
	 * 设置对应的指令ID数组
	 * @param ids 一维数组 - 指令ID组
	 */
    public final void setBucketIds(byte[] ids) {
        buckets[bucketIndex] = new Vector() ;
        for( int i=0 ; i<ids.length ; i++ ) {
            // Each id is used as an index into eventScripts, so the bucket is rebuilt from the
            // shared table in the order the ids are given.
            buckets[bucketIndex].addElement( StaticData.eventScripts[ids[i]] ) ;
        }
    }

	/**
	 * 找到下一组的数据
	 */
    public final void nextBucket() {
        bucketIndex ++ ;
        // bucketIndex advances even when there is no bucket left or the bucket is empty; in those
        // cases current keeps its old value.
        if (bucketIndex < buckets.length && buckets[bucketIndex].size() != 0) {
            current = (byte[]) buckets[bucketIndex].lastElement() ;
            buckets[bucketIndex].removeElement(current) ;
        }
    }

    /**
     * 匹配移动的时间
     * @param nextTime 下一个时间
     * @param x x坐标
     * @param y y坐标
     * @return 向量容器 - 当前组剩余的数据
     */
    public final Vector collectMatches(int nextTime, int x, int y) {
        for (int i = 0; i < buckets[bucketIndex].size(); i++) {
            byte[] data = (byte[]) buckets[bucketIndex].elementAt(i);
            // A flagged entry that is due now leaves the bucket for items even when its position
            // does not match, so handleMode can look at it later.
            if (data[3] == 1
                    && nextTime == data[1]) {
                if(matches(data, nextTime, x, y)){
                    sink.runScript(data);
                }

                items.addElement(data) ;
                buckets[bucketIndex].removeElement(data) ;
                // Stepping back after a removal keeps the element that shifted into slot i from
                // being skipped.
                i-- ;
            }
            else{
                if(matches(data, nextTime, x, y)) {
                    sink.runScript(data) ;
                    buckets[bucketIndex].removeElement(data) ;
                    i-- ;
                }
            }
        }
        // The live bucket is returned, so any change the caller makes to it also changes this
        // selector's state.
        return buckets[bucketIndex];
    }

    public final boolean matches(byte[] data,int time,int x,int y) {
        return data[1]==time && matchesPair(data,x,y);
    }

    // data[5] 为坐标参数个数，之后依次是成对的 x、y
    private static boolean matchesPair(byte[] data,int x,int y) {
        // Byte 5 counts the coordinate bytes, and the pairs start at byte 6. Example: a count of 4
        // tests (data[6], data[7]) and then (data[8], data[9]). With an odd count, the last byte
        // is unused.
        byte nArgPair = data[5];
        // An entry with no coordinates matches any position.
        if (nArgPair == 0)
            return true;
        byte offs = 1;
        for(int i=0;i<(nArgPair/2);i++){
            if(data[5 + offs]==x && data[5 + offs+1]==y)
                return true ;
            offs+=2;
        }
        return false ;
    }

    public final byte handleMode(int nextTime,int x,int y,byte mode) {
        // With no parked items there is nothing to handle, whatever the mode.
        if (items.size() == 0) return -1 ;

        switch(mode){
        // Mode 0 picks the first parked item that is due now, lists positions and contains (x, y).
        // It stores that item in selected and reports 2.
        case 0:
            for(int i=0;i<items.size();i++){
                byte[] data = (byte[]) items.elementAt(i);
                if(data[1]==nextTime && data[5]!=0)
                    if(matchesPair(data,x,y)){
                        selected=data;
                        return 2 ;
                    }
            }
            break;

        // Mode 1 runs every parked item that is due now and lists no positions; it still returns
        // -1.
        case 1:
            for(int i=0;i<items.size();i++){
                byte[] data = (byte[]) items.elementAt(i);
                if(data[1]==nextTime )
                    if(data[5]==0)
                        sink.runScript(data);
            }
            break;
        }

        return -1 ;
    }

    public final void removeById(int id) {
        for(int i=0;i<items.size();i++){
            byte[] data = (byte[]) items.elementAt(i);
            if(data[0]==id)
                items.removeElement(data);
        }
    }
}
