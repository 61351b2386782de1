// Stand-in for Fast Android Networking's Priority: okhttp has no request priority, so it is only carried.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
