package beldetia.naming.s2n;

import beldetia.common.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The numberings of a fused ring system by its orientation (P-25.3.3.1). The rings are laid on a
 * hexagonal grid, each ring a cell beside the rings it shares a bond with; a ring of other size
 * than six is fitted to the hexagon by bonds that face the same side or skip one. Of all turns and
 * reflections of the layout, those are permitted that have the most rings in a horizontal row, then
 * the most in the upper right quadrant about the centre of that row; each is numbered clockwise
 * from the most counterclockwise non-fusion atom of its upper right ring.
 */
abstract class FusedNumberingGenerator {

    /** The neighbour cells, counterclockwise from the right: x in half cells, y in rows up. */
    private static final int[] DX = {2, 1, -1, -2, -1, 1};
    /**
     * Side k and side k + 3 are opposite, because DX and DY change sign. Horizontal neighbours are
     * 2 half cells apart and diagonal ones 1.
     */
    private static final int[] DY = {0, 1, 1, 0, -1, -1};

    /**
     * The rings laid out: their cells, the side each faces with its first bond, whether its atom
     * order runs counterclockwise (1) or clockwise (-1), and the sides its bonds face after the
     * first.
     */
    private static class Layout {
        final int[] x;
        final int[] y;
        final int[] base;
        final int[] sense;
        final int[][] steps;
        /**
         * A layout with a conflict is kept but scores below every layout without one.
         */
        boolean conflict;

        Layout(int n, int[][] steps) {
            x = new int[n];
            y = new int[n];
            base = new int[n];
            sense = new int[n];
            this.steps = steps;
        }

        int side(int r, int bond) {
            // floorMod keeps the side within 0 to 5 when the sense is -1.
            return Math.floorMod(base[r] + sense[r] * steps[r][bond], 6);
        }
    }

    /** The numberings of the permitted orientations, each once. */
    static int[][] computePossibleNumberings(RingSystem rs) {
        ArrayList<int[]> res = new ArrayList<>();
        for (Layout l : bestLayouts(rs, 0)) {
            int[] numbering = number(rs, l, rs.molecule.getAtomCount());
            // Different layouts can give the same numbering, and layouts that yield null (no start
            // atom) are dropped.
            if (numbering != null && res.stream().noneMatch(n -> Arrays.equals(n, numbering))) {
                res.add(numbering);
            }
        }
        return res.toArray(new int[0][]);
    }

    /** The numberings of a permitted orientation and of it turned over about either axis and both. */
    static int[][] mirrorNumberings(RingSystem rs, int root, int atomCount) {
        // A best layout always exists, because every ring has at least one fitting and best starts
        // at -1.
        Layout l = bestLayouts(rs, root).get(0);
        int b = l.base[root];
        int s = l.sense[root];
        // The pairs of base side and sense give four orientations. These are the layout as laid,
        // flipped top to bottom (side k to -k), turned half round (k to k + 3) and flipped left to
        // right (k to 3 - k). Entries may be null.
        int[][] turns = {{b, s}, {-b, -s}, {b + 3, s}, {3 - b, -s}};
        int[][] res = new int[4][];
        for (int i = 0; i < 4; i++) {
            res[i] = number(rs, lay(rs, root, Math.floorMod(turns[i][0], 6), turns[i][1], l.steps), atomCount);
        }
        return res;
    }

