/*
 * Integer action codes that MediaNotificationManager puts under the "ex" extra of its service
 * intents, plus a filter string.
 */
package com.galvavo.crmusicplay;

import androidx.annotation.Keep;

@Keep
public class Constants {
    public static final String INTENT_FILTER = "this.media.change.filter";

    public static final int PREVIOUS = 1;
    public static final int FAST_REWIND = 2;
    public static final int PLAY = 3;
    public static final int PAUSE = 4;
    public static final int FAST_FORWARD = 5;
    public static final int NEXT = 6;
}
