/*
 * Holds how a campaign message is shown: size, gravity, padding, overlay colour, corners, timeout,
 * close button and entry and exit animations, read from the "sdk_options" object of a JSON
 * payload. fromJson or fromJsonOrDefault builds it; the JSON constructor fills fields from
 * "window", "type" and "animation" and fits a requested size to the screen through SdkSettings.
 * Views read it through getters (the scaled ones convert dp to pixels) and through the two
 * animation factories, which call AnimationHelper. The Parcel constructor and writeToParcel must
 * read and write the same fields in the same order.
 */
package app.display;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.animation.Animation;

import com.dorbevex.config.SdkSettings;
import app.integration.util.ValueConverter;

import org.json.JSONObject;

public class DisplayOption implements Parcelable {
    public static final Creator<DisplayOption> CREATOR = new DisplayOptionCreator();
    /**
     * Both sizes stay 0 unless computeSize sets them; 0 also results when the request exceeds the
     * screen in both directions.
     */
    private double sizeHorizontal = 0.0;
    private double sizeVertical = 0.0;
    /**
     * Read from "window" only when a usable size is given, and used only to scale the shrunk side
     * in computeSize.
     */
    private double ratio = 1.0;
    /**
     * The same value parsePosition returns by default.
     */
    private int position = Gravity.CENTER;
    private double entryDelay = 0;
    private String entryEffect = "fadein";
    private double exitDelay = 0;
    private String exitEffect = "fadeout";
    private DisplayType type = DisplayType.POPUP;
    /**
     * 1 by default; the JSON constructor sets 0 only for corner type "rounded".
     */
    private int cornerType = 1;
    private int cornerRadius = 0;
    private String category = null;
    /**
     * ARGB overlay colour from ColorHelper; 0 equals Color.TRANSPARENT.
     */
    private int color = 0;
    private int paddingTop = 0;
    private int paddingBottom = 0;
    private int paddingLeft = 0;
    private int paddingRight = 0;
    /**
     * Milliseconds; 0 means no timeout.
     */
    private long timeout = 0;
    private boolean hasCloseButton = true;
    /**
     * Milliseconds after the JSON constructor multiplies the given seconds by 1000.
     */
    private double closeButtonAppearTime = 0;
    /**
     * Never read from JSON; kept only through the parcel.
     */
    private float elevation = 20f;

    public DisplayOption() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a -1 for the type stands for
     * null, and any other value is an index into DisplayType.values(), so reordering the enum
     * changes what a stored parcel means.
     */
    protected DisplayOption(Parcel in) {
        sizeHorizontal = in.readDouble();
        sizeVertical = in.readDouble();
        ratio = in.readDouble();
        position = in.readInt();
        entryDelay = in.readDouble();
        entryEffect = in.readString();
        exitDelay = in.readDouble();
        exitEffect = in.readString();
        int tmpType = in.readInt();
        type = tmpType == -1 ? null : DisplayType.values()[tmpType];
        cornerType = in.readInt();
        cornerRadius = in.readInt();
        category = in.readString();
        color = in.readInt();
        paddingTop = in.readInt();
        paddingBottom = in.readInt();
        paddingLeft = in.readInt();
        paddingRight = in.readInt();
        timeout = in.readLong();
        hasCloseButton = in.readByte() != 0;
        closeButtonAppearTime = in.readDouble();
        elevation = in.readFloat();
    }

