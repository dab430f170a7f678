/*
 * Finds a shortest route in grid steps between two cells by breadth-first search over a grid given
 * column first. A linked list of Node serves as the queue. The parent array records, for each cell
 * index row*cols+col, the cell it was first reached from: -2 means not yet visited and -1 marks
 * the start. On reaching the goal, the parents are walked back to the start to build the route.
 */
package unnamed;

import java.util.Vector;

/**
 * 地图寻路（广度优先）
 */
public final class PathFinder {

	/**
	 * 寻找从起点到终点的路径
	 * @param blocked blocked[col][row] == 1 表示不可通行
	 * @return 每一步为 byte[]{row, col}，不含起点；找不到时返回 null
	 */
    public final Vector findPath(int startRow, int startCol, int goalRow, int goalCol, byte[][] blocked) {
        int cols = blocked.length;
        // An empty grid has no blocked[0] to size the rows from.
        if (cols == 0) return null;
        int rows = blocked[0].length;
        // Only the goal must be open; the start is checked just for range, so a blocked start
        // still searches.
        if (!isOpen(goalRow, goalCol, blocked) || startCol < 0 || startRow < 0 || startCol >= cols || startRow >= rows) {
            return null;
        }
        // Example with 10 columns: row 2, col 3 is index 23, decoded back as 23/10 = 2 and 23%10 =
        // 3.
        int[] parent = new int[cols * rows];
        for (int i = 0; i < parent.length; i++) parent[i] = -2;
        int start = startRow * cols + startCol;
        parent[start] = -1;
        Node head = new Node();
        head.row = startRow;
        head.col = startCol;
        Node tail = head;
        while (head != null) {
            if (head.row == goalRow && head.col == goalCol) {
                Vector path = new Vector();
                // Inserting at the front puts the first step first; when start equals goal the
                // loop never runs and the route is empty, not null.
                for (int at = goalRow * cols + goalCol; at != start; at = parent[at]) {
                    path.insertElementAt(new byte[] {(byte) (at / cols), (byte) (at % cols)}, 0);
                }
                return path;
            }
            // Neighbours are tried up, down, left, right; this order picks among equally short
            // routes.
            for (int dir = 0; dir < 4; dir++) {
                int row = head.row + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
                int col = head.col + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
                // A cell is queued once, the first time it is seen, which is what makes the route
                // shortest.
                if (isOpen(row, col, blocked) && parent[row * cols + col] == -2) {
                    parent[row * cols + col] = head.row * cols + head.col;
                    Node next = new Node();
                    next.row = row;
                    next.col = col;
                    tail.next = next;
                    tail = next;
                }
            }
            head = head.next;
        }
        // The queue ran dry without meeting the goal, so it cannot be reached.
        return null;
    }

    private static boolean isOpen(int row, int col, byte[][] blocked) {
        return col >= 0 && row >= 0 && col < blocked.length && row < blocked[0].length && blocked[col][row] != 1;
    }
}
