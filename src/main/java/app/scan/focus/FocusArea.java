/*
 * Holds one region rectangle and its integer weight as two public mutable fields.
 */
package app.scan.focus;

import android.graphics.Rect;

public class FocusArea {

    public Rect rect = null;
    public int weight = 0;

    public FocusArea(Rect rect, int weight) {
        this.rect = rect;
        this.weight = weight;
    }
}
