/*
 * Answers fit queries over a fixed list of rectangles by keeping two copies sorted by height and
 * by width, each entry tagged with its position in the original list. For a bounding rectangle, a
 * binary search in each copy finds the prefix whose height, or width, is at most the bound;
 * indexes present in both prefixes are the rectangles that fit. biggestRectanglesFitsInRectangle
 * then orders those by area and takes the largest. The original list is held by reference, and
 * both sorted copies are built once in the constructor.
 */
package com.tortaza.sdk.ads.util;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Primitive approach to solve the problem.
 *
 */
public class SimpleRectangleIndex implements RectangleIndex {

    final List<Rectangle> origin;

    /**
     * Pairs of rectangle and its index into origin, sorted ascending by height; orderedByWidth
     * holds the same pairs sorted by width.
     */
    final List<Pair<Rectangle, Integer>> orderedByHeight;
    final List<Pair<Rectangle, Integer>> orderedByWidth;


    /**
     * Each rectangle is paired with its index in origin before sorting so sorted entries map back;
     * Collections.sort is stable, so equal keys keep origin order.
     */
    static public List<Pair<Rectangle, Integer>> makeOrderedList(List<Rectangle> origin, Comparator<Pair<Rectangle, Integer>> comparator){
        List<Pair<Rectangle, Integer>> result = new ArrayList<Pair<Rectangle, Integer>>(origin.size());

        int i = 0;
        for(Rectangle rect: origin){
            result.add(new Pair<Rectangle, Integer>(rect, i));
            ++i;
        }
        Collections.sort(result, comparator);
        return result;
    }

    public SimpleRectangleIndex(List<Rectangle> origin){
        this.origin = origin;
        orderedByHeight = makeOrderedList(this.origin, new ByHeightComparator());
        orderedByWidth = makeOrderedList(this.origin, new ByWidthComparator());
    }

    @Override
    public Rectangle maxRectangleFittingBySize(Rectangle close) {
        // Largest-area fit, or null when nothing fits.
        List<Rectangle> result = biggestRectanglesFitsInRectangle(close, 1);
        return result.isEmpty() ? null : result.get(0);
    }


    /**
     * Returns the number of leading elements that compare less than or equal to key. On a hit
     * binarySearch may land on any equal element, so the loop walks past all equals; on a miss the
     * insertion point is decoded from -(point)-1. Heights [2,5,5,8] with key 5 give 3; key 6 makes
     * binarySearch return -4, decoded to 3.
     */
    private static <T> int lbound(List<T> list, T key, Comparator<? super T> c) {
        int key_index = Collections.binarySearch(list, key, c);

        if(key_index != list.size()){
            if (key_index >= 0) {

                while (key_index < list.size() && c.compare(list.get(key_index), key) == 0) {
                    ++key_index;
                }
            }
            else {
                key_index = -key_index - 1;
            }
        }
        return key_index;
    }

    /**
     * Returns {heightCount, widthCount}, using -1 when no rectangle passes a dimension; the width
     * search is skipped when height already fails.
     */
    private int[] findHeightAndWidthBounds(Rectangle close) {

        // find last rectangle with suitable heights

        int height_index = lbound(orderedByHeight, new Pair<Rectangle, Integer>(close, -1), new ByHeightComparator());

        // if no suitable rectangles - return empty list.
        if(height_index == 0){
            return new int[]{-1, -1};
        }

        // find last rectangle with suitable width
        int width_index = lbound(orderedByWidth,new Pair<Rectangle, Integer>(close, -1), new ByWidthComparator());

        // similar to previous, no suitable rectangles with width up or equal a width of close
        if(width_index == 0){
            return new int[]{height_index, -1};
        }

        return new int[]{height_index, width_index};
    }