    /** The layouts from the root ring with the best orientation, for all fittings of the rings. */
    private static ArrayList<Layout> bestLayouts(RingSystem rs, int root) {
        int n = rs.rings.size();
        ArrayList<ArrayList<int[]>> fittings = new ArrayList<>();
        int count = 1;
        for (int r = 0; r < n; r++) {
            ArrayList<int[]> f = fittings(rs, r);
            // This keeps the number of combinations near 1000: a ring that would push the count
            // past that keeps only its first fitting.
            if (count * f.size() > 1000) {
                f.subList(1, f.size()).clear();
            }
            count *= f.size();
            fittings.add(f);
        }
        ArrayList<Layout> res = new ArrayList<>();
        int best = -1;
        for (int c = 0; c < count; c++) {
            int[][] steps = new int[n][];
            // c is read as a mixed-radix number with one digit per ring, and each digit picks that
            // ring's fitting.
            for (int r = 0, k = c; r < n; k /= fittings.get(r).size(), r++) {
                steps[r] = fittings.get(r).get(k % fittings.get(r).size());
            }
            // Six starting sides times two senses cover all turns and reflections.
            for (int turn = 0; turn < 12; turn++) {
                Layout l = lay(rs, root, turn % 6, turn < 6 ? 1 : -1, steps);
                int score = score(l);
                // All layouts tying for the top score are kept.
                if (score > best) {
                    best = score;
                    res.clear();
                }
                if (score == best) {
                    res.add(l);
                }
            }
        }
        return res;
    }

    /**
     * The sides the bonds of the ring face, counted from its first bond, in the ways of fitting it to
     * a hexagon that place its fusion bonds differently: a ring of n atoms turns by one side from bond
     * to bond, except at |6 - n| bonds, where it turns by two (n < 6) or by none (n > 6).
     */
    private static ArrayList<int[]> fittings(RingSystem rs, int r) {
        int[] ring = rs.getRing(r);
        int n = ring.length;
        int[][] fusions = rs.getFusions(r);
        ArrayList<int[]> res = new ArrayList<>();
        ArrayList<String> placed = new ArrayList<>();
        // Rings with at most one fusion, or more than 12 atoms, get the single fitting of mask 0.
        // The limit of 12 bounds the mask loop at 4096.
        boolean fit = fusions.length > 1 && n <= 12;
        for (int mask = 0; mask < (fit ? 1 << n : 1); mask++) {
            if (fit && Integer.bitCount(mask) != Math.abs(6 - n)) {
                continue;
            }
            int[] steps = new int[n];
            for (int j = 1; j < n; j++) {
                // Shift binds looser than minus, so bit j - 1 marks bond j. For a five-membered
                // ring with mask 1, the steps are 0, 2, 3, 4, 5, skipping side 1.
                steps[j] = steps[j - 1] + ((mask >> j - 1 & 1) == 0 ? 1 : n < 6 ? 2 : 0);
            }
            StringBuilder sides = new StringBuilder();
            for (int[] f : fusions) {
                // Fittings are told apart only by the sides of the fusion bonds relative to the
                // first one. Each side is a single digit, so the string is a unique key.
                int side = steps[RingSystem.bond(ring, new int[] {f[1], f[2]})] - steps[RingSystem.bond(ring, new int[] {fusions[0][1], fusions[0][2]})];
                sides.append(Math.floorMod(side, 6));
            }
            if (!placed.contains(sides.toString())) {
                placed.add(sides.toString());
                res.add(steps);
            }
        }
        return res;
    }

    /**
     * Lays the rings out from the root ring, whose first bond faces the given side and whose atom
     * order turns in the given sense: each fused ring in the cell beyond the shared bond, turned to
     * face it; a conflict if a ring comes to two places or two rings to one cell.
     */
    private static Layout lay(RingSystem rs, int root, int base, int sense, int[][] steps) {
        int n = rs.rings.size();
        Layout l = new Layout(n, steps);
        l.base[root] = base;
        l.sense[root] = sense;
        IntVector queue = new IntVector();
        queue.add(root);
        for (int q = 0; q < queue.size(); q++) {
            int a = queue.get(q);
            int[] ringA = rs.getRing(a);
            for (int[] f : rs.getFusions(a)) {
                int b = f[0];
                int[] ringB = rs.getRing(b);
                int[] atoms = {f[1], f[2]};
                int ja = RingSystem.bond(ringA, atoms);
                int jb = RingSystem.bond(ringB, atoms);
                int side = l.side(a, ja);
                // the shared bond runs the other way round in the other ring
                int sense2 = ringA[ja] == ringB[jb] ? -l.sense[a] : l.sense[a];
                // This turns ring b so that its bond jb faces side + 3. For example, side 0 with
                // sense2 = 1 and steps[b][jb] = 2 gives base2 = 1, and 1 + 2 = 3.
                int base2 = Math.floorMod(side + 3 - sense2 * steps[b][jb], 6);
                int x = l.x[a] + DX[side];
                int y = l.y[a] + DY[side];
                // A sense of 0 marks a ring not yet placed, and the root's sense is set before the
                // walk.
                if (l.sense[b] == 0) {
                    l.x[b] = x;
                    l.y[b] = y;
                    l.base[b] = base2;
                    l.sense[b] = sense2;
                    queue.add(b);
                } else if (l.sense[b] != sense2 || l.base[b] != base2 || l.x[b] != x || l.y[b] != y) {
                    l.conflict = true;
                }
            }
        }
        for (int r = 0; r < n; r++) {
            // Every ring must be reached and be the first ring in its cell, so two rings sharing a
            // cell mark a conflict.
            l.conflict |= l.sense[r] == 0 || ringAt(l, l.x[r], l.y[r]) != r;
        }
        return l;
    }

