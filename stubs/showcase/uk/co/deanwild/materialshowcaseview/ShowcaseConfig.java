// Stands in for the MaterialShowcaseView library (uk.co.deanwild.materialshowcaseview), which no
// registry here serves: only the members the app calls.
package uk.co.deanwild.materialshowcaseview;

import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

/**
 * Settings shared by every item of a sequence.
 */
public class ShowcaseConfig {

    private long delay = 0;
    private long fadeDuration = 300;
    private int maskColor = 0xDD000000;
    private RectangleShape shape = new RectangleShape(0, 0);

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setFadeDuration(long fadeDuration) {
        this.fadeDuration = fadeDuration;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setShape(RectangleShape shape) {
        this.shape = shape;
    }

    long getDelay() {
        return delay;
    }

    long getFadeDuration() {
        return fadeDuration;
    }

    int getMaskColor() {
        return maskColor;
    }

    RectangleShape getShape() {
        return shape;
    }
}