    /**
     * Without a "window" object every field keeps its default, and the "animation" block is not
     * read either, because this return comes first.
     */
    private DisplayOption(JSONObject sdkOptions) {
        JSONObject window = sdkOptions.optJSONObject("window");
        if (window == null) {
            return;
        }

        JSONObject overlay = window.optJSONObject("overlay");
        if (overlay != null) {
            color = ColorHelper.parseColorWithOpacity(overlay.optString("opacity", "00"), overlay.optString("color", "transparent"));
        }
        JSONObject padding = window.optJSONObject("padding");
        if (padding != null) {
            paddingBottom = padding.optInt("bottom", 0);
            paddingTop = padding.optInt("top", 0);
            paddingLeft = padding.optInt("left", 0);
            paddingRight = padding.optInt("right", 0);
        }

        type = parseType(sdkOptions.optString("type"));
        String timeout = window.optString("timeout");
        // optString gives "" for a missing key, so that case reaches the else branch, where optInt
        // falls back to 0.
        if (timeout == null || timeout.equalsIgnoreCase("none")) {
            this.timeout = 0;
        } else {
            // The value is read as whole seconds: 5 becomes 5000 ms; a non-numeric string gives 0.
            this.timeout = window.optInt("timeout", 0) * 1000L;
        }
        position = parsePosition(window.optString("position", "center"));
        JSONObject size = window.optJSONObject("size");
        if (size != null) {
            double horizontal = size.optInt("horizontal", 0);
            double vertical = size.optInt("vertical", 0);
            // Sizes are read as ints, so this asks for both to be at least 1; otherwise the sizes
            // stay 0 and ratio stays 1.0.
            if (horizontal > 0.1 && vertical > 0.1) {
                ratio = window.optDouble("ratio", 1);
                computeSize(horizontal, vertical, ratio);
            }
        }
        // optString gives "" when the key is absent, so category is not null after this
        // constructor.
        category = window.optString("category");

        JSONObject jsonCloseButton = window.optJSONObject("close_button");
        if (jsonCloseButton != null) {
            Object closeAppearTime = jsonCloseButton.opt("appear_timeout");
            // A number is taken as seconds before the button appears: 2 gives 2000 ms, and 0 or
            // less leaves the time at 0. Only the string "never" hides the button; other strings
            // and types keep the defaults.
            if (closeAppearTime instanceof Integer || closeAppearTime instanceof Double) {
                double time;
                try {
                    // A failed conversion is treated as 0, so the button shows with no delay.
                    time = ValueConverter.toDouble(closeAppearTime);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    time = 0;
                }
                if (time <= 0) {
                    hasCloseButton = true;
                } else if (time > 0) {
                    closeButtonAppearTime = time * 1000;
                    hasCloseButton = true;
                }
            } else if (closeAppearTime instanceof String) {
                String appearTimeString = ((String) closeAppearTime).trim().toLowerCase();
                if ("never".equals(appearTimeString)) {
                    hasCloseButton = false;
                }
            }
        }

        JSONObject corner = window.optJSONObject("corner");
        if (corner != null) {
            String cornerTypeString = corner.optString("type", "normal");
            if (cornerTypeString.equalsIgnoreCase("rounded")) {
                cornerType = 0;
                cornerRadius = corner.optInt("radius", 0);
            }
        }

        JSONObject animation = sdkOptions.optJSONObject("animation");
        if (animation != null) {
            JSONObject entry = animation.optJSONObject("entry");
            if (entry != null) {
                entryDelay = entry.optDouble("delay", 0);
                entryEffect = entry.optString("effect", "fadein");
            }
            JSONObject exit = animation.optJSONObject("exit");
            if (exit != null) {
                exitDelay = exit.optDouble("delay", 0);
                exitEffect = exit.optString("effect", "fadeout");
            }
        }
    }

    /**
     * Matches the enum name ignoring case; anything else, including "" from a missing key, gives
     * POPUP.
     */
    private DisplayType parseType(String typeString) {
        if (DisplayType.BANNER.name().equalsIgnoreCase(typeString)) {
            return DisplayType.BANNER;
        } else if (DisplayType.FULLSCREEN.name().equalsIgnoreCase(typeString)) {
            return DisplayType.FULLSCREEN;
        } else if (DisplayType.EMBEDDED.name().equalsIgnoreCase(typeString)) {
            return DisplayType.EMBEDDED;
        }
        return DisplayType.POPUP;
    }

    /**
     * Returns null for a null payload or one without "sdk_options", which fromJsonOrDefault turns
     * into a default instance.
     */
    public static DisplayOption fromJson(JSONObject jsonPush) {
        if (jsonPush != null && jsonPush.has("sdk_options")) {
            return new DisplayOption(jsonPush.optJSONObject("sdk_options"));
        }
        return null;
    }