    /** The first ring in the cell, -1 if none. */
    private static int ringAt(Layout l, int x, int y) {
        for (int r = 0; r < l.x.length; r++) {
            if (l.x[r] == x && l.y[r] == y) {
                return r;
            }
        }
        return -1;
    }

    /**
     * The rank of the orientation: no conflict, then the rings of the longest horizontal row, then
     * those in the upper right quadrant about the centre of such a row, counted in quarters (a ring
     * on an axis counts half, one on both a quarter).
     */
    private static int score(Layout l) {
        int best = 0;
        for (int r = 0; r < l.x.length; r++) {
            // Only rings that start a row are measured, that is rings with no ring two half cells
            // to their left.
            if (ringAt(l, l.x[r] - 2, l.y[r]) != -1) {
                continue;
            }
            int len = 1;
            while (ringAt(l, l.x[r] + 2 * len, l.y[r]) != -1) {
                len++;
            }
            int quarters = 0;
            for (int t = 0; t < l.x.length; t++) {
                // Offsets are taken from the row centre, len - 1 half cells right of the first
                // ring. A weight of 2 means right or above, 1 on the axis and 0 otherwise, so the
                // upper right quadrant scores 4.
                int dx = l.x[t] - l.x[r] - len + 1;
                int dy = l.y[t] - l.y[r];
                quarters += (dx > 0 ? 2 : dx == 0 ? 1 : 0) * (dy > 0 ? 2 : dy == 0 ? 1 : 0);
            }
            // Row length outweighs quarters while there are fewer than 2500 rings. For example,
            // three rings in a row give quarters 0 + 1 + 2 = 3, so the score is 30003.
            best = Math.max(best, len * 10000 + quarters);
        }
        // Any layout without a conflict ranks above every layout with one.
        return (l.conflict ? 0 : 1 << 28) + best;
    }

    /**
     * The numbering of the layout: clockwise around the periphery from the most counterclockwise
     * non-fusion atom of the upper right ring, the farthest right in the top row; null if that ring
     * has none.
     */
    private static int[] number(RingSystem rs, Layout l, int atomCount) {
        int u = 0;
        for (int r = 1; r < l.x.length; r++) {
            // The highest row wins, then the farthest right ring, and ties keep the lower ring
            // index.
            if (l.y[r] > l.y[u] || l.y[r] == l.y[u] && l.x[r] > l.x[u]) {
                u = r;
            }
        }
        int[] ring = rs.getRing(u);
        int s = l.sense[u];
        for (int i = 0; i < ring.length; i++) {
            // The start is an atom with ringCount 1 whose next atom in the ring's sense has
            // ringCount above 1, so it is the last such atom going counterclockwise.
            if (rs.ringCount(ring[i], -1) == 1 && rs.ringCount(ring[Math.floorMod(i + s, ring.length)], -1) > 1) {
                int[] res = new int[atomCount];
                // Passing -s numbers the atoms clockwise.
                rs.fusedNumbering(u, i, -s, res);
                return res;
            }
        }
        return null;
    }
}
