/*
 * Builds the Animation for a display effect name and an event; DisplayOption asks for it here and
 * then sets its own duration. createAnimation first tries the four slide names through
 * createSlideAnimation, then the two fade names, and otherwise returns a fade-in with zero
 * duration. Effect names and the event are matched ignoring case, and any event other than "entry"
 * is treated as an exit.
 */
package app.display;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

class AnimationHelper {
    private static Animation horizontalSlide(float from, float to) {
        return translateAnimation(from, to, 0f, 0f);
    }

    private static Animation translateAnimation(float fromX, float toX, float fromY, float toY) {
        // With RELATIVE_TO_PARENT each value is multiplied by the parent's width (for X) or height
        // (for Y), so 0 is the view's laid-out place and 100 is a hundred parent sizes away.
        return new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT,
                toX, Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY);
    }

    private static Animation createInstantFadeIn(Context context) {
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        // Zero duration makes this fallback show the view at once; DisplayOption's entry and exit
        // methods set the duration again after this returns.
        animation.setDuration(0L);
        return animation;
    }

    public static Animation createAnimation(String effect, Context context, String eventType) {
        Animation slideAnimation = createSlideAnimation(effect, eventType);
        if (slideAnimation != null) {
            return slideAnimation;
        }

        // Both fade names give fade-in for an entry and fade-out for anything else, so the effect
        // name only picks the fade branch and the event picks the direction.
        if ("fadein".equalsIgnoreCase(effect)) {
            if ("entry".equalsIgnoreCase(eventType)) {
                return loadFadeIn(context);
            } else {
                return loadFadeOut(context);
            }
        }
        if ("fadeout".equalsIgnoreCase(effect)) {
            if ("entry".equalsIgnoreCase(eventType)) {
                return loadFadeIn(context);
            } else {
                return loadFadeOut(context);
            }
        }
        // Reached for a null, empty or unknown effect name, because equalsIgnoreCase(null) is
        // false.
        return createInstantFadeIn(context);
    }

    /**
     * Entry slides run from the offset to 0 and exit slides from 0 to the same offset; e.g.
     * "fromright" entry goes from 100 to 0 on X and exit from 0 to 100. Any other name gives null,
     * which createAnimation treats as "not a slide".
     */
    private static Animation createSlideAnimation(String effect, String eventType) {
        if ("fromright".equalsIgnoreCase(effect)) {
            if ("entry".equalsIgnoreCase(eventType)) {
                return horizontalSlide(100f, 0f);
            }
            return horizontalSlide(0f, 100f);
        }

        if ("fromleft".equalsIgnoreCase(effect)) {
            if ("entry".equalsIgnoreCase(eventType)) {
                return horizontalSlide(-100f, 0f);
            }
            return horizontalSlide(0f, -100f);
        }

        if ("frombottom".equalsIgnoreCase(effect)) {
            if ("entry".equalsIgnoreCase(eventType)) {
                return verticalSlide(100f, 0f);
            }
            return verticalSlide(0f, 100f);
        }

        if ("fromtop".equalsIgnoreCase(effect)) {
            if ("entry".equalsIgnoreCase(eventType)) {
                return verticalSlide(-100f, 0f);
            }
            return verticalSlide(0f, -100f);
        }
        return null;
    }

    private static Animation verticalSlide(float from, float to) {
        return translateAnimation(0f, 0f, from, to);
    }

    private static Animation loadFadeIn(Context context) {
        return AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
    }

    private static Animation loadFadeOut(Context context) {
        return AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
    }
}