    /**
     * Fits the requested size to the screen. E.g. screen 1080x1920, request 1200x800, ratio 1:
     * width overshoot (1200-1080)/1200 = 0.1, height (800-1920)/800 = -1.4, so width becomes 1080
     * and height 800*0.9*1 = 720. If both sides are at or above the screen size, both sizes become
     * 0.
     */
    private void computeSize(double sizeHorizontal, double sizeVertical, double ratio) {
        int[] screenSize = SdkSettings.getScreenSize();
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        double toReduceInPercentWidth = (sizeHorizontal - screenWidth) / sizeHorizontal;
        double toReduceInPercentHeight = (sizeVertical - screenHeight) / sizeVertical;

        if (toReduceInPercentHeight >= 0 && toReduceInPercentWidth >= 0) {
            this.sizeHorizontal = 0;
            this.sizeVertical = 0;
        } else if (toReduceInPercentHeight > 0) {
            this.sizeVertical = screenHeight;
            // The other side is scaled by the same fraction, then by ratio.
            this.sizeHorizontal = sizeHorizontal * (1 - toReduceInPercentHeight) * ratio;
        } else if (toReduceInPercentWidth > 0) {
            this.sizeHorizontal = screenWidth;
            this.sizeVertical = sizeVertical * (1 - toReduceInPercentWidth) * ratio;
        } else {
            this.sizeHorizontal = sizeHorizontal;
            this.sizeVertical = sizeVertical;
        }
    }

    /**
     * Compares names ignoring case; blank, "center" and unknown names give CENTER. "centerTop"
     * sets only CENTER_HORIZONTAL, leaving vertical placement to the container's default.
     */
    private int parsePosition(String positionString) {
        if (positionString == null || positionString.trim().length() == 0 || positionString.equalsIgnoreCase("center")) {
            return Gravity.CENTER;
        } else {
            if (positionString.equalsIgnoreCase("centerTop")) {
                return Gravity.CENTER_HORIZONTAL;
            } else if (positionString.equalsIgnoreCase("centerBottom")) {
                return Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            } else if (positionString.equalsIgnoreCase("topLeft")) {
                return Gravity.TOP | Gravity.START;
            } else if (positionString.equalsIgnoreCase("topRight")) {
                return Gravity.TOP | Gravity.RIGHT;
            } else if (positionString.equalsIgnoreCase("bottomLeft")) {
                return Gravity.BOTTOM | Gravity.START;
            } else if (positionString.equalsIgnoreCase("bottomRight")) {
                return Gravity.BOTTOM | Gravity.RIGHT;
            } else if (positionString.equalsIgnoreCase("centerLeft")) {
                return Gravity.START | Gravity.CENTER_VERTICAL;
            } else if (positionString.equalsIgnoreCase("centerRight")) {
                return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            }
            return Gravity.CENTER;
        }
    }

    public static DisplayOption fromJsonOrDefault(JSONObject jsonPush) {
        DisplayOption option = DisplayOption.fromJson(jsonPush);
        if (option == null) {
            option = new DisplayOption();
        }
        return option;
    }

    /**
     * The cast truncates toward zero, so 320.9 becomes 320.
     */
    private int getHorizontalSizeInt() {
        return (int) sizeHorizontal;
    }

    private int getVerticalSizeInt() {
        return (int) sizeVertical;
    }

    public float getElevation() {
        return elevation;
    }

    /**
     * The "delay" value is used as the duration in seconds, truncated to a whole number and capped
     * at 5: 2.7 gives 2000 ms, 8 gives 5000 ms.
     */
    public Animation createEntryAnimation(Context context) {
        Animation animation = AnimationHelper.createAnimation(entryEffect, context, "entry");
        animation.setDuration(Math.min((long) entryDelay, 5) * 1000);
        return animation;
    }

    public double getCloseButtonAppearTime() {
        return closeButtonAppearTime;
    }

