/**
 * Breadth-first search over a row-major tile grid (index y * w + x, 0 = free), moving in the four
 * axis directions only, so consecutive nodes always share a row or a column. The path is kept from
 * the goal (node 0) back to the start (node nodeCount() - 1); a count of 0 means no path.
 */
final class PathFinder {
    private int width, height;
    private byte[] grid;
    private int[] from;     // cell each visited cell was reached from, -1 = not visited
    private int[] queue;
    private int[] nodes;    // cell indices, goal first
    private int count;

    /**
     * Actor passes 10, 10, 5, 4 for the last four values. Their meaning is not evident from the
     * callers, and the search does not need them.
     */
    final void setup(int w, int h, byte[] cells, int p1, int p2, int p3, int p4) {
        width = w;
        height = h;
        grid = cells;
        if (from == null || from.length < w * h) {
            from = new int[w * h];
            queue = new int[w * h];
            nodes = new int[w * h];
        }
    }

    /**
     * The start cell itself need not be free. mode is always 0 and not used.
     */
    final void findPath(int sx, int sy, int mode, int gx, int gy) {
        count = 0;
        if (sx < 0 || sy < 0 || sx >= width || sy >= height
                || gx < 0 || gy < 0 || gx >= width || gy >= height) return;
        int start = sy * width + sx, goal = gy * width + gx;
        for (int i = width * height; --i >= 0;) from[i] = -1;
        from[start] = start;
        queue[0] = start;
        int head = 0, tail = 1;
        while (head < tail && from[goal] < 0) {
            int c = queue[head++];
            int x = c % width, y = c / width;
            for (int d = 0; d < 4; d++) {
                int nx = x, ny = y;
                if (d == 0) nx++;
                else if (d == 1) nx--;
                else if (d == 2) ny++;
                else ny--;
                if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
                int n = ny * width + nx;
                if (from[n] >= 0 || grid[n] != 0) continue;
                from[n] = c;
                queue[tail++] = n;
            }
        }
        if (from[goal] < 0) return;
        for (int c = goal; ; c = from[c]) {
            nodes[count++] = c;
            if (c == start) break;
        }
    }

    final int nodeCount() { return count; }

    final int nodeX(int i) { return nodes[i] % width; }

    final int nodeY(int i) { return nodes[i] / width; }
}