    /**
     * Intersects the origin indexes of the first lastItemIndexA entries of groupA with those of
     * the first lastItemIndexB entries of groupB; hashing keeps this linear in the prefix sizes,
     * and the result has no defined order.
     */
    static private Set<Integer> mergeByIndexes(List<Pair<Rectangle, Integer>> groupA,
                                               int lastItemIndexA,
                                               List<Pair<Rectangle, Integer>> groupB,
                                               int lastItemIndexB){

        // calc intersection
        Set<Integer> set_a = new HashSet<Integer>(lastItemIndexA);
        for (int i = 0; i < lastItemIndexA; ++i) {
            set_a.add(groupA.get(i).second);
        }

        Set<Integer> result = new HashSet<Integer>(set_a.size());
        for (int i = 0; i < lastItemIndexB; ++i) {
            Pair<Rectangle, Integer> current = groupB.get(i);
            if (set_a.contains(current.second)) {
                result.add(current.second);
            }
        }
        return result;
    }


    @Override
    public List<Rectangle> rectanglesFitsInRectangle(Rectangle close) {
        List<Rectangle> result = new ArrayList<Rectangle>();

        final int[] bounds = findHeightAndWidthBounds(close);

        final int height_index = bounds[0];
        final int width_index = bounds[1];

        if(height_index < 0 || width_index < 0 ){
            return result;
        }

        // An index in both prefixes belongs to a rectangle fitting in both dimensions. With origin
        // [(h2,w9),(h4,w3)] and close (h5,w5), the height prefix gives {0,1} and the width prefix
        // {1}, so only index 1 fits.
        Set<Integer> intersect = mergeByIndexes(orderedByHeight, height_index, orderedByWidth, width_index);

        // Result order follows HashSet iteration, not origin order.
        for(Integer i: intersect){
            result.add(origin.get(i));
        }


        return result;
    }

    static class ByRectangleSquareComparator implements Comparator<Rectangle>{

        static private int calcSquare(Rectangle rect){
            return rect.height() * rect.width();
        }

        @Override
        public int compare(Rectangle lhs, Rectangle rhs) {
            int lsquare = calcSquare(lhs);
            int rsquare = calcSquare(rhs);

            if(lsquare < rsquare){
                return -1;
            }
            else if(lsquare > rsquare){
                return 1;
            }
            return 0;
        }
    }

    /**
     * Compares heights only and ignores the index, which lets lbound search with the query pair
     * carrying index -1.
     */
    static class ByHeightComparator implements Comparator<Pair<Rectangle, Integer>>{

        @Override
        public int compare(Pair<Rectangle, Integer> a, Pair<Rectangle, Integer> b) {
            // get heights and compare
            int ah = a.first.height();
            int bh = b.first.height();

            if(ah < bh){
                return -1;
            }
            else if(ah > bh){
                return 1;
            }
            return 0;
        }
    }

    /**
     * Compares widths only, ignoring the index, for the same lbound search.
     */
    static class ByWidthComparator implements Comparator<Pair<Rectangle, Integer>>{

        @Override
        public int compare(Pair<Rectangle, Integer> a, Pair<Rectangle, Integer> b) {
            // get widths and compare
            int ah = a.first.width();
            int bh = b.first.width();

            if(ah < bh){
                return -1;
            }
            else if(ah > bh){
                return 1;
            }
            return 0;
        }
    }

    @Override
    public List<Rectangle> biggestRectanglesFitsInRectangle(Rectangle closedRectangle, int limitCount) {
        if(limitCount <= 0){
            return new ArrayList<Rectangle>(0);
        }
        List<Rectangle> rectangles = rectanglesFitsInRectangle(closedRectangle);

        // Ascending by area, so the loop below walks from the end to take the largest first.
        Collections.sort(rectangles, new ByRectangleSquareComparator());

        List<Rectangle> result = new ArrayList<Rectangle>(limitCount);

        for(int i = rectangles.size() - 1; i >= 0 ; --i){
            // Stops after limitCount additions: with limit 2 and five fits, the two largest are
            // added and the third pass breaks.
            if(--limitCount < 0){
                break;
            }
            result.add(rectangles.get(i));
        }
        return result;
    }
}