    /**
     * Same duration rule as the entry animation, using exitDelay.
     */
    public Animation createExitAnimation(Context context) {
        Animation animation = AnimationHelper.createAnimation(exitEffect, context, "exit");
        animation.setDuration(Math.min((long) exitDelay, 5) * 1000);
        return animation;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public int getCornerType() {
        return cornerType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getVerticalSize() {
        return getVerticalSizeInt();
    }

    /**
     * Compares every field except elevation; doubles go through Double.compare except
     * closeButtonAppearTime, which uses ==.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DisplayOption.class != o.getClass()) return false;

        DisplayOption that = (DisplayOption) o;

        if (Double.compare(that.sizeHorizontal, sizeHorizontal) != 0) return false;
        if (Double.compare(that.sizeVertical, sizeVertical) != 0) return false;
        if (Double.compare(that.ratio, ratio) != 0) return false;
        if (position != that.position) return false;
        if (Double.compare(that.entryDelay, entryDelay) != 0) return false;
        if (Double.compare(that.exitDelay, exitDelay) != 0) return false;
        if (cornerType != that.cornerType) return false;
        if (cornerRadius != that.cornerRadius) return false;
        if (color != that.color) return false;
        if (paddingTop != that.paddingTop) return false;
        if (paddingBottom != that.paddingBottom) return false;
        if (paddingLeft != that.paddingLeft) return false;
        if (paddingRight != that.paddingRight) return false;
        if (timeout != that.timeout) return false;
        if (hasCloseButton != that.hasCloseButton) return false;
        if (closeButtonAppearTime != that.closeButtonAppearTime) return false;
        if (entryEffect != null ? !entryEffect.equals(that.entryEffect) : that.entryEffect != null)
            return false;
        if (exitEffect != null ? !exitEffect.equals(that.exitEffect) : that.exitEffect != null)
            return false;
        if (type != that.type) return false;
        return category != null ? category.equals(that.category) : that.category == null;

    }

    public int getScaledVerticalSize() {
        // The stored size is converted through SdkSettings.dpToPx before use as a view dimension.
        return SdkSettings.dpToPx(getVerticalSizeInt());
    }

    /**
     * Each padding is stored in dp and converted to pixels on every call.
     */
    public int getScaledPaddingBottom() {
        return SdkSettings.dpToPx(paddingBottom);
    }

    public int getScaledPaddingLeft() {
        return SdkSettings.dpToPx(paddingLeft);
    }

    public int getScaledPaddingRight() {
        return SdkSettings.dpToPx(paddingRight);
    }

    public int getScaledPaddingTop() {
        return SdkSettings.dpToPx(paddingTop);
    }

    public int getPosition() {
        return position;
    }

    public long getTimeout() {
        return timeout;
    }

    public DisplayType getType() {
        return type;
    }

    public int getHorizontalSize() {
        return getHorizontalSizeInt();
    }

    public int getScaledHorizontalSize() {
        return SdkSettings.dpToPx(getHorizontalSizeInt());
    }

    public boolean hasCloseButton() {
        return hasCloseButton;
    }

    /**
     * The stored value is in milliseconds after parsing, so this makes the close button appear
     * after 1 ms.
     */
    public void setCloseButtonAppearTimeToOne() {
        closeButtonAppearTime = 1;
    }

    public void showCloseButton() {
        hasCloseButton = true;
    }

    /**
     * Sets the same 0 that computeSize uses when no fitted width applies.
     */
    public void clearHorizontalSize() {
        sizeHorizontal = 0;
    }

    public void clearVerticalSize() {
        sizeVertical = 0;
    }

    @Override
    public String toString() {
        return "DisplayOption{" +
                "category='" + category + '\'' +
                ", sizeHorizontal=" + sizeHorizontal +
                ", sizeVertical=" + sizeVertical +
                ", ratio=" + ratio +
                ", position=" + position +
                ", entryDelay=" + entryDelay +
                ", entryEffect='" + entryEffect + '\'' +
                ", exitDelay=" + exitDelay +
                ", exitEffect='" + exitEffect + '\'' +
                ", type=" + type +
                ", cornerType=" + cornerType +
                ", cornerRadius=" + cornerRadius +
                ", color=" + color +
                ", paddingTop=" + paddingTop +
                ", paddingBottom=" + paddingBottom +
                ", paddingLeft=" + paddingLeft +
                ", paddingRight=" + paddingRight +
                ", timeout=" + timeout +
                ", hasCloseButton=" + hasCloseButton +
                ", closeButtonAppearTime=" + closeButtonAppearTime +
                '}';
    }

    /**
     * Field order here is the wire format the Parcel constructor reads back; a change in one needs
     * the same change in the other. The boolean goes out as a byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sizeHorizontal);
        dest.writeDouble(sizeVertical);
        dest.writeDouble(ratio);
        dest.writeInt(position);
        dest.writeDouble(entryDelay);
        dest.writeString(entryEffect);
        dest.writeDouble(exitDelay);
        dest.writeString(exitEffect);
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeInt(cornerType);
        dest.writeInt(cornerRadius);
        dest.writeString(category);
        dest.writeInt(color);
        dest.writeInt(paddingTop);
        dest.writeInt(paddingBottom);
        dest.writeInt(paddingLeft);
        dest.writeInt(paddingRight);
        dest.writeLong(timeout);
        dest.writeByte(hasCloseButton ? (byte) 1 : 0);
        dest.writeDouble(closeButtonAppearTime);
        dest.writeFloat(elevation);
    }

    public enum DisplayType {
        BANNER,
        EMBEDDED,
        FULLSCREEN,
        POPUP,
    }
}
