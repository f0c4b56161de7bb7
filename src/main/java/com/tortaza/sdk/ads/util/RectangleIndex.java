package com.tortaza.sdk.ads.util;

import java.util.List;

/**
 * API to find Rectangles by search criteria.
 */
public interface RectangleIndex {
    /**
     * Fitting means neither height nor width exceeds the bounding rectangle's.
     */
    Rectangle maxRectangleFittingBySize(Rectangle maximums);
    List<Rectangle> rectanglesFitsInRectangle(Rectangle closedRectangle);
    List<Rectangle> biggestRectanglesFitsInRectangle(Rectangle closedRectangle, int limitCount);
}
