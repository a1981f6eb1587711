// Stand-in for SwipeBack (com.hannesdorfmann.swipeback): the edge the swipe back view sits at.
package com.hannesdorfmann.swipeback;

public enum Position {
    LEFT, RIGHT, TOP, BOTTOM, START, END
}
