package com.tencent.tcr.sdk.api;

/**
 * Mouse input API. Enum values are passed on by their toString() names, which differ from the
 * constant names.
 */
public interface Mouse {

    /**
     * NORMAL maps to "standard" and HUGE to "default_huge". Code that needs the sent name must use
     * toString(), not name().
     */
    enum CursorStyle {
        /**
         * default cursor
         */
        NORMAL {
            @Override
            public String toString() {
                return "standard";
            }
        },

        /**
         * larger cursor
         */
        HUGE {
            @Override
            public String toString() {
                return "default_huge";
            }
        }
    }

    /**
     * Each button has a fixed lowercase name, for example LEFT maps to "mouseleft". Renaming a
     * constant leaves the sent name unchanged.
     */
    enum KeyType {
        /** left mouse button **/
        LEFT {
            @Override
            public String toString() {
                return "mouseleft";
            }
        },
        /** right mouse button **/
        RIGHT {
            @Override
            public String toString() {
                return "mouseright";
            }
        },
        /** middle mouse button **/
        MIDDLE {
            @Override
            public String toString() {
                return "mousemiddle";
            }
        },
        /** forward mouse button **/
        FORWARD {
            @Override
            public String toString() {
                return "mouseforward";
            }
        },
        /** backward mouse button**/
        BACKWARD {
            @Override
            public String toString() {
                return "mousebackward";
            }
        }
    }

    /**
     * setMouseCursorStyle
     * @param cursorStyle the cursor style to use
     */
    void setMouseCursorStyle(CursorStyle cursorStyle);

    /**
     * The mouse moves to the specified position on the TcrRenderView
     *
     * @param x x coordinate of the target position
     * @param y y coordinate of the target position
     */
    void onMouseMoveTo(int x, int y);

    /**
     * Move the mouse by increments based on the last cursor captured
     *
     * @param offsetX x offset relative to the current position
     * @param offsetY y offset relative to the current position
     */
    void onMouseDeltaMove(int offsetX, int offsetY);

    /**
     * Simulate mouse scroll
     *
     * @param distance positive or negative value, the sign gives the scroll direction
     */
    void onMouseScroll(float distance);

    /**
     * Mouse key event
     *
     * @param keyType the mouse button
     * @param pressed true if pressed, false if released
     */
    void onMouseKey(KeyType keyType, boolean pressed);
}
